/*
 * Checks the reaction to a failed RabbitMQ consumer. Read permission on the DAS queue is withdrawn
 * and the queue is deleted; clients on /topic/error then get a warning,
 * Application.RABBIT_CONNECTED turns false and new CONNECTs are refused. Once permissions are
 * restored, the flag must return to true and a new connect must succeed.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyderia.notifier.application.Application;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;

class RabbitStatusTest extends NotifierTestSupport {

    @Autowired
    AmqpAdmin amqpAdmin;

    @Test
    void consumerFailureWarnsClientsAndRefusesConnectsUntilConsumersAreBack() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/error");
            // the DAS consumer can no longer read its queue once the broker has dropped it
            rabbitmqctl("^(?!" + Application.DAS_NOTIFICATION_QUEUE.replace(".", "\\.") + "$).*");
            try {
                amqpAdmin.deleteQueue(Application.DAS_NOTIFICATION_QUEUE);
                assertEquals("Not able to connect to RabbitMQ'", client.json("/topic/error").get("error").asText());
                assertFalse(Application.RABBIT_CONNECTED);
                assertEquals("Notification server is not connected to RabbitMQ.",
                        StompTestClient.open(port).connect(TOKEN).headers().get("message"));
            } finally {
                rabbitmqctl(".*");
            }
            await(() -> Application.RABBIT_CONNECTED);
            connect().close();
        }
    }

    /**
     * Sets the guest user's permissions on vhost "/" to ".*" for configure and write and to the
     * given pattern for read, and fails unless rabbitmqctl exits with 0.
     */
    private static void rabbitmqctl(String readPermission) throws Exception {
        Process process = new ProcessBuilder("rabbitmqctl", "-q", "set_permissions", "-p", "/", "guest", ".*", ".*", readPermission)
                .inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
