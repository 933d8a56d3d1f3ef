/*
 * Provides Spring Data JPA access to SharedNotification rows, with one custom query to find old
 * entries and one native statement to record which node has read a notification. Specification
 * support is inherited through JpaSpecificationExecutor.
 */
package com.cyderia.notifier.dao;

import com.cyderia.notifier.model.SharedNotification;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SharedNotificationRepository extends JpaRepository<SharedNotification, Long>, JpaSpecificationExecutor<SharedNotification> {

	/**
	 * The check on createdAt is strict and compares stored long values. For example, an expiryDate
	 * of 1000 matches a row created at 999 but not one created at 1000.
	 */
	@Query("SELECT n FROM SharedNotification n WHERE n.sourceNode = :sourceNode AND n.createdAt < :expiryDate")
	List<SharedNotification> findOlderEntriesBySourceAndTime(String sourceNode, long expiryDate);

	@Modifying
	@Transactional
	@Query(value = "INSERT INTO notification_read_by VALUES(?1, ?2)", nativeQuery = true)
	void addCurrentNodeToReadByNodes(long notificationId, String nodeId);
}
