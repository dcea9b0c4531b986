/*
 * Immutable holder of a bot-source id and a task uuid; the path services' parseTaskNode returns
 * one, split out of a task node path.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

/**
 * A task node {@code /control-tower/bot-source/<bot-source-id>/state/tasks-in-progress/<task-uuid>}
 * parsed into its bot source and task.
 */
public class TaskZKNode {

    private final String botSourceId;
    private final String taskUuid;

    public TaskZKNode(String botSourceId, String taskUuid) {
        this.botSourceId = botSourceId;
        this.taskUuid = taskUuid;
    }

    public String getBotSourceId() {
        return botSourceId;
    }

    public String getTaskUuid() {
        return taskUuid;
    }
}
