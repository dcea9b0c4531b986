/*
 * Builds the ZooKeeper paths used for bot sources, instance status, locks and connector pipelines,
 * and classifies or parses paths that arrive in cache events. Getters join fixed segments and
 * replace template placeholders with ids. The is* methods test prefixes, substrings or suffixes
 * rather than parsing the full structure. The parse methods cut ids out of paths by the positions
 * of '/'.
 */
package com.dorsadex.spa.core.execution.common;

import org.apache.commons.lang3.StringUtils;

public class ZooKeeperPathService {
    private static final String CONSTRAINTS_ROOT_NODE = "/control-tower";
    private static final String BOT_SOURCES_ROOT_NODE = CONSTRAINTS_ROOT_NODE + "/bot-source";
    private static final String BOT_SOURCE_ROOT_NODE_TEMPLATE = BOT_SOURCES_ROOT_NODE + "/${source_id}";
    private static final String BOT_SOURCE_CONCURRENCY_LIMIT_NODE = "/config/concurrency-limit";
    private static final String BOT_SOURCE_PRIORITY_NODE = "/config/priority";
    private static final String BOT_SOURCE_TASK_STATE_NODE = "/state/tasks-in-progress";
    /**
     * This root is not under /control-tower, and it ends with '/' so that an id can be appended
     * directly.
     */
    private static final String BOT_SOURCE_TASK_LOCK_ROOT_NODE = "/processing/task-locks/";
    private static final String INSTANCE_STATUS_ROOT_NODE = "/control-tower/execution/active-instances/";
    private static final String INSTANCE_LOCK_ROOT_NODE = INSTANCE_STATUS_ROOT_NODE + "locks/";
    private static final String CONNECTORS_CONFIG_ROOT_NODE = "/control-tower/connectors";
    private static final String CONNECTORS_CONFIG_ROOT_NODE_TEMPLATE = CONNECTORS_CONFIG_ROOT_NODE + "/${connector_id}";
    private static final String CONNECTOR_ARTIFACT_GAV_NODE = "/artifact";
    private static final String CONNECTOR_ARTIFACT_LAUNCH_CONFIG_NODE = "/launch-config";
    private static final String CONNECTOR_PIPELINES_CONFIG_ROOT_NODE = "/pipelines";
    private static final String CONNECTOR_PIPELINES_ROOT_NODE_TEMPLATE = CONNECTOR_PIPELINES_CONFIG_ROOT_NODE + "/${pipeline_uuid}";
    private static final String CONNECTOR_PIPELINE_PROCESSOR_ID_NODE = "/processor-id";
    private static final String CONNECTOR_PIPELINE_STATE_NODE = "/state";
    private static final String CONNECTOR_PIPELINE_BP_UUID_NODE = "/bp-uuid";
    private static final String CONNECTOR_PIPELINE_CONFIG_NODE = "/config";
    private static final String CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE = "/bp-config";

    public String getConnectorsConfigRootNode() {
        return CONNECTORS_CONFIG_ROOT_NODE;
    }

    public String getConnectorRootNode(String connectorId) {
        // For example, connector "c1" gives "/control-tower/connectors/c1".
        return CONNECTORS_CONFIG_ROOT_NODE_TEMPLATE.replace("${connector_id}", connectorId);
    }

    public String getConnectorArtifactGavNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_ARTIFACT_GAV_NODE;
    }

    public String getConnectorArtifactLaunchConfigNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_ARTIFACT_LAUNCH_CONFIG_NODE;
    }

    public String getConnectorPipelinesNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE;
    }

    public String getConnectorPipelineNode(String connectorId, String pipelineUuid) {
        // For example, ("c1", "p1") gives "/control-tower/connectors/c1/pipelines/p1".
        return String.format("%s%s", getConnectorRootNode(connectorId),
                CONNECTOR_PIPELINES_ROOT_NODE_TEMPLATE.replace("${pipeline_uuid}", pipelineUuid));
    }

    public String getConnectorPipelineProcessorIdNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_PROCESSOR_ID_NODE;
    }

    public String getConnectorPipelineStateNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_STATE_NODE;
    }

    public String getConnectorPipelineBpUuidNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_BP_UUID_NODE;
    }

    public String getConnectorPipelineConfigNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_CONFIG_NODE;
    }

    public String getConnectorPipelineBpInstanceConfigNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE;
    }

    public String getTaskStateNode(String botSourceId, String taskUuid) {
        // For example, ("s1", "t1") gives
        // "/control-tower/bot-source/s1/state/tasks-in-progress/t1".
        return String.format("%s/%s", getBotSourceTasksNode(botSourceId), taskUuid);
    }

    public String getBotSourceTasksNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_TASK_STATE_NODE;
    }

    public String getBotSourceConcurrencyLimitNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_CONCURRENCY_LIMIT_NODE;
    }

    public String getBotSourcePriorityNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_PRIORITY_NODE;
    }

    public String getBotSourceRootNode(String botSourceId) {
        return BOT_SOURCE_ROOT_NODE_TEMPLATE.replace("${source_id}", botSourceId);
    }

    public String getConstraintsRootNode() {
        return CONSTRAINTS_ROOT_NODE;
    }

    public String getRootBotSourceConstraintsNodePath() {
        return BOT_SOURCES_ROOT_NODE;
    }

    public String getRootBpInstanceStatusNodePath() {
        // Drops the trailing '/', giving "/control-tower/execution/active-instances".
        return INSTANCE_STATUS_ROOT_NODE.substring(0, INSTANCE_STATUS_ROOT_NODE.length() - 1);
    }

    public boolean isNodeRelatedToBotSources(String path) {
        // StringUtils.startsWith returns false for a null path instead of throwing.
        return StringUtils.startsWith(path, getRootBotSourceConstraintsNodePath());
    }

    public boolean isTaskNode(String path) {
        // A substring test, so the tasks node itself and every node below it match.
        return path.contains(BOT_SOURCE_TASK_STATE_NODE);
    }

    public boolean isConfigNode(String path) {
        // Only the concurrency-limit node matches; the priority node under /config does not.
        return path.contains(BOT_SOURCE_CONCURRENCY_LIMIT_NODE);
    }

    public boolean isConnectorPipelineRootNode(String path) {
        // Any path containing "/pipelines" passes unless it ends in one of the five parameter
        // suffixes. Both ".../c1/pipelines" and ".../pipelines/p1" count as roots.
        return path.contains(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE)
                && !isExternalPipelineStateNode(path)
                && !isExternalPipelineBpUuidNode(path)
                && !isExternalPipelineConfigNode(path)
                && !isExternalPipelineProcessorIdNode(path)
                && !isExternalPipelineBpInstanceConfigNode(path);
    }

    public boolean isConnectorRootNode(String path) {
        // This passes the connectors root itself and "/control-tower/connectors/c1", but nothing
        // under a connector's pipelines and neither artifact node.
        return path.startsWith(CONNECTORS_CONFIG_ROOT_NODE)
                && !path.contains(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE)
                && !path.endsWith(CONNECTOR_ARTIFACT_GAV_NODE)
                && !path.endsWith(CONNECTOR_ARTIFACT_LAUNCH_CONFIG_NODE);
    }

    public String parseBotSourceId(String nodePath) {
        String rootNode = BOT_SOURCES_ROOT_NODE + "/";
        // rootNode is 26 characters long, so for "/control-tower/bot-source/s1/config/priority"
        // the id runs from index 26 to the next '/', giving "s1". A path that ends at the id has
        // no later '/', so indexOf returns -1 and substring throws.
        int botSourceEndPosition = nodePath.indexOf('/', rootNode.length());
        return nodePath.substring(rootNode.length(), botSourceEndPosition);
    }

    public String getBpInstanceExecutionNode(String bpUuid) {
        return INSTANCE_STATUS_ROOT_NODE + bpUuid;
    }

    public String getBpInstanceLockNode(String bpUuid) {
        return INSTANCE_LOCK_ROOT_NODE + bpUuid;
    }

    public String getBotSourceTaskLockNode(String taskUuid) {
        return BOT_SOURCE_TASK_LOCK_ROOT_NODE + taskUuid;
    }

    public boolean isBpInstanceExecutionNode(String nodePath) {
        // The lock check must come first, because the locks node and the lock paths under it also
        // start with the status root.
        return !(nodePath + "/").startsWith(INSTANCE_LOCK_ROOT_NODE) && nodePath.startsWith(INSTANCE_STATUS_ROOT_NODE);
    }

    public String getBpInstanceUuid(String bpInstanceExecutionNodePath) {
        // Strips the 41-character status root: ".../active-instances/b1" gives "b1". The path must
        // start with that root.
        return bpInstanceExecutionNodePath.substring(INSTANCE_STATUS_ROOT_NODE.length());
    }

    public String getEndingIdFromNodePath(String nodePath) {
        // A path with no '/' gives lastIndexOf -1, so the whole string is returned.
        return nodePath.substring(nodePath.lastIndexOf('/') + 1);
    }

    public boolean isExternalPipelineParamNode(String nodePath) {
        // Only four suffixes are checked; "/bp-config" is not among them.
        return isExternalPipelineStateNode(nodePath)
                || isExternalPipelineBpUuidNode(nodePath)
                || isExternalPipelineConfigNode(nodePath)
                || isExternalPipelineProcessorIdNode(nodePath);
    }

    public boolean isExternalPipelineProcessorIdNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_PROCESSOR_ID_NODE);
    }

    public boolean isExternalPipelineStateNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_STATE_NODE);
    }

    public boolean isExternalPipelineBpUuidNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_BP_UUID_NODE);
    }

    public boolean isExternalPipelineConfigNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_CONFIG_NODE);
    }

    public boolean isExternalPipelineBpInstanceConfigNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE);
    }

    public String getPipelineId(String pipelineParamPath) {
        // For "/control-tower/connectors/c1/pipelines/p1/state" the id starts just after
        // "/pipelines/" and ends at the last '/', giving "p1". The path needs a segment after the
        // id; on ".../pipelines/p1" the start passes the end and substring throws.
        final int endOfId = pipelineParamPath.lastIndexOf('/');
        final int startOfId = pipelineParamPath.indexOf(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE)
                + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE.length() + 1;

        return pipelineParamPath.substring(startOfId, endOfId);
    }
}
