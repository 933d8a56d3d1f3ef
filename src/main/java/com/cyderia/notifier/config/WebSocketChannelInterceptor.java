/*
 * Gatekeeps STOMP frames from clients. A CONNECT passes only when the RabbitMQ flag is set and the
 * Authorization header passes a remote token check. A DISCONNECT removes the session from every
 * workflow's live-user map and republishes the users that remain. preSend either throws to refuse
 * a frame or returns it unchanged; validateToken does the HTTP check, and broadcastPlaybookUsers
 * locks PlaybookController.liveUsers, a static map owned by another class.
 */
package com.cyderia.notifier.config;

import static com.cyderia.notifier.constants.CommonConstants.TOKEN_VERIFY_URL;

import com.cyderia.notifier.application.Application;
import com.cyderia.playbook.PlaybookController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ImmutableMessageChannelInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class WebSocketChannelInterceptor extends ImmutableMessageChannelInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketChannelInterceptor.class);

    @Autowired
    public Environment env;

    @Autowired
    public RestTemplate restTemplate;

    @Autowired
    @Lazy(true)
    @Qualifier("brokerMessagingTemplate")
    private SimpMessagingTemplate simpMessagingTemplate;

    ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {

        StompHeaderAccessor sha = StompHeaderAccessor.wrap(message);

        if (sha.getCommand() != null) {
            switch (sha.getCommand()) {
                case CONNECT:
                    /* whenever user is trying to establish connection from UI */
                    // Extract the JWT token from the message headers
                    String token = sha.getFirstNativeHeader("Authorization");
                    // Checked before the token so no remote call is made while the broker link is
                    // down; throwing refuses the CONNECT.
                    if (Application.RABBIT_CONNECTED.equals(false)) {
                        // Rabbit conncetion is not established
                        throw new MessagingException("Notification server is not connected to RabbitMQ.");
                    }
                    // Validate the token with the CRUD-Hub API and decide whether the connection should be allowed or not
                    if (!validateToken(token)) {
                        throw new MessagingException("Authentication failed!");
                    }
                    break;
                case DISCONNECT:
                    // The frame's session id is the key each workflow's user map holds for this
                    // client.
                    broadcastPlaybookUsers(sha.getSessionId());
                    break;
                default:
                    break;
            }
        }
        return message;
    }

    /**
     * For each workflow whose user map holds the session, removes that entry and sends the
     * remaining values as a JSON array to /topic/workflows/{workflowId}/liveUsers. For example, if
     * workflow 7 held sessions a and b and a leaves, that topic gets a one-element array.
     * Workflows without the session get no message.
     */
    private void broadcastPlaybookUsers(String sessionId) {
        synchronized (PlaybookController.liveUsers) {
            PlaybookController.liveUsers.forEach((workflowId, users) -> {
                if (users.containsKey(sessionId)) {
                    users.remove(sessionId);
                    simpMessagingTemplate.convertAndSend("/topic/workflows/" + workflowId + "/liveUsers",
                        objectMapper.convertValue(users.values(), ArrayNode.class));
                }
            });
        }
    }
    /**
     * Returns true only for a 2xx answer to a GET on crudhub_host plus /api/3 that carries the
     * caller's Authorization header as is; a null or empty token fails without any request.
     */
    private Boolean validateToken(String token) {
        // Call the CRUD-Hub API to validate the token
        // and return true if the token is valid, false otherwise.
        if (token == null || token.isEmpty()) {
            logger.error("Received empty token.");
            return false;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<String> response = restTemplate.exchange(env.getProperty("crudhub_host") + TOKEN_VERIFY_URL, HttpMethod.GET, entity, String.class);
            HttpStatusCode statusCode = response.getStatusCode();
            if (statusCode.is2xxSuccessful())
                return true;
            logger.error("Received error status code: " + statusCode);
        } catch (HttpClientErrorException e) {
            // RestTemplate throws HttpClientErrorException for 4xx answers. A 401 is logged
            // briefly as a bad token and other client errors with the stack trace, and both end in
            // false.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                logger.info("Invalid JWT Token.");
            } else {
                logger.info("Error occured while authenticating:", e);
            }
        }
        return false;
    }
}
