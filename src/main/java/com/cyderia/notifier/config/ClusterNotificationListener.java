/*
 * Relays notifications between cluster nodes through a shared table when more than one node
 * exists. Once the app is ready, it reads this node's id and the peer list through RestClient. If
 * peers exist, it starts two fixed-delay tasks: one passes notifications written by other nodes
 * and not yet read here to NotificationService, and the other deletes this node's own old rows. A
 * third task repeats the id and peer check every 30 minutes and starts the two tasks later if
 * peers appear after startup. The static SELF_NODE_ID and HAS_CLUSTER_PEERS are shared by all
 * three tasks, and "NA" marks the id as not yet known.
 */
package com.cyderia.notifier.config;

import com.cyderia.notifier.dao.SharedNotificationRepository;
import com.cyderia.notifier.model.SharedNotification;
import com.cyderia.notifier.service.NotificationService;
import com.cyderia.notifier.util.RestClient;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ClusterNotificationListener {

    @Autowired
    RestClient restClient;

    @Autowired
    SharedNotificationRepository sharedNotificationRepository;

    @Autowired
    NotificationService notificationService;

    @Autowired
    private Environment env;

    @PersistenceContext
    EntityManager entityManager;

    private static final Logger logger = LoggerFactory.getLogger(ClusterNotificationListener.class);

    /**
     * Stays "NA" until the node-details call succeeds; both worker tasks skip their work while it
     * is "NA".
     */
    public static String SELF_NODE_ID = "NA";
    /**
     * Set true when the peer list is non-empty; ClusterInfoListener resets it to false when the
     * list becomes empty, but the running tasks are not cancelled then.
     */
    public static boolean HAS_CLUSTER_PEERS = false;

    private final TaskScheduler scheduler;

    private Long pollInterval;
    private Long cleanupInterval;
    private Long retainInterval;

    /**
     * 30 minutes between the end of one cluster check and the start of the next.
     */
    private long clusterInfoRefreshInterval = TimeUnit.SECONDS.toMillis(1800);

    /**
     * Both futures stay null until startSchedules runs, and ClusterInfoListener uses that to start
     * the tasks only once. They are volatile because they are written and read on different
     * threads.
     */
    private volatile ScheduledFuture<?> notificationListenSchedule;
    private volatile ScheduledFuture<?> notificationCleanupSchedule;


    public ClusterNotificationListener(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Runs once after the application has fully started, so RestClient and the repositories are
     * ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startClusterMessagesListener() {
        try {
            Map<String, Object> selfDetails = restClient.getSelfNodeDetails();
            // Expects a nodes list whose first entry holds nodeId; an empty or absent list throws,
            // which is caught below and leaves the id as "NA".
            SELF_NODE_ID = (String)((Map)((List)selfDetails.get("nodes")).get(0)).get("nodeId");

            // check peers once on startup to understand whether we need polling.
            Map<String, Object> clusterDetails = restClient.getOtherNodes();
            logger.debug(clusterDetails.toString());
            if (((List)  clusterDetails.get("nodes")).size() > 0) {
                HAS_CLUSTER_PEERS = true;
                startSchedules();
            } else {
                logger.info("Single node cluster. No need to poll for event notification");
            }
        } catch (Exception e) {
            logger.error("Error fetching cluster details", e);
        } finally {
            // Placed in finally so the periodic check is scheduled even when the calls above fail.
            // It starts right away, then runs 1800 s after each run ends, which lets a node that
            // started alone, or failed here, begin polling later.
            scheduler.scheduleWithFixedDelay(new ClusterInfoListener(), clusterInfoRefreshInterval);
        }
    }

    /**
     * Interval properties are in seconds and converted to milliseconds, so ha.poll.interval=10
     * gives 10000 ms. With a fixed delay, each run starts that long after the previous one
     * finishes, so runs of the same task never overlap.
     */
    private void startSchedules() {
        this.pollInterval = TimeUnit.SECONDS.toMillis(parseIntervalOrDefault(env.getProperty("ha.poll.interval"), 5l));
        this.cleanupInterval = TimeUnit.SECONDS.toMillis(parseIntervalOrDefault(env.getProperty("ha.cleanup.interval"), 60l));
        this.retainInterval = TimeUnit.SECONDS.toMillis(parseIntervalOrDefault(env.getProperty("ha.retain.interval"), 60l));

        notificationListenSchedule = scheduler.scheduleWithFixedDelay(new NotificationListenerTask(), this.pollInterval);
        notificationCleanupSchedule =  scheduler.scheduleWithFixedDelay(new NotificationCleanupTask(), this.cleanupInterval);
    }

    /**
     * Returns the default for null, non-numeric, zero or negative input: "0" or "-3" give 5 for
     * the poll interval. A missing property makes parseLong(null) throw NumberFormatException,
     * which is caught and logged as a warning.
     */
    private static Long parseIntervalOrDefault(String inputValue, Long defaultValue) {
        Long value=0l;
        try {
            value = Long.parseLong(inputValue);
            if (value <= 0) {
                value = defaultValue;
            }
        } catch (Exception e) {
            logger.warn("Cannot parse " + inputValue + " as Long. Using default value " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public static Specification<SharedNotification> sourceNodeNotEquals(String nodeId) {
        // Excludes rows whose sourceNode equals the given id, so a node never re-handles what it
        // wrote itself.
        return (root, query, criteriaBuilder) -> criteriaBuilder.notEqual(root.get("sourceNode"), nodeId);
    }

    // matches notifications whose readByNodes collection does not contain the given node
    public static Specification<SharedNotification> notInReadByNodes(String nodeId) {
        return (root, query, criteriaBuilder) -> criteriaBuilder.isNotMember(nodeId, root.get("readByNodes"));
    }

    private class NotificationListenerTask implements Runnable {
        @Override
        public void run() {
            logger.debug("starting schedule - NotificationListenerTask");
            try {
                if (!"NA".equalsIgnoreCase(SELF_NODE_ID)) {
                    // process notifications from other nodes if available
                    logger.debug("Retrieving notifications");
                    // Newest first, at most 50 per run; older unread rows are reached on later
                    // runs once the newer ones have been marked read.
                    Pageable topFifty = PageRequest.of(0, 50, Sort.by(Sort.Direction.DESC, "createdAt"));
                    // Both conditions are joined with and: the row was written by another node and
                    // is not yet read by this one.
                    Page<SharedNotification> allNotifications = sharedNotificationRepository.findAll(
                            sourceNodeNotEquals(SELF_NODE_ID).and(notInReadByNodes(SELF_NODE_ID)), topFifty);
                    for (SharedNotification sharedNotification : allNotifications) {
                        logger.debug("Processing notification: " + sharedNotification.getId());
                        try {
                            // A failure here is only logged; the row is still marked read below,
                            // so a notification that fails once is not retried by this node.
                            notificationService.handleClusterMessage(sharedNotification.getSourceEntity(), sharedNotification.getMessageStr());
                        } catch (Exception e) {
                            logger.error("Error processing cluster notification: " + sharedNotification.getId(), e);
                        }
                        // mark message as read by current node
                        sharedNotificationRepository.addCurrentNodeToReadByNodes(sharedNotification.getId(), SELF_NODE_ID);
                    }
                }
            } catch (Exception e) {
                logger.error("Error processing cluster notifications", e);
            }
        }
    }

    private class NotificationCleanupTask implements Runnable {
        @Override
        public void run() {
            logger.debug("starting schedule - NotificationCleanupTask");
            try {
                if (!"NA".equalsIgnoreCase(SELF_NODE_ID)) {
                    // Cutoff in epoch milliseconds: with the default 60 s retention and the clock
                    // at 1,000,000 ms, the cutoff is 940,000 ms.
                    long retainMinutesAgo = System.currentTimeMillis() - retainInterval;
                    // delete this node's entries older than the retention time
                    List<SharedNotification> notificationsToDelete = sharedNotificationRepository.findOlderEntriesBySourceAndTime(SELF_NODE_ID, retainMinutesAgo);
                    // Only rows written by this node are removed here, and peers remove their own
                    // rows the same way. Each entity's read-by collection is cleared before
                    // deleteAll removes them.
                    for (SharedNotification notification : notificationsToDelete) {
                        logger.debug("Deleting notification: " + notification.getId());
                        notification.setReadByNodes(null);
                    }
                    sharedNotificationRepository.deleteAll(notificationsToDelete);
                }
            } catch (Exception e) {
                logger.error("Error deleting cluster notifications", e);
            }
        }
    }

    private class ClusterInfoListener implements Runnable {
        @Override
        public void run() {
            logger.debug("starting schedule - ClusterInfoListener");
            // read this node's id if the start could not, re-check peers and start polling if it is not running yet
            if ("NA".equalsIgnoreCase(SELF_NODE_ID)) {
                // Retries reading this node's id when startup could not; once this succeeds, the
                // worker tasks stop skipping.
                SELF_NODE_ID = (String)((Map)((List)restClient.getSelfNodeDetails().get("nodes")).get(0)).get("nodeId");
            }
            Map<String, Object> clusterDetails = restClient.getOtherNodes();
            if (((List) clusterDetails.get("nodes")).size() > 0) {
                // Both futures being null means startSchedules has never run, so the poll and
                // cleanup tasks start at most once. If peers later vanish, only the flag is
                // cleared and the tasks keep running.
                if (notificationListenSchedule == null && notificationCleanupSchedule ==  null) {
                    HAS_CLUSTER_PEERS = true;
                    startSchedules();
                }
            } else {
                HAS_CLUSTER_PEERS = false;
            }
        }
    }

}
