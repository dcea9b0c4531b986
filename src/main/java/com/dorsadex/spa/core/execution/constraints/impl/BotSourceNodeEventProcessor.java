/*
 * Routes TreeCache events from the bot-source branch to registered listeners according to the
 * shape of the path. Removing a node under tasks-in-progress becomes a task-completion callback,
 * and any event on a concurrency-limit node becomes a configuration-change callback. Other
 * bot-source paths are only logged, and all remaining paths are ignored.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BotSourceNodeEventProcessor {
    private static final Logger logger = LoggerFactory.getLogger(BotSourceNodeEventProcessor.class);

    private final ZooKeeperPathService pathService;
    /**
     * CopyOnWriteArrayList lets listeners be added from other threads while the event thread
     * iterates, and each loop runs over a snapshot of the list.
     */
    private final List<BotSourceEventListener> botSourceListeners = new CopyOnWriteArrayList<>();

    public BotSourceNodeEventProcessor(ZooKeeperPathService pathService) {
        this.pathService = pathService;
    }

    public void addBotSourceListener(BotSourceEventListener listener) {
        botSourceListeners.add(listener);
    }

    public void processEvent(TreeCacheEvent event) {
        String path = event.getData().getPath();
        logger.debug("Processing bot-source ZK event for path {}", path);

        // Both tests match a substring anywhere in the path, so the task check wins for a path
        // that contains both markers.
        if (pathService.isTaskNode(path)) {
            processTaskNodeEvent(event);
        } else if (pathService.isConfigNode(path)) {
            processConfigNodeEvent(event);
        } else if (pathService.isNodeRelatedToBotSources(path)) {
            logger.debug("Received ZK event related to bot sources (path='{}', type={})", event.getData().getPath(), event.getType());
        }
    }

    private void processTaskNodeEvent(TreeCacheEvent event) {
        String path = event.getData().getPath();
        TaskZKNode taskNode = pathService.parseTaskNode(path);
        logger.debug("Bot source [{}] task node [{}] was modified ({})", taskNode.getBotSourceId(), taskNode.getTaskUuid(), event.getType());
        // Only removal counts as completion, so added or updated task nodes are just logged. For
        // example, removing /control-tower/bot-source/bs1/state/tasks-in-progress/t42 calls
        // onBotSourceTaskCompletion("bs1", "t42").
        if (event.getType() == TreeCacheEvent.Type.NODE_REMOVED) {
            for (BotSourceEventListener listener : botSourceListeners) {
                listener.onBotSourceTaskCompletion(taskNode.getBotSourceId(), taskNode.getTaskUuid());
            }
        }
    }

    private void processConfigNodeEvent(TreeCacheEvent event) {
        String path = event.getData().getPath();
        String botSourceId = pathService.parseBotSourceId(path);
        if (event.getType() == TreeCacheEvent.Type.NODE_REMOVED) {
            logger.warn("Config node for bot source [{}] was removed", botSourceId);
        } else {
            logger.info("Bot source [{}] was modified ({})", botSourceId, event.getType());
        }
        // Listeners are called for added, updated and removed nodes alike. They receive only the
        // bot source id, with no event type or node data.
        for (BotSourceEventListener listener : botSourceListeners) {
            listener.onBotSourceConfigurationChange(botSourceId);
        }
    }

}
