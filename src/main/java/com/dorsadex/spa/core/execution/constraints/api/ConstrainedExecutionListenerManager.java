package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Interface to manage listeners of changes in state of bot sources or business processes instances.
 * In short it configures the way how changes in branch {@code /control-tower} will be simulated to listeners.
 *
 * Event {@link BotSourceEventListener#onBotSourceTaskCompletion(String, String)} originally comes from
 * deletion of {@code /control-tower/bot-source/<bot-source-id>/state/tasks-in-progress/<task-uuid>} path.
 * At the same time event {@link BotSourceEventListener#onBotSourceConfigurationChange(String)} originally
 * comes from node {@code /control-tower/bot-source/<bot-source-id>/config/concurrency-limit}.
 *
 * Event {@link BpInstanceStatusListener#onActiveBpInstance(String)} comes from
 * adding new node {@code /control-tower/execution/active-instances/<bp-uuid>}
 * (original node with BP instance status about start of execution).
 * At the same time event {@link BpInstanceStatusListener#onBpInstanceStatusChanged(String, BpInstanceStatus)}
 * comes from updates of nodes {@code /control-tower/execution/active-instances/<bp-uuid>}.
 *
 * @see ZooKeeperBotSourceService
 * @see ZooKeeperBpInstanceStatusService
 */
public interface ConstrainedExecutionListenerManager {

    /**
     * Add listener which handles events started from changes in branch {@code /control-tower/bot-source}.
     * Node {@code /control-tower/bot-source/<bot-source-id>/state/tasks-in-progress}
     * contains all task IDs which are going to be processed for particular Bot Source.
     *
     * When task-ID completed processing, corresponding event {@link BotSourceEventListener#onBotSourceTaskCompletion(String, String)} fires.
     *
     * Node {@code /control-tower/bot-source/<bot-source-id>/config/concurrency-limit}
     * contains Bot Source's parallelism limit.
     *
     * If some initial step is required when service starts, then
     * {@link BotSourceEventListener#onBotSourceConfigurationChange(String)} should be called from init method
     * of service class which adds current listener.
     */
    void addBotSourceListener(BotSourceEventListener botSourceListener);

    /**
     * Add listener which store all BP instances and handles changes in path {@code /control-tower/execution/active-instances/<bp-instance-uuid>}.
     * New node with Bp instance UUID indicate that this instance is ready for execution (or somehow start of execution) and
     * listener would receive event {@link BpInstanceStatusListener#onActiveBpInstance(String)}.
     * Changes in required node start event {@link BpInstanceStatusListener#onBpInstanceStatusChanged(String, BpInstanceStatus)} with
     * some status.
     */
    void addBpInstanceStatusListener(BpInstanceStatusListener listener);

}
