/*
 * Checks CONNECT authentication: a token that the platform process accepts gets CONNECTED, while
 * an unknown token or an empty one gets an ERROR frame whose message header is "Authentication
 * failed!".
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConnectTest extends NotifierTestSupport {

    @Test
    void connectNeedsATokenThatCrudHubAccepts() throws Exception {
        try (StompTestClient client = StompTestClient.open(port)) {
            assertEquals("CONNECTED", client.connect(TOKEN).command());
        }
        // refused: the server closes these sessions itself
        for (String token : new String[] { "not-a-crudhub-token", "" }) {
            // The empty string still sends an Authorization header with no value; connect leaves
            // the header out only for null.
            StompTestClient.Frame answer = StompTestClient.open(port).connect(token);
            assertEquals("ERROR", answer.command());
            assertEquals("Authentication failed!", answer.headers().get("message"));
        }
    }
}
