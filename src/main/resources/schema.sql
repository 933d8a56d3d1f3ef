CREATE TABLE IF NOT EXISTS shared_notification (
    id BIGSERIAL PRIMARY KEY,
    source_node VARCHAR(255),
    source_entity VARCHAR(255),
    message_str TEXT,
    created_at BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS notification_read_by (
    notification_id BIGINT NOT NULL REFERENCES shared_notification (id),
    node_id VARCHAR(255)
);
