/*
 * Maps a notification to the shared_notification table. Each row has a database-generated id, a
 * source node and entity, the message text and a creation time. The ids of nodes that have read it
 * live in a separate notification_read_by table keyed by notification_id. Only the id, source
 * entity and message can be read back, and only the read-by set can be replaced afterwards.
 */
package com.cyderia.notifier.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.Set;

@Entity
@Table(name = "shared_notification")
public class SharedNotification {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String sourceNode;

    private String sourceEntity;

    @Column(columnDefinition = "text")
    private String messageStr;

    // epoch millis
    private long createdAt;

    /**
     * Eager fetching loads the read-by set together with the notification.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "notification_read_by", joinColumns = @JoinColumn(name = "notification_id"))
    @Column(name = "node_id")
    private Set<String> readByNodes;

    /**
     * JPA needs a no-argument constructor to build instances from rows.
     */
    public SharedNotification() {
    }

    /**
     * The id stays null until the entity is persisted, and the creation time comes from the clock
     * at construction.
     */
    public SharedNotification(String sourceNode, String sourceEntity, String messageStr, Set<String> readByNodes) {
        this.sourceNode = sourceNode;
        this.sourceEntity = sourceEntity;
        this.messageStr = messageStr;
        this.readByNodes = readByNodes;
        this.createdAt = System.currentTimeMillis();
    }

    public Long getId() {
        return id;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getMessageStr() {
        return messageStr;
    }

    public void setReadByNodes(Set<String> readByNodes) {
        this.readByNodes = readByNodes;
    }
}
