/*
 * Publishes to each exchange the application consumes (CRUD-Hub, SeaLab, DAS, integration and
 * Postman) and checks which STOMP topics each message reaches and how its fields are renamed or
 * reshaped. Each test subscribes first, then publishes, and reads one matching frame per
 * assertion. A frame that never comes makes client.json fail after its 15 s wait, and a frame that
 * has been read is removed, so it cannot satisfy a later read.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class RelayTest extends NotifierTestSupport {

    /**
     * CRUD-Hub messages go to this exchange with the same name as routing key; the other exchanges
     * use their own routing keys.
     */
    static final String CRUDHUB = "cyops.crudhub.datanotify";
    static final String SEALAB = "texchange.cyops.sealab";
    static final String DAS = "texchange.cyops.das";
    static final String INTEGRATION = "texchange.cyops.integration";
    static final String POSTMAN = "texchange.cyops.postman";

    @Test
    void crudHubRecordReachesItsModuleAndRelatedRecords() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/tasks", "/topic/incidents/i1/tasks");
            // A created Task that links incident i1 is expected both on the module topic and on
            // the task topic under that incident.
            publish(CRUDHUB, CRUDHUB, """
                    [{"operation":"Create","entityType":"Task","entityUuid":"t1","websocketId":"ws1","data":{
                      "newData":{"@id":"/api/3/tasks/t1","name":"a","incidents":["/api/3/incidents/i1"]},
                      "oldData":{},"changeData":{}}}]""");
            JsonNode module = client.json("/topic/tasks");
            // "Create" comes out lower-cased, entityUuid becomes an array whose first element is
            // the record's @id, and websocketId is renamed sourceWebsocketId.
            assertEquals("create", module.get("operation").asText());
            assertEquals("/api/3/tasks/t1", module.get("entityUuid").get(0).asText());
            assertEquals("ws1", module.get("sourceWebsocketId").asText());
            assertEquals("create", client.json("/topic/incidents/i1/tasks").get("operation").asText());
        }
    }

    @Test
    void crudHubRelationsSoftDeleteMetadataAndMissingOperation() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/alerts", "/topic/alerts/a1", "/topic/alerts/a1/relatedcounts",
                    "/topic/indicators/i2/relatedcounts", "/topic/indicators/i3/relatedcounts",
                    "/topic/recyclebin/alerts", "/topic/metadata");
            // Has no operation; the final received check expects it to put nothing on
            // /topic/alerts.
            publish(CRUDHUB, CRUDHUB, "[{\"entityType\":\"Alert\",\"data\":{}}]");
            // links i3 and unlinks i2: only relation changes, so no /topic/alerts
            publish(CRUDHUB, CRUDHUB, """
                    [{"operation":"Update","entityType":"Alert","entityUuid":"a1","data":{
                      "newData":{"@id":"/api/3/alerts/a1","indicators":["/api/3/indicators/i1","/api/3/indicators/i3"]},
                      "oldData":{"@id":"/api/3/alerts/a1","indicators":["/api/3/indicators/i1","/api/3/indicators/i2"]},
                      "changeData":{"indicators":["/api/3/indicators/i1","/api/3/indicators/i3"]}}}]""");
            // a1's relatedcounts name the changed module "indicators", and both the unlinked i2
            // and the newly linked i3 get "alerts"; i1, present in old and new data, has no
            // subscription here.
            assertEquals("indicators", client.json("/topic/alerts/a1/relatedcounts").get("changeDataModule").get(0).asText());
            assertEquals("alerts", client.json("/topic/indicators/i2/relatedcounts").get("changeDataModule").get(0).asText());
            assertEquals("alerts", client.json("/topic/indicators/i3/relatedcounts").get("changeDataModule").get(0).asText());
            // A soft delete of a1, identified only through oldData's @id, must reach the record
            // topic, the alerts recycle bin and the module topic.
            publish(CRUDHUB, CRUDHUB, """
                    [{"operation":"Delete","entityType":"Alert","entityUuid":"a1","data":{"newData":{},
                      "oldData":{"@id":"/api/3/alerts/a1"},"changeData":{},"softDelete":true}}]""");
            assertEquals("delete", client.json("/topic/alerts/a1").get("operation").asText());
            assertEquals("delete", client.json("/topic/recyclebin/alerts").get("operation").asText());
            assertEquals("delete", client.json("/topic/alerts").get("operation").asText());
            // An Update of ModelMetadata goes to /topic/metadata with entityType unchanged.
            publish(CRUDHUB, CRUDHUB, "[{\"operation\":\"Update\",\"entityType\":\"ModelMetadata\",\"data\":{}}]");
            assertEquals("ModelMetadata", client.json("/topic/metadata").get("entityType").asText());
            // received does not wait and sees only frames not yet read, so any /topic/alerts frame
            // left over from the missing-operation or relation-only messages would fail this
            // check.
            assertFalse(client.received("/topic/alerts"));
        }
    }

    @Test
    void sealabRecordsManualInputsLicenseVacuumAndSystemNotifications() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/workflows", "/topic/manualInput", "/topic/alerts/a2/manualInput",
                    "/topic/license", "/topic/wfVacuum", "/topic/systemnotifications");
            // For SeaLab records, the entityUuid array is taken from newData's uuid.
            publish(SEALAB, "key.sealab.notify", """
                    [{"entityType":"workflows","operation":"create","data":{"newData":{"uuid":"w1"}}}]""");
            assertEquals("w1", client.json("/topic/workflows").get("entityUuid").get(0).asText());
            publish(SEALAB, "key.sealab.notify", """
                    [{"entityType":"manualInput","operation":"create","manual_input_id":"m1","record":"/api/3/alerts/a2","data":{}}]""");
            assertEquals("m1", client.json("/topic/manualInput").get("manual_input_id").asText());
            assertEquals("alerts/a2", client.json("/topic/alerts/a2/manualInput").get("record").asText());
            // A single object rather than an array; remaining_actions comes out as
            // remainingActions, and asText gives "7" whether the value is a number or a string.
            publish(SEALAB, "key.sealab.notify", """
                    {"entityType":"license","daily_action_limit":100,"remaining_actions":7,"reset_time":"r","last_update_time":"u"}""");
            assertEquals("7", client.json("/topic/license").get("remainingActions").asText());
            // wfVacuum and systemnotifications payloads keep their status and data fields as
            // published.
            publish(SEALAB, "key.sealab.notify", "{\"entityType\":\"wfVacuum\",\"status\":\"finished\"}");
            assertEquals("finished", client.json("/topic/wfVacuum").get("status").asText());
            publish(SEALAB, "key.sealab.notify", """
                    {"entityType":"systemnotifications","websocketId":"ws3","operation":"create","data":{"title":"hi"}}""");
            assertEquals("hi", client.json("/topic/systemnotifications").get("data").get("title").asText());
        }
    }

    @Test
    void dasLicenseSessionsAndClusterUpgrade() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/license", "/topic/user-1", "/topic/user-2", "/topic/cluster");
            // A DAS license message keeps its message text on /topic/license.
            publish(DAS, "key.das.notify", "{\"entityType\":\"license\",\"message\":\"expiring\",\"Websocket-Sessionid\":\"ws4\"}");
            assertEquals("expiring", client.json("/topic/license").get("message").asText());
            publish(DAS, "key.das.notify", """
                    {"entityType":"license","daily_action_limit":100,"remaining_actions":9,"reset_time":"r","last_update_time":"u"}""");
            assertEquals("9", client.json("/topic/license").get("remainingActions").asText());
            // A session event is sent once to /topic/<userId> for each entry of userIds, here
            // user-1 and user-2.
            publish(DAS, "key.das.notify", "{\"entityType\":\"session\",\"event\":\"logout\",\"message\":\"bye\",\"userIds\":[\"user-1\",\"user-2\"]}");
            assertEquals("logout", client.json("/topic/user-1").get("event").asText());
            assertEquals("logout", client.json("/topic/user-2").get("event").asText());
            // As with replayed peer rows, is_cluster_upgrading is renamed isClusterUpgrading.
            publish(DAS, "key.das.notify", "{\"entityType\":\"cluster\",\"is_cluster_upgrading\":true}");
            assertEquals(true, client.json("/topic/cluster").get("isClusterUpgrading").asBoolean());
            // A license message carrying operation license_update also reaches /topic/license,
            // with its operation kept.
            publish(DAS, "key.das.notify", "{\"entityType\":\"license\",\"operation\":\"license_update\"}");
            assertEquals("license_update", client.json("/topic/license").get("operation").asText());
        }
    }

    @Test
    void integrationConnectorConfigurationsConnectorsAndActions() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/req-1", "/topic/connectorconfiguration/c1", "/topic/connector", "/topic/req-2");
            // A HealthCheck reply is sent to a topic named by its request_id and carries the inner
            // data object, so status sits at the top level.
            publish(INTEGRATION, "key.integration.notify", """
                    [{"entityType":"connectorconfiguration","operation":"HealthCheck","data":{"request_id":"req-1","data":{"config_id":"c1","status":"Available"}}}]""");
            assertEquals("Available", client.json("/topic/req-1").get("status").asText());
            // Without a request_id, the update goes to /topic/connectorconfiguration/<config_id>
            // and is tagged with type connectorconfiguration.
            publish(INTEGRATION, "key.integration.notify", """
                    [{"entityType":"connectorconfiguration","operation":"update","data":{"data":{"config_id":"c1"}}}]""");
            assertEquals("connectorconfiguration", client.json("/topic/connectorconfiguration/c1").get("type").asText());
            // Connector operations go to the shared /topic/connector.
            publish(INTEGRATION, "key.integration.notify", "[{\"entityType\":\"connector\",\"operation\":\"install\"}]");
            assertEquals("install", client.json("/topic/connector").get("operation").asText());
            // An action result, like a health check, goes to the topic named by its request_id
            // with the inner data as its body.
            publish(INTEGRATION, "key.integration.notify", """
                    [{"entityType":"connectoraction","operation":"execute","data":{"request_id":"req-2","data":{"result":"done"}}}]""");
            assertEquals("done", client.json("/topic/req-2").get("result").asText());
        }
    }

    @Test
    void sealabWorkflowRunningAndTerminated() throws Exception {
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/runningworkflow");
            // A running log with two entityUuid values becomes an instance_ids array
            // ["wi1","wi2"], and task_id is taken from newData.
            publish(SEALAB, "sealab.workflow.status.notify", """
                    [{"entityType":"workflow_logs","operation":"running","entityUuid":["wi1","wi2"],
                      "data":{"newData":{"task_id":"task1","parent_wf":"pwf"}}}]""");
            JsonNode running = client.json("/topic/runningworkflow");
            assertEquals("wi2", running.get("instance_ids").get(1).asText());
            assertEquals("task1", running.get("task_id").asText());
            // Here entityUuid is a single string, so instance_ids stays a string instead of an
            // array, and status is set to "terminated".
            publish(SEALAB, "sealab.workflow.status.notify", "[{\"entityType\":\"workflow_logs\",\"operation\":\"terminated\",\"entityUuid\":\"wi3\"}]");
            JsonNode terminated = client.json("/topic/runningworkflow");
            assertEquals("terminated", terminated.get("status").asText());
            assertEquals("wi3", terminated.get("instance_ids").asText());
        }
    }

    @Test
    void postmanStagingMetadataRevertAndModuleMetadata() throws Exception {
        // The routing key is used exactly as spelled, and the topic path uses "stagging_mmd" as
        // spelled.
        String key = "route.postman.tenantmetatdata.staging.received";
        try (StompTestClient client = connect()) {
            client.subscribe("/topic/tenant/ten1/stagging_mmd/mod1", "/topic/tenant/ten1");
            // With a status and one model, the message goes to
            // /topic/tenant/<tenant_uuid>/stagging_mmd/<model uuid>.
            publish(POSTMAN, key, """
                    [{"entityType":"StagingMetadata","data":{"data":{"tenant_uuid":"ten1","status":"published","models":[{"uuid":"mod1"}]}}}]""");
            assertEquals("published", client.json("/topic/tenant/ten1/stagging_mmd/mod1").get("status").asText());
            // With no status and two models, the tenant topic gets status revert_completed.
            publish(POSTMAN, key, """
                    [{"entityType":"StagingMetadata","data":{"data":{"tenant_uuid":"ten1","models":[{"uuid":"mod1"},{"uuid":"mod2"}]}}}]""");
            assertEquals("revert_completed", client.json("/topic/tenant/ten1").get("status").asText());
            // For ModuleMetadata, the status comes from the outer data object while the tenant
            // comes from the inner one.
            publish(POSTMAN, key, """
                    [{"entityType":"ModuleMetadata","data":{"status":"publishing","data":{"tenant_uuid":"ten1"}}}]""");
            assertEquals("publishing", client.json("/topic/tenant/ten1").get("status").asText());
        }
    }
}
