package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Told about changes of bot-source nodes under {@code /control-tower/bot-source}; implemented by
 * the library's caller and added through {@link ConstrainedExecutionListenerManager}.
 */
public interface BotSourceEventListener {

    /**
     * A task node of the bot source was removed, so the task is done.
     */
    void onBotSourceTaskCompletion(String botSourceId, String taskUuid);

    /**
     * The concurrency-limit node of the bot source was added, changed or removed.
     */
    void onBotSourceConfigurationChange(String botSourceId);
}
