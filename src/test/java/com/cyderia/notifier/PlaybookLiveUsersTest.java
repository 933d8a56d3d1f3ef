/*
 * Checks the live-user list of a workflow. An add sent to /app/workflows/updateLiveUsers is
 * broadcast as the full user list on that workflow's liveUsers topic. Disconnecting a client
 * removes the user it added, while a remove that names another client's session id leaves that
 * user in place.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlaybookLiveUsersTest extends NotifierTestSupport {

    static final String TOPIC = "/topic/workflows/wf-live/liveUsers";

    @Test
    void addedUsersGoToTheWorkflowTopicAndADisconnectRemovesItsUser() throws Exception {
        try (StompTestClient bob = connect()) {
            bob.subscribe(TOPIC);
            bob.send("/app/workflows/updateLiveUsers", add(bob, "bob"));
            assertEquals("[{\"name\":\"bob\"}]", bob.message(TOPIC));
            try (StompTestClient alice = connect()) {
                alice.send("/app/workflows/updateLiveUsers", add(alice, "alice"));
                // The second add broadcasts a list with both users.
                assertEquals(2, bob.json(TOPIC).size());
            }
            // Closing the second client sends DISCONNECT, and the list is broadcast again with
            // only the first user.
            assertEquals("[{\"name\":\"bob\"}]", bob.message(TOPIC));
        }
    }

    @Test
    void aClientNamingAnotherSessionCannotRemoveItsUser() throws Exception {
        try (StompTestClient bob = connect(); StompTestClient alice = connect()) {
            bob.subscribe(TOPIC);
            bob.send("/app/workflows/updateLiveUsers", add(bob, "bob"));
            // Consumes the add broadcast, so the next frame read is the one after the remove.
            bob.message(TOPIC);
            // The second client sends a remove that carries the first client's session id.
            alice.send("/app/workflows/updateLiveUsers", add(bob, "bob").replace("\"add\"", "\"remove\""));
            assertEquals("[{\"name\":\"bob\"}]", bob.message(TOPIC));
        }
    }

    /**
     * Websocket-SessionID is the client's SockJS session id, which StompTestClient uses as the
     * server's STOMP session id.
     */
    private static String add(StompTestClient client, String name) {
        return "{\"workflowId\":\"wf-live\",\"Websocket-SessionID\":\"" + client.sessionId
                + "\",\"operation\":\"add\",\"user\":{\"name\":\"" + name + "\"}}";
    }
}
