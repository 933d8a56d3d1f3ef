/*
 * Checks that notifications are shared between cluster nodes through PostgreSQL. A CRUD-Hub
 * message published to RabbitMQ reaches its STOMP topic and is also stored in shared_notification
 * under this node, with its text values masked. Rows that the test writes under the peer node are
 * replayed to this node's clients and marked read in notification_read_by. An hour-old row of this
 * node that the peer has read is removed. The test writes rows directly with JdbcTemplate and
 * polls with await, relying on the short ha.poll and ha.cleanup intervals set in
 * NotifierTestSupport.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ClusterSharingTest extends NotifierTestSupport {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void notificationsAreSharedReplayedFromPeersMarkedReadAndCleanedUp() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/assets", "/topic/cluster");
            // a CRUD-Hub create (no old data yet) is shared with its text values masked
            String id = "/api/3/assets/" + UUID.randomUUID();
            publish("cyops.crudhub.datanotify", "cyops.crudhub.datanotify", "[{\"operation\":\"Create\",\"entityType\":\"Asset\","
                    + "\"data\":{\"newData\":{\"@id\":\"" + id + "\",\"name\":\"secret\"},\"oldData\":null,\"changeData\":[]}}]");
            // Reading the relayed frame only shows the consumer ran, so the stored row is awaited
            // separately below.
            client.json("/topic/assets");
            // The LIKE on the random id matches only this run's row, and expecting exactly 1 also
            // catches a duplicate share.
            await(() -> rows("source_node = ? AND source_entity = 'crudhub' AND message_str LIKE ?", SELF_NODE, "%" + id + "%") == 1);
            String shared = jdbcTemplate.queryForObject("SELECT message_str FROM shared_notification WHERE message_str LIKE ?",
                    String.class, "%" + id + "%");
            // The name value must be replaced by "__modified__", and the original text must not
            // appear anywhere in the stored JSON.
            assertTrue(shared.contains("\"name\":\"__modified__\"") && !shared.contains("secret"));

            // a newer peer row that fails to replay (no source entity) neither holds up the others nor comes back
            long failingRow = jdbcTemplate.queryForObject("INSERT INTO shared_notification (source_node, message_str, created_at) "
                    + "VALUES (?, '{}', ?) RETURNING id", Long.class, PEER_NODE, System.currentTimeMillis() + 60_000);
            long peerRow = insert(PEER_NODE, "{\"entityType\":\"cluster\",\"is_cluster_upgrading\":true}", System.currentTimeMillis());
            // The replayed peer row arrives with is_cluster_upgrading renamed to
            // isClusterUpgrading.
            assertTrue(client.json("/topic/cluster").get("isClusterUpgrading").asBoolean());
            // Expecting 2 read marks for this node shows that the failing row is marked read just
            // like the replayed one.
            await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM notification_read_by WHERE notification_id IN (?, ?) AND node_id = ?",
                    Integer.class, peerRow, failingRow, SELF_NODE) == 2);

            // Created 3_600_000 ms (one hour) ago; after the peer's read mark on the next line,
            // cleanup is expected to delete it.
            long oldOwnRow = insert(SELF_NODE, "{\"entityType\":\"cluster\"}", System.currentTimeMillis() - 3_600_000);
            jdbcTemplate.update("INSERT INTO notification_read_by VALUES (?, ?)", oldOwnRow, PEER_NODE);
            await(() -> rows("id = ?", oldOwnRow) == 0);
            // Removes the peer rows and their read marks so that later tests in the same context
            // do not see them again; the marks go first, then the notifications.
            jdbcTemplate.update("DELETE FROM notification_read_by WHERE notification_id IN (?, ?)", peerRow, failingRow);
            jdbcTemplate.update("DELETE FROM shared_notification WHERE id IN (?, ?)", peerRow, failingRow);
        }
    }

    /**
     * Inserts a row tagged source_entity 'das' for the given node and returns its generated id.
     */
    private long insert(String node, String message, long createdAt) {
        return jdbcTemplate.queryForObject("INSERT INTO shared_notification (source_node, source_entity, message_str, created_at) "
                + "VALUES (?, 'das', ?, ?) RETURNING id", Long.class, node, message, createdAt);
    }

    /**
     * The condition text is spliced into the WHERE clause, and its ? placeholders are filled in
     * order from args.
     */
    private int rows(String condition, Object... args) {
        return jdbcTemplate.queryForObject("SELECT count(*) FROM shared_notification WHERE " + condition, Integer.class, args);
    }
}
