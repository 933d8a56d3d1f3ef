/*
 * Turns JSON change notifications from several upstream sources into small payloads and pushes
 * them to STOMP topics through Spring's SimpMessagingTemplate. Each public handle method parses
 * one raw string, picks topics from fields such as entityType, operation and record ids, and sends
 * through broadcastMessage; any exception is logged and swallowed inside that handler. The crudhub
 * path is the richest: handleCHMessage passes each notification to sendNotificationsEach and
 * notifyRelatedRecords, which collect topic-to-payload entries in a map that is sent after the
 * loop, while relation-count events go out at once. When propagate is true and the node has
 * cluster peers, the handler stores the notification as a SharedNotification, and
 * handleClusterMessage replays stored ones with propagate false so they are not stored again.
 */
package com.cyderia.notifier.service;

import com.cyderia.notifier.config.ClusterNotificationListener;
import com.cyderia.notifier.dao.SharedNotificationRepository;
import com.cyderia.notifier.model.SharedNotification;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class NotificationService {

	/**
	 * Every outgoing payload goes through this template in broadcastMessage, with the topic string
	 * built by the handlers as destination.
	 */
	@Autowired
    private SimpMessagingTemplate messagingTemplate;
	
	/**
	 * Written only when a handler's propagate flag is true and
	 * ClusterNotificationListener.HAS_CLUSTER_PEERS is set.
	 */
	@Autowired
	SharedNotificationRepository sharedNotificationRepository;
	/**
	 * Mutable flag passed into sendNotificationsEach so that method can clear a value
	 * handleCHMessage reads afterwards; a plain boolean parameter would only change the callee's
	 * copy.
	 */
	public static class BooleanHolder {
	    public Boolean value;
	}

	/**
	 * One mapper parses every incoming string and creates the result nodes; Jackson's ObjectMapper
	 * may be shared between threads, and this one is never reconfigured.
	 */
	ObjectMapper objectMapper = new ObjectMapper();
	private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

	/**
	 * These strings are stored with each SharedNotification and matched in handleClusterMessage
	 * against a lowercased source, so they must stay lowercase to be dispatched.
	 */
	public static final String SOURCE_CRUDHUB = "crudhub";
	public static final String SOURCE_SEALAB = "sealab";
	public static final String SOURCE_SEALAB_WORKFLOW = "workflow";
	public static final String SOURCE_DAS = "das";
	public static final String SOURCE_INTEGRATION = "integration";
	public static final String SOURCE_POSTMAN = "postman";

	/**
	 * Expects a JSON array of crudhub notifications that share operation, entity type and
	 * websocket id, all taken from the first element. Per-record topics come from
	 * sendNotificationsEach, then one aggregate payload listing all record ids goes to the module
	 * topic.
	 */
	public void handleCHMessage(String notificationStr, boolean propagate) {
		try {
			logger.debug(notificationStr);
			// A payload that is not a JSON array fails this cast and ends in the catch below.
			ArrayNode notifications = (ArrayNode) objectMapper.readTree(notificationStr);
			Iterator<JsonNode> it = notifications.elements();

			if (!it.hasNext()) {
				logger.error("No data recieved in notification: \n");
				return;
			}

			if (!notifications.get(0).has("operation")) {
				logger.error("No 'Operation' recieved in notification: \n");
				return;
			}

			// Lowercased here, so every later comparison sees a lowercase operation.
			String operation = notifications.get(0).get("operation").asText().toLowerCase();

			if(operation.equalsIgnoreCase("Trigger")) {
			    logger.info("Websocket not implemented for 'Trigger' operation");
			    return;
			}

			// Taken from the top-level entityType field, unlike entityType below, which is cut
			// from the record's @id path.
			String entityTypeMain = notifications.get(0).get("entityType").asText();
			if (entityTypeMain.equalsIgnoreCase("StagingModelMetadata") || entityTypeMain.equalsIgnoreCase("SystemViewTemplate")) {
			    logger.info("Websocket not implemented for '" + entityTypeMain + "' entity type");
			    return;
			}
			
			// Metadata updates bypass all per-record handling: only operation and entityType are
			// sent to the metadata topic.
			if (entityTypeMain.equalsIgnoreCase("ModelMetadata") && operation.equalsIgnoreCase("Update")) {
				ObjectNode result = objectMapper.createObjectNode();
				result.put("operation", operation);
				result.put("entityType", entityTypeMain);
				broadcastMessage("/topic/metadata", result);
				return;
			}

			// A deleted record is identified from oldData; every other operation reads newData.
			String fetchIdDataKey = "newData";
			if(operation.equalsIgnoreCase("delete")) {
				fetchIdDataKey = "oldData";
			}

			if (!notifications.get(0).get("data").get(fetchIdDataKey).has("@id")) {
				logger.error("entityType (@id) missing in notification or websocket not implemented for this module");
				return;
			}

			// The fourth part of the @id path names the module, e.g. "/api/3/alerts/abc" splits
			// into "", "api", "3", "alerts", "abc", giving "alerts".
			String entityType = notifications.get(0).get("data").get(fetchIdDataKey).get("@id").asText().split("/")[3];
			// Empty string when the first element has no websocketId; the value is copied into
			// every payload built for this message.
			String sourceWebsocketId = "";
			if(notifications.get(0).has("websocketId")){
				sourceWebsocketId = notifications.get(0).get("websocketId").asText();
			}
			ObjectNode result = objectMapper.createObjectNode();
			result.put("operation", operation);
			ArrayNode enityIds = objectMapper.createArrayNode();
			// Starts true only for updates; sendNotificationsEach clears it as soon as any
			// non-relation field changed, which decides below whether the module topic is told
			// about the update.
			BooleanHolder updateOnlyRelation = new BooleanHolder();
			updateOnlyRelation.value = false;
			if(operation.equalsIgnoreCase("update")) {
				updateOnlyRelation.value = true;
			}

			// Keyed by topic, so a topic reached by several records or relations is sent once,
			// with the payload put last.
			Map<String, JsonNode> notificationsMap = new HashMap<>();
			// Elements lacking data or an @id are skipped, so entityUuid lists only usable
			// records.
			while (it.hasNext()) {
				JsonNode notification = it.next();
				if (!notification.has("data")) {
					logger.error("data missing in notification or websocket not implemented for this module");
					continue;
				}
				if (!notification.get("data").get(fetchIdDataKey).has("@id")) {
					logger.error("@id missing in notification or websocket not implemented for this module");
					continue;
				}
				enityIds.add(notification.get("data").get(fetchIdDataKey).get("@id").asText());
				sendNotificationsEach(fetchIdDataKey, operation, sourceWebsocketId, notificationsMap, updateOnlyRelation, notification);
			}
			
			// Per-record and related-record topics go out before the aggregate module payload.
			notificationsMap.forEach(
					(topic, resultData) -> 
					broadcastMessage(topic, resultData)
					);
			result.putArray("entityUuid").addAll(enityIds);
			result.put("sourceWebsocketId",sourceWebsocketId);
			switch (entityType) {
			case "approvals":
				broadcastMessage("/topic/"+entityType, result);
				break;
			// For workflows and rules, updates reach neither the collection topic nor the module
			// topic; every other operation is sent to both.
			case "workflows":
				//Case when record in WF_collections takes place of workflow
				//Update operation will not be sent for Workflow_Collections
				if(!operation.equalsIgnoreCase("update")) {
					broadcastMessage("/topic/workflow_collections", result);
					broadcastMessage("/topic/"+entityType, result);
				}
				break;
			case "rules":
				//Case when record in RULE_collections takes place of rule
				//Update operation will not be sent for RULE_Collections
				if(!operation.equalsIgnoreCase("update")) {
					broadcastMessage("/topic/rule_collections", result);
					broadcastMessage("/topic/"+entityType, result );
				}
				break;
			default:
				// Skipped when the update changed only relation fields, since those were already
				// announced on the per-record relation topics.
				if (!(operation.equalsIgnoreCase("update") && updateOnlyRelation.value)) {
					// The changeData field names are copied from the payload the map's iteration
					// yields first, which for a single-record update is that record's payload.
					if (!notificationsMap.isEmpty() && ((JsonNode) notificationsMap.values().toArray()[0]).has("changeData")) {
						result.putArray("changeData").addAll((ArrayNode) ((JsonNode) notificationsMap.values().toArray()[0]).get("changeData"));
					}
					broadcastMessage("/topic/"+entityType, result);
				}
			}
			// Soft deletes also reach the module's recycle bin topic with the same aggregate
			// payload.
			if (operation.equalsIgnoreCase("delete")
					&& notifications.get(0).get("data").has("softDelete") 
					&& notifications.get(0).get("data").get("softDelete").asBoolean()) {
				broadcastMessage("/topic/recyclebin/"+entityType, result);
			}
			// The cleanup rewrites values inside the parsed tree, so it runs only after every
			// broadcast has used the real data.
			if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
				cleanupCHClusterMessage(notifications);
				
				// The cleaned tree is serialized and saved with this node's id, so peers can
				// replay it without seeing the replaced text values.
				sharedNotificationRepository
					.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_CRUDHUB, new ObjectMapper().writeValueAsString(notifications), null));
			}
		} catch (Exception e) {
			logger.error("Error consuming cud notification from crudhub.", e);
		}
	}

	/**
	 * Accepts either an array of record notifications or a single object for license, wfVacuum and
	 * systemnotifications events; other object types are ignored but still propagated.
	 */
	public void handleSealabMessage(String notificationStr, boolean propagate) {
		try {
			logger.info("received sealab notification: " + notificationStr);
			JsonNode notifications =  objectMapper.readTree(notificationStr);
			if (notifications.isArray()) {
				// entityType and operation come from the first element and are not lowercased;
				// only the delete check ignores case.
				String entityType = notifications.get(0).get("entityType").asText();
				ArrayNode enityIds = objectMapper.createArrayNode();
				
				String operation = notifications.get(0).get("operation").asText();
				
				String fetchIdDataKey = "newData";
				if (operation.equalsIgnoreCase("delete")) {
					fetchIdDataKey = "oldData";
				}
				
				ObjectNode result = objectMapper.createObjectNode();
				String sourceWebsocketId = "";
				if (notifications.get(0).has("websocketId")) {
					sourceWebsocketId = notifications.get(0).get("websocketId").asText();
				}
				result.put("sourceWebsocketId", sourceWebsocketId);
				result.put("operation", operation);
				Iterator<JsonNode> it = notifications.elements();
				
				if (!it.hasNext()) {
					logger.error("No data recieved in notification: \n");
					return;
				}
				
				while (it.hasNext()) {
					JsonNode notification = it.next();
					if (!notification.has("data")) {
						logger.error("data missing in notification or websocket not implemented for this module");
						continue;
					}
					// Manual input events are sent one per element; a record of "/api/3/alerts/x"
					// becomes "alerts/x", so the second topic is "/topic/alerts/x/manualInput".
					if ("manualInput".equalsIgnoreCase(entityType)) {
						String manualInputId = notification.get("manual_input_id").asText();
						// record may be given as an "/api/3/..." path; keep only the part after it
						String record;
						if (notification.get("record").asText().contains("/api/3/")) {
							record = notification.get("record").asText().split("/api/3/")[1];
						}
						else {
							record = notification.get("record").asText();
						}
						ObjectNode resultManual = objectMapper.createObjectNode();
						resultManual.put("operation", operation);
						resultManual.put("sourceWebsocketId", sourceWebsocketId);
						resultManual.put("record", record);
						resultManual.put("manual_input_id", manualInputId);
						broadcastMessage("/topic/"+entityType, resultManual);
						broadcastMessage("/topic/"+record+"/"+entityType, resultManual);
						continue;
					}
					// Non-manual records contribute their uuid from newData, or oldData on delete.
					enityIds.add(notification.get("data").get(fetchIdDataKey).get("uuid").asText());
				}
				// Nothing is sent when every element was skipped or handled as manual input.
				if (!enityIds.isEmpty()) {
					result.putArray("entityUuid").addAll(enityIds);
					broadcastMessage("/topic/"+entityType, result);	
				}
			} else {
				String entityType = notifications.get("entityType").asText();
				if ("license".equalsIgnoreCase(entityType)) {
					ObjectNode result = objectMapper.createObjectNode();
					result.put("dailyActionLimit", notifications.get("daily_action_limit").asText());
					result.put("remainingActions", notifications.get("remaining_actions").asText());
					result.put("resetTime", notifications.get("reset_time").asText());
					result.put("lastUpdateTime", notifications.get("last_update_time").asText());
					broadcastMessage("/topic/"+entityType, result);
				} else if ("wfVacuum".equalsIgnoreCase(entityType)) {
					// wfVacuum events are forwarded as the parsed object without reshaping.
					broadcastMessage("/topic/"+entityType, notifications);
				} else if("systemnotifications".equalsIgnoreCase(entityType)) {
					ObjectNode result = objectMapper.createObjectNode();
					result.put("sourceWebsocketId", notifications.get("websocketId").asText());
					result.put("operation", notifications.get("operation").asText());
					result.set("data", notifications.get("data"));
					broadcastMessage("/topic/"+entityType, result);
				}

			}
			// Unlike crudhub, the raw string is stored unchanged.
			if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
				sharedNotificationRepository
					.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_SEALAB, notificationStr, null));
			}
		} catch (Exception e) {
			logger.error("Error consuming cud notification from sealab.", e);
		}

	}

	/**
	 * Handles single-object das events for license, session and cluster; other entity types are
	 * only propagated.
	 */
	public void handleDasMessage(String notificationStr, boolean propagate) {
		try {
			logger.debug("received das notification: " + notificationStr);
			JsonNode notifications =  objectMapper.readTree(notificationStr);
			String entityType = notifications.get("entityType").asText();
			// Set only for a license_update so the pause below happens after that broadcast.
			Boolean waitForUIReload = false;
			ObjectNode result = objectMapper.createObjectNode();
			if ("license".equalsIgnoreCase(entityType)) {
				
				if (notifications.has("Websocket-Sessionid")) {
					result.put("sourceWebsocketId", notifications.get("Websocket-Sessionid").textValue());
  				}
				// A message field wins over license_update, which wins over the usage-counter
				// fields; exactly one set of fields is sent.
				if (notifications.has("message")) {
					result.put("message", notifications.get("message").asText());
				} else if (notifications.has("operation") && notifications.get("operation").asText().equals("license_update")) {
					result.put("operation", "license_update");
					waitForUIReload = true;
				} else {
					result.put("dailyActionLimit", notifications.get("daily_action_limit").asText());
					result.put("remainingActions", notifications.get("remaining_actions").asText());
					result.put("resetTime", notifications.get("reset_time").asText());
					result.put("lastUpdateTime", notifications.get("last_update_time").asText());
				}

				broadcastMessage("/topic/"+entityType, result);
				// Blocks the calling thread for five seconds before returning, which also delays
				// the cluster save; an interrupt lands in the catch and skips that save.
				if (waitForUIReload) Thread.sleep(5000);
			} else if("session".equalsIgnoreCase(entityType)) {
				result.put("event", notifications.get("event").asText());
				result.put("message", notifications.get("message").asText());
				// The same payload is sent to one topic per listed user id; without a userIds
				// array nothing is sent.
				if (notifications.has("userIds") && notifications.get("userIds").isArray()) {
					Iterator<JsonNode> it = notifications.get("userIds").elements();
					while (it.hasNext()) {
						JsonNode userId = it.next();
						broadcastMessage("/topic/"+userId.asText(), result);
        			}
				} 
			} else if ("cluster".equalsIgnoreCase(entityType)) {
				// asBoolean yields false when is_cluster_upgrading is absent as text or not a
				// boolean value.
				result.put("isClusterUpgrading", notifications.get("is_cluster_upgrading").asBoolean());
				broadcastMessage("/topic/cluster", result);
			}
			if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
				sharedNotificationRepository
					.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_DAS, notificationStr, null));
			}
		} catch (Exception e) {
			logger.error("Error consuming cud notification from das.", e);
		}
	}

	/**
	 * Only the first element of the array is used; the rest are ignored.
	 */
	public void handleIntegrationMessage(String notificationStr, boolean propagate) {
		try {
			logger.debug("received integration notification: " + notificationStr);
			ArrayNode notificationsArray =  (ArrayNode) objectMapper.readTree(notificationStr);
			if (notificationsArray.size()>0) {
				JsonNode notifications = notificationsArray.get(0);
				String entityType = notifications.get("entityType").asText();
				String operation = notifications.get("operation").asText();

				ObjectNode result = objectMapper.createObjectNode();

				if(entityType.equals("connectorconfiguration")) {
					// config_id is read before the HealthCheck branch, so it is expected under
					// data.data for every connectorconfiguration event.
					String configId = notifications.get("data").get("data").get("config_id").asText();

					// Health check results go to a topic named by the request id, carrying the
					// inner data object as is.
					if (operation.equals("HealthCheck")) {
						String requestId = notifications.get("data").get("request_id").asText();
						broadcastMessage("/topic/"+requestId, notifications.get("data").get("data"));
					}
					else {

						if( configId != null) {
							result.put("type", entityType);
							result.set("data", notifications.get("data"));
						}

						// Other configuration events go to a per-configuration topic, e.g.
						// "/topic/connectorconfiguration/42" for config_id 42.
						broadcastMessage("/topic/"+entityType +"/"+configId, result);
					}
				}else if(entityType.equals("connector")) {
					result = objectMapper.createObjectNode();
					result.put("operation", notifications.get("operation").asText());
					broadcastMessage("/topic/"+entityType, result);
				} else if (entityType.equals("connectoraction")) {
					String requestId = notifications.get("data").get("request_id").asText();
					broadcastMessage("/topic/"+requestId, notifications.get("data").get("data"));
				}
			}
			// Stored even when the array was empty or the entity type matched no branch.
			if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
				sharedNotificationRepository
					.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_INTEGRATION, notificationStr, null));
			}
		} catch (Exception e) {
			logger.error("Error consuming cud notification from integration.", e);
		}
	}

	/**
	 * Only workflow_logs events from the first element are sent, as a status update on the
	 * running-workflow topic.
	 */
	public void handleSealabWorkflowMessage(String notificationStr, boolean propagate) {
		try {
			logger.info("received sealab workflow notification: " + notificationStr);
			ArrayNode notificationsArray =  (ArrayNode) objectMapper.readTree(notificationStr);
			if (notificationsArray.size()>0) {
				JsonNode notification = notificationsArray.get(0);
				String entityType = notification.get("entityType").asText();
				String operation = notification.get("operation").asText();
				ObjectNode result = objectMapper.createObjectNode();
				if (entityType.equals("workflow_logs")) {
					JsonNode entityUuid = notification.get("entityUuid");
					// instance_ids keeps the shape of entityUuid: an array of texts for an array,
					// one text otherwise.
					if (entityUuid.isArray()) {
						ArrayNode instance_ids = objectMapper.createArrayNode();
						for (JsonNode instance : entityUuid) {
							instance_ids.add(instance.asText());
						}
						result.put("instance_ids", instance_ids);
					}
					else {
						result.put("instance_ids", entityUuid.asText());
					}
					result.put("status", operation);
					// Terminated events carry no task or parent workflow ids; every other status
					// reads them from newData.
					if (!operation.equals("terminated")) {
						result.put("task_id", notification.get("data").get("newData").get("task_id").asText());
						result.put("parent_wf", notification.get("data").get("newData").get("parent_wf").asText());
					}
					broadcastMessage("/topic/runningworkflow", result);
				}
			}
			if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
				sharedNotificationRepository
					.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_SEALAB_WORKFLOW, notificationStr, null));
			}
		} catch (Exception e) {
			logger.error("Error consuming workflow notification from sealab.", e);
		}
	}


	/**
	 * Handles tenant-scoped metadata events from the first array element, keyed by tenant_uuid.
	 */
	public void handlePostmanMessage(String notificationStr, boolean propagate) {
		try {
			logger.info("received postman notification: " + notificationStr);
			ArrayNode notificationsArray =  (ArrayNode) objectMapper.readTree(notificationStr);
			if (notificationsArray.size()>0) {
				JsonNode notifications = notificationsArray.get(0);
				String entityType = notifications.get("entityType").asText();
				// Read for both branches, so data.data.tenant_uuid is expected in every postman
				// event.
				String tenantUuid = notifications.get("data").get("data").get("tenant_uuid").asText();
				if ("StagingMetadata".equalsIgnoreCase(entityType)) {
					// One model gets a per-model status topic; several models produce one
					// revert_completed event for the tenant; an empty list sends nothing.
					if (((ArrayNode) notifications.get("data").get("data").get("models")).size() == 1) {
						String modelUuid = ((ArrayNode) notifications.get("data").get("data").get("models")).get(0).get("uuid").asText();
						ObjectNode result = objectMapper.createObjectNode();
						result.put("status", notifications.get("data").get("data").get("status").asText());
						result.put("uuid", modelUuid);
						broadcastMessage("/topic/tenant/"+tenantUuid+"/stagging_mmd/"+modelUuid, result);
					} else if(((ArrayNode) notifications.get("data").get("data").get("models")).size() > 1) {
						ObjectNode result = objectMapper.createObjectNode();
						result.put("status", "revert_completed");
						broadcastMessage("/topic/tenant/"+tenantUuid, result);
					}
				} else if("ModuleMetadata".equalsIgnoreCase(entityType)) {
					ObjectNode result = objectMapper.createObjectNode();
					// Module events take status from data, not from the nested data.data used
					// above.
					result.put("status", notifications.get("data").get("status").asText());
					broadcastMessage("/topic/tenant/"+tenantUuid, result);
				}
				// Inside the size check, so an empty array is neither sent nor stored, unlike the
				// other handlers.
				if (propagate && ClusterNotificationListener.HAS_CLUSTER_PEERS) {
					sharedNotificationRepository
						.save(new SharedNotification(ClusterNotificationListener.SELF_NODE_ID, SOURCE_POSTMAN, notificationStr, null));
				}
			}
		} catch (Exception e) {
			logger.error("Error consuming cud notification from postman.", e);
		}
	}

	/**
	 * Replays a notification stored by another node; passing false keeps the replay from being
	 * stored again and circulating between nodes.
	 */
	public void handleClusterMessage(String sourceEntity, String message) {
		// Lowercased so any casing of the stored source matches the constants.
		switch (sourceEntity.toLowerCase()) {
		case SOURCE_CRUDHUB:
			handleCHMessage(message, false);
			break;
		case SOURCE_SEALAB:
			handleSealabMessage(message, false);
			break;
		case SOURCE_SEALAB_WORKFLOW:
			handleSealabWorkflowMessage(message, false);
			break;
		case SOURCE_DAS:
			handleDasMessage(message, false);
			break;
		case SOURCE_POSTMAN:
			handlePostmanMessage(message, false);
			break;
		case SOURCE_INTEGRATION:
			handleIntegrationMessage(message, false);
			break;
		default:
			logger.error("unsupported entity type");
		}
	}

	/**
	 * Builds one record's payload and adds its topics to notificationsMap; some relation-count
	 * events are sent immediately. For updates it splits changed fields into relation fields and
	 * plain values.
	 */
	private void sendNotificationsEach(String fetchIdDataKey, String operation, String sourceWebsocketId, Map<String, JsonNode> notificationsMap, BooleanHolder updateOnlyRelation, JsonNode notification) throws JsonProcessingException {
		// This single result object may be stored under several topics, and fields added to it
		// later in this call show up in all of them, since they are sent only after the loop.
		ObjectNode result = objectMapper.createObjectNode();
		ArrayNode enityIds = objectMapper.createArrayNode();
		enityIds.add(notification.get("data").get(fetchIdDataKey).get("@id").asText());
		result.putArray("entityUuid").addAll(enityIds);
		result.put("operation", operation);
		result.put("sourceWebsocketId",sourceWebsocketId);
		String entityType = notification.get("data").get(fetchIdDataKey).get("@id").asText().split("/")[3];
		switch (entityType) {
			// Comments only notify the records they reference, never a topic of their own.
			case "comments":
				notifyRelatedRecords(operation, notificationsMap, notification.get("data").get(fetchIdDataKey), entityType, result);
				break;
			default:
				
					if (operation.equalsIgnoreCase("update")) {
						JsonNode changeData;
						// Workflow updates only notify the workflow's own topic and skip related
						// records.
						if (entityType.equals("workflows")) {
							notificationsMap.put("/topic/"+entityType+"/"+notification.get("entityUuid").asText(), result);
							return;
						}
						// When changeData holds a data array, the entry whose @id matches this
						// record is used, minus its @id; otherwise the whole changeData object is
						// taken as the field map.
						changeData = notification.get("data").get("changeData");
						if(changeData.has("data") && changeData.get("data").isArray()){
								Iterator<JsonNode> it = changeData.get("data").elements();
							while(it.hasNext()) {
								JsonNode changeNode = it.next();
								if(changeNode.has("@id") && changeNode.get("@id").asText().equals(notification.get("data").get(fetchIdDataKey).get("@id").asText())) {
									((ObjectNode) changeNode).remove("@id");
									changeData = changeNode.deepCopy();
								}
							}

						}
						ArrayNode changeFields = result.putArray("changeData");
						ArrayNode changeFieldsModule = result.putArray("changeDataModule");
						Iterator<Map.Entry<String, JsonNode>> changedNodes = changeData.fields();
						Boolean valueChanged =false;
						while (changedNodes.hasNext()) {
							Map.Entry<String, JsonNode> field = changedNodes.next();
							// Fields missing from newData are ignored.
							if(!notification.get("data").get("newData").has(field.getKey())) continue;
							
							// An array field counts as a relation unless it is recordTags or
							// points at picklists; a related type of "" means no module could be
							// found, and the field is dropped.
							if (notification.get("data").get("newData").get(field.getKey()).isArray() && !field.getKey().equals("recordTags") && !getRelatedFieldType(field, notification).equals("picklists")) {
								String relatedEntityType = getRelatedFieldType(field, notification);
								if (relatedEntityType.equals("")) continue;
								changeFields.add(field.getKey());
								changeFieldsModule.add(relatedEntityType);
								// change record relation event sent to related record and this record
								notificationsMap.put("/topic/"+entityType+"/"+notification.get("entityUuid").asText()+"/"+relatedEntityType, result);
								notificationsMap.put("/topic/"+entityType+"/"+notification.get("entityUuid").asText()+"/relatedcounts", result);
								// The id lists are read as plain lists so linked and unlinked ids
								// can be found by set difference.
								List<String> newIds = objectMapper.convertValue(notification.get("data").get("newData").get(field.getKey()), new ArrayList<String>().getClass());
								List<String> oldIds = objectMapper.convertValue(notification.get("data").get("oldData").get(field.getKey()), new ArrayList<String>().getClass());
								// For old [A, B] and new [B, C], unlinkRecords ends as [A] and
								// linkRecords as [C].
								List<String>  unlinkRecords = new ArrayList<String>(oldIds);
								List<String>  linkRecords = new ArrayList<String>(newIds);
								ObjectNode resultRelation = objectMapper.createObjectNode();
								ArrayNode changeRelatedFieldsModule = resultRelation.putArray("changeDataModule");
								changeRelatedFieldsModule.add(entityType);
								unlinkRecords.removeAll(newIds);
								// Unlinked records get the full payload on their relation topic
								// and a counts refresh; linked records only get the counts
								// refresh.
								for (String id : unlinkRecords) {
									notificationsMap.put("/topic/"+relatedEntityType+"/"+extractId(id)+"/"+entityType, result);
									broadcastMessage("/topic/"+relatedEntityType+"/"+extractId(id)+"/relatedcounts",resultRelation);
								}
								linkRecords.removeAll(oldIds);
								for (String id : linkRecords) {
									broadcastMessage("/topic/"+relatedEntityType+"/"+extractId(id)+"/relatedcounts",resultRelation);
								}
								
								continue;
							}
							// Any plain value change marks the update as more than relations and
							// clears the shared flag.
							changeFields.add(field.getKey());
							valueChanged = true;
							updateOnlyRelation.value = false;

						}
						// The record's own topic is notified only when a plain value changed.
						if (valueChanged) {
							notificationsMap.put("/topic/"+entityType+"/"+notification.get("entityUuid").asText(), result);
						}
					}else if(operation.equalsIgnoreCase("delete")) {
						notificationsMap.put("/topic/"+entityType+"/"+notification.get("entityUuid").asText(), result); 
					}
					 // Reached for every operation except workflow updates, using the same record
					 // data chosen by fetchIdDataKey.
					 notifyRelatedRecords(operation, notificationsMap, notification.get("data").get(fetchIdDataKey), entityType, result);
					
		}
		
	}

	/**
	 * Scans every array field of the record data for references to other records and adds a topic
	 * per referenced record carrying the caller's result. Counts refreshes are sent at once only
	 * for deletes.
	 */
	private void notifyRelatedRecords(String operation, Map<String, JsonNode> notificationsMap, JsonNode data, String entityType,
			JsonNode result) {
		Iterator<Map.Entry<String, JsonNode>> nodes = data.fields();
		while (nodes.hasNext()) {
			Map.Entry<String, JsonNode> entry= nodes.next();
			if (entry.getValue().isArray()) {
				Iterator<JsonNode> it = entry.getValue().elements();
				while (it.hasNext()) {
					JsonNode node = it.next();
					// Handles references stored as objects with an @id path.
					if (node.isObject() && node.has("@id") && node.get("@id").asText().contains("/api/3/")) {
						// For "/api/3/alerts/abc" and entityType "tasks" the topic is
						// "/topic/alerts/abc/tasks".
						notificationsMap.put("/topic/" + node.get("@id").asText().split("/")[3] + "/" + extractId(node.get("@id").asText()) + "/" + entityType, result);
						ObjectNode resultRelation = objectMapper.createObjectNode();
						ArrayNode changeRelatedFieldsModule = resultRelation.putArray("changeDataModule");
						changeRelatedFieldsModule.add(entityType);
						if (operation.equalsIgnoreCase("delete")) {
							broadcastMessage("/topic/" + node.get("@id").asText().split("/")[3] + "/" + extractId(node.get("@id").asText()) + "/relatedcounts", resultRelation);
						}
					} else if (!node.asText().isEmpty() && node.asText().contains("/api/3/")) {
						notificationsMap.put("/topic/" + node.asText().split("/")[3] + "/" + extractId(node.asText()) + "/" + entityType, result);
						ObjectNode resultRelation = objectMapper.createObjectNode();
						ArrayNode changeRelatedFieldsModule = resultRelation.putArray("changeDataModule");
						changeRelatedFieldsModule.add(entityType);
						if(operation.equalsIgnoreCase("delete")){
							broadcastMessage("/topic/"+node.asText().split("/")[3]+"/"+extractId(node.asText())+"/relatedcounts",resultRelation);
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the module a changed field points to from the first reference in the value, falling
	 * back to oldData when the new value is empty; returns "" when no reference is found.
	 */
	private String getRelatedFieldType(Map.Entry<String, JsonNode> field, JsonNode notification) {
		String realtedFieldType = "";
		if (field.getValue().isArray()) {
			// A non-empty array is judged by its first element only.
			if(field.getValue().elements().hasNext()){
				if(field.getValue().get(0).isObject()){
					realtedFieldType = field.getValue().get(0).get("@id").asText().split("/")[3];
				}else if (field.getValue().get(0).asText().contains("/api/3/")){
					realtedFieldType = field.getValue().get(0).asText().split("/")[3];
				}
			}else if(notification.get("data").get("oldData").get(field.getKey()).size() > 0){
			
				// An emptied array is judged by the first element of its old value, so removing
				// every link still yields a module.
				if(notification.get("data").get("oldData").get(field.getKey()).get(0).isObject()){
					realtedFieldType = notification.get("data").get("oldData").get(field.getKey()).get(0).get("@id").asText().split("/")[3];
				}else if (notification.get("data").get("oldData").get(field.getKey()).get(0).asText().contains("/api/3/")){
					realtedFieldType = notification.get("data").get("oldData").get(field.getKey()).get(0).asText().split("/")[3];
				}
			}
			
		} else if(field.getValue().isTextual()) { // Get entity type if value is textual meaning field is not an array
			// An empty text means the link was cleared, so the old value is checked instead.
			if (field.getValue().asText().isEmpty()) {
				if (notification.get("data").get("oldData").get(field.getKey()).isTextual() && notification.get("data").get("oldData").get(field.getKey()).asText().contains("/api/3/")) {
					realtedFieldType = notification.get("data").get("oldData").get(field.getKey()).asText().split("/")[3];
				}
			}
			else {
				// A non-empty text is split without checking for the api path.
				realtedFieldType = field.getValue().asText().split("/")[3];
			}
		}
		
		return realtedFieldType;
	}

	/**
	 * Returns the last path segment, e.g. "abc" for "/api/3/alerts/abc"; a string with no slash is
	 * returned whole.
	 */
	private String extractId(String idURL) {
		return idURL.substring(idURL.lastIndexOf("/") + 1);
	}

	/**
	 * The template converts the payload with its message converter before sending it to the topic.
	 */
	private void broadcastMessage(String topic, Object payload) {
        messagingTemplate.convertAndSend(topic, payload);
    }

	//Remove confidential data for saving it on shared notifications
	private void cleanupCHClusterMessage(ArrayNode notifications) {
		// Rewrites each notification in place: text values in newData and changeData become
		// "__modified__", while those in oldData end as "modified" after the second pass; texts
		// starting with "/api/3" and non-text values are kept.
		for (JsonNode notification : notifications ) {
			JsonNode data = notification.get("data");
			// A JSON null newData or oldData is left as is.
			if (!data.get("newData").isNull()) {
				removeData((ObjectNode) data.get("newData"));
			}
			if (!data.get("oldData").isNull()) {
				removeData((ObjectNode) data.get("oldData"));
			}
			// An array changeData is left untouched, including any nested records.
			if (!data.get("changeData").isArray()) {
				removeData((ObjectNode) data.get("changeData"));
			}
			// A null oldData is swapped for an empty node so the loop below has nothing to
			// rewrite.
			ObjectNode oldData = data.get("oldData").isNull() ? objectMapper.createObjectNode() : (ObjectNode) data.get("oldData");
			oldData.fields().forEachRemaining(field -> {
                JsonNode value = field.getValue();
                if (value != null && value.isTextual() && !value.asText().startsWith("/api/3")) {
                    oldData.put(field.getKey(), "modified");
                }
            });
					    
			JsonNode changeData = data.get("changeData");
			if (!changeData.isArray()) {
				ObjectNode changeDataObject = (ObjectNode) changeData;
				changeDataObject.fields().forEachRemaining(field -> {
					JsonNode value = field.getValue();
					if (value != null && value.isTextual() && !value.asText().startsWith("/api/3")) {
						changeDataObject.put(field.getKey(), "__modified__"); // Replace value
					}
				});
	
			}
		}
	}
	
	/**
	 * Putting a new value under a key that already exists only replaces the value, so fields can
	 * be rewritten while they are being iterated.
	 */
	private void removeData(ObjectNode nodeData) {
		nodeData.fields().forEachRemaining(field -> {
			JsonNode value = field.getValue();
			if (value != null && value.isTextual() && !value.asText().startsWith("/api/3")) {
				nodeData.put(field.getKey(), "__modified__");
			}
		});
	}
}
