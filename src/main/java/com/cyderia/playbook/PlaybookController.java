/*
 * Tracks which users are viewing each workflow and rebroadcasts that list over STOMP. A client
 * message naming a workflow and an operation updates a shared static map, keyed by workflow id and
 * then websocket session id, and the workflow's current user list is then published to its
 * liveUsers topic.
 */
package com.cyderia.playbook;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Controller
public class PlaybookController {

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    ObjectMapper objectMapper = new ObjectMapper();
    // workflow id -> (websocket session id -> user)
    public static HashMap<String, HashMap<String, Object>> liveUsers = new HashMap<>();

    @MessageMapping("/workflows/updateLiveUsers")
    public void updateUsers( String message, SimpMessageHeaderAccessor headerAccessor) throws Exception {
        // The message must carry workflowId and operation fields; if either is missing, get
        // returns null and asText throws.
        ObjectNode data = (ObjectNode) objectMapper.readTree(message);
        String workflowId = data.get("workflowId").asText();
        String websocketSessionID = headerAccessor.getSessionId();
        String operation = data.get("operation").asText();
        // Holding the lock keeps the create, update, broadcast and cleanup steps together across
        // concurrent messages.
        synchronized (liveUsers) {
            if (!liveUsers.containsKey(workflowId))
                liveUsers.put(workflowId, new HashMap<>());
            // Any operation other than "add" is treated as a removal of this session's entry.
            if(operation.equals("add")) {
                HashMap<String, Object> payload = objectMapper.convertValue(data.get("user"), HashMap.class);
                liveUsers.get(workflowId).put(websocketSessionID, payload);
            } else {
                liveUsers.get(workflowId).remove(websocketSessionID);
            }
            // Broadcasting before cleanup means the last user to leave still sends subscribers an
            // empty list.
            notifyWorkflowSessions(workflowId, objectMapper.convertValue(liveUsers.get(workflowId).values(), ArrayNode.class));
            if (liveUsers.get(workflowId).isEmpty())
                liveUsers.remove(workflowId);
        }
    }

    public void notifyWorkflowSessions(String workflowId, ArrayNode payload) {
        // For example, workflow id 42 publishes to /topic/workflows/42/liveUsers.
        messagingTemplate.convertAndSend("/topic/workflows/" + workflowId + "/liveUsers", payload);
    }
}
