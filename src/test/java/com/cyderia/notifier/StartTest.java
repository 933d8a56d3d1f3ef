/*
 * Checks startup: once Application.RABBIT_CONNECTED is true, each of the six application queues
 * has exactly one consumer. It also checks that notification_read_by has the columns
 * notification_id and node_id in that order, and that shared_notification can be queried for its
 * five named columns.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyderia.notifier.application.Application;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class StartTest extends NotifierTestSupport {

    @Autowired
    AmqpAdmin amqpAdmin;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void startsConsumingItsQueuesAndCreatesItsTables() throws Exception {
        await(() -> Boolean.TRUE.equals(Application.RABBIT_CONNECTED));
        for (String queue : List.of(Application.NOTIFIER_QUEUE, Application.SEALAB_NOTIFICATION_QUEUE,
                Application.DAS_NOTIFICATION_QUEUE, Application.INTEGRATION_NOTIFICATION_QUEUE,
                Application.SEALAB_WORKFLOW_NOTIFICATION_QUEUE, Application.POSTMAN_NOTIFICATION_QUEUE)) {
            // The queue name is passed as the failure message, so a failing assertion shows which
            // queue lacked its consumer.
            assertEquals(1, amqpAdmin.getQueueInfo(queue).getConsumerCount(), queue);
        }
        assertEquals(List.of("notification_id", "node_id"), jdbcTemplate.queryForList("SELECT column_name FROM "
                + "information_schema.columns WHERE table_name = 'notification_read_by' ORDER BY ordinal_position", String.class));
        // The result is not used; the query throws if the table or any of these columns is
        // missing.
        jdbcTemplate.queryForList("SELECT id, source_node, source_entity, message_str, created_at FROM shared_notification");
    }
}
