/*
 * Builds and parses ZooKeeper path strings for bot sources under one fixed root, where each source
 * holds a concurrency-limit config node and a tasks-in-progress parent whose children are named by
 * task UUID. Parsing and classifying work by plain string search, so they agree with the builders
 * only while the constants stay in step.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides logic related to ZooKeeper paths for bot sources
 */
public class BotSourceZKPathService {

    private static final String BOT_SOURCES_ROOT_NODE = "/control-tower/bot-source";

    private static final String BOT_SOURCE_ROOT_NODE_TEMPLATE = BOT_SOURCES_ROOT_NODE + "/${source_id}";

    private static final String BOT_SOURCE_CONCURRENCY_LIMIT_NODE = "/config/concurrency-limit";
    private static final String BOT_SOURCE_TASK_STATE_NODE = "/state/tasks-in-progress";

    /**
     * For source "abc" and task "u1" this yields
     * "/control-tower/bot-source/abc/state/tasks-in-progress/u1".
     */
    public String getTaskStateNode(String botSourceId, String taskUuid) {
        return String.format("%s/%s", getBotSourceTasksNode(botSourceId), taskUuid);
    }

    public String getBotSourceTasksNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_TASK_STATE_NODE;
    }

    public String getBotSourceConcurrencyLimitNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_CONCURRENCY_LIMIT_NODE;
    }

    public String getBotSourceRootNode(String botSourceId) {
        return BOT_SOURCE_ROOT_NODE_TEMPLATE.replace("${source_id}", botSourceId);
    }

    public String getRootNodePath() {
        return BOT_SOURCES_ROOT_NODE;
    }

    public boolean isNodeRelatedToBotSources(String path) {
        return StringUtils.startsWith(path, getRootNodePath());
    }

    public boolean isTaskNode(String path) {
        // Substring match anywhere in the path, so the tasks-in-progress parent itself matches as
        // well as its children.
        return path.contains(BOT_SOURCE_TASK_STATE_NODE);
    }

    public boolean isConfigNode(String path) {
        return path.contains(BOT_SOURCE_CONCURRENCY_LIMIT_NODE);
    }

    public TaskZKNode parseTaskNode(String taskNodePath) {
        String botSourceId = parseBotSourceId(taskNodePath);
        String taskUuid = taskNodePath.substring(taskNodePath.lastIndexOf('/') + 1);
        return new TaskZKNode(botSourceId, taskUuid);
    }

    public String parseBotSourceId(String nodePath) {
        final String rootNode = BOT_SOURCES_ROOT_NODE + "/";
        // Finds the slash ending the id; if none follows, indexOf gives -1 and substring throws.
        // For "/control-tower/bot-source/abc/config/concurrency-limit" the result is "abc".
        int botSourceEndPosition = nodePath.indexOf('/', rootNode.length());
        return nodePath.substring(rootNode.length(), botSourceEndPosition);
    }

}
