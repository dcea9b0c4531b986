package com.dorsadex.spa.core.execution.constraints.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * An utility class which provides path to Zookeeper nodes used by Control Tower for storing Business Processes state/settings
 * related to tasks execution constraints and states in Zookeeper.
 */
public class ZooKeeperPathService {

    private static final String CONSTRAINTS_ROOT_NODE = "/control-tower";
    private static final String BOT_SOURCES_ROOT_NODE = "/control-tower/bot-source";
    private static final String BOT_SOURCE_ROOT_NODE_TEMPLATE = "/control-tower/bot-source/${source_id}";

    private static final String BOT_SOURCE_CONCURRENCY_LIMIT_NODE = "/config/concurrency-limit";
    private static final String BOT_SOURCE_TASK_STATE_NODE = "/state/tasks-in-progress";

    /**
     * Lies outside /control-tower, so task lock nodes are never seen by the constraints tree
     * cache.
     */
    private static final String BOT_SOURCE_TASK_LOCK_ROOT_NODE = "/processing/task-locks/";

    private static final String INSTANCE_STATUS_ROOT_NODE = "/control-tower/execution/active-instances/";
    /**
     * Nested under the active-instances root, so isBpInstanceExecutionNode has to exclude it
     * explicitly.
     */
    private static final String INSTANCE_LOCK_ROOT_NODE = "/control-tower/execution/active-instances/locks/";


    public String getTaskStateNode(String botSourceId, String taskUuid) {
        return String.format("%s/%s", getBotSourceTasksNode(botSourceId), taskUuid);
    }

    /**
     * Returns a Zookeeper path in the form of {@code /control-tower/bot-source/<bot_source_id>/state/tasks-in-progress} for the given {@code botSourceId}
     */
    public String getBotSourceTasksNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_TASK_STATE_NODE;
    }

    /**
     * Returns a Zookeeper path in the form of {@code /control-tower/bot-source/<bot_source_id>/config/concurrency-limit} for the given {@code botSourceId}
     */
    public String getBotSourceConcurrencyLimitNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_CONCURRENCY_LIMIT_NODE;
    }

    public String getBotSourceRootNode(String botSourceId) {
        // For example, "bs1" gives /control-tower/bot-source/bs1.
        return BOT_SOURCE_ROOT_NODE_TEMPLATE.replace("${source_id}", botSourceId);
    }

    public String getConstraintsRootNode() {
        return CONSTRAINTS_ROOT_NODE;
    }

    public String getRootBotSourceConstraintsNodePath() {
        return BOT_SOURCES_ROOT_NODE;
    }

    public boolean isNodeRelatedToBotSources(String path) {
        return StringUtils.startsWith(path, getRootBotSourceConstraintsNodePath());
    }

    public boolean isTaskNode(String path) {
        // Substring match, so the tasks-in-progress container node itself also matches.
        return path.contains(BOT_SOURCE_TASK_STATE_NODE);
    }

    public boolean isConfigNode(String path) {
        return path.contains(BOT_SOURCE_CONCURRENCY_LIMIT_NODE);
    }

    public TaskZKNode parseTaskNode(String taskNodePath) {
        String botSourceId = parseBotSourceId(taskNodePath);
        // Last path segment; for example, /control-tower/bot-source/bs1/state/tasks-in-progress/t1
        // gives bot source bs1 and task t1.
        String taskUuid = taskNodePath.substring(taskNodePath.lastIndexOf('/') + 1);
        return new TaskZKNode(botSourceId, taskUuid);
    }

    public String parseBotSourceId(String nodePath) {
        String rootNode = BOT_SOURCES_ROOT_NODE + "/";
        // The id ends at the next slash; a path with no slash after the id gives -1, and substring
        // throws StringIndexOutOfBoundsException.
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
        // The locks node and the lock paths under it also start with the status root, so they are
        // ruled out first (a uuid such as "locksmith" still counts); the root without a trailing
        // slash does not match.
        return !(nodePath + "/").startsWith(INSTANCE_LOCK_ROOT_NODE) && nodePath.startsWith(INSTANCE_STATUS_ROOT_NODE);
    }

    public String getBpInstanceUuid(String bpInstanceExecutionNodePath) {
        // Everything after the root; for example, .../active-instances/abc gives abc, and a deeper
        // path gives "abc/child".
        return bpInstanceExecutionNodePath.substring(INSTANCE_STATUS_ROOT_NODE.length());
    }
}
