package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ClusterSharingTest extends NotifierTestSupport {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void notificationsAreSharedReplayedFromPeersMarkedReadAndCleanedUp() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/cluster");
            String own = "{\"entityType\":\"cluster\",\"is_cluster_upgrading\":false}";
            publish("texchange.cyops.das", "key.das.notify", own);
            assertFalse(client.json("/topic/cluster").get("isClusterUpgrading").asBoolean());
            await(() -> rows("source_node = ? AND source_entity = 'das' AND message_str = ?", SELF_NODE, own) == 1);

            long peerRow = insert(PEER_NODE, "{\"entityType\":\"cluster\",\"is_cluster_upgrading\":true}", System.currentTimeMillis());
            assertTrue(client.json("/topic/cluster").get("isClusterUpgrading").asBoolean());
            await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM notification_read_by WHERE notification_id = ? AND node_id = ?",
                    Integer.class, peerRow, SELF_NODE) == 1);

            long oldOwnRow = insert(SELF_NODE, own, System.currentTimeMillis() - 3_600_000);
            jdbcTemplate.update("INSERT INTO notification_read_by VALUES (?, ?)", oldOwnRow, PEER_NODE);
            await(() -> rows("id = ?", oldOwnRow) == 0);
            jdbcTemplate.update("DELETE FROM notification_read_by WHERE notification_id = ?", peerRow);
            jdbcTemplate.update("DELETE FROM shared_notification WHERE id = ?", peerRow);
        }
    }

    private long insert(String node, String message, long createdAt) {
        return jdbcTemplate.queryForObject("INSERT INTO shared_notification (source_node, source_entity, message_str, created_at) "
                + "VALUES (?, 'das', ?, ?) RETURNING id", Long.class, node, message, createdAt);
    }

    private int rows(String condition, Object... args) {
        return jdbcTemplate.queryForObject("SELECT count(*) FROM shared_notification WHERE " + condition, Integer.class, args);
    }
}
