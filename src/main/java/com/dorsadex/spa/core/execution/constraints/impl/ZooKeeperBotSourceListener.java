/*
 * Mirrors the bot-source subtree in ZooKeeper with a Curator TreeCache and turns its changes into
 * callbacks on registered BotSourceEventListener instances. The constructor starts the cache and
 * blocks until the cache reports INITIALIZED, so nodes already present at startup are absorbed
 * silently and only later changes reach listeners. Events run on one daemon thread, are classified
 * by path through BotSourceZKPathService, and fan out as task-completion or configuration-change
 * notifications. close() stops both the cache and that thread.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for changes in ZooKeeper nodes related to bot sources (e.g., when a task is done).
 */
public class ZooKeeperBotSourceListener {

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperBotSourceListener.class);

    /**
     * Copy-on-write, so listeners can be added while the listener thread is delivering an event.
     */
    private final List<BotSourceEventListener> listeners = new CopyOnWriteArrayList<>();

    private final TreeCache treeCache;
    private final BotSourceZKPathService pathService;
    /**
     * Not final because createTreeCacheWithListener assigns it during construction, before
     * start(); close() relies on that.
     */
    private ExecutorService listenerExecutor;

    public ZooKeeperBotSourceListener(CuratorFramework curator, BotSourceZKPathService pathService) {
        this.pathService = pathService;

        // Starts with zero permits, so the acquire below waits until the inner listener releases
        // one on INITIALIZED.
        Semaphore initCompletionSemaphore = new Semaphore(0);
        treeCache = createTreeCacheWithListener(curator, initCompletionSemaphore);
        try {
            treeCache.start();
            // Waits with no timeout and ignores interrupts, so construction does not return until
            // the cache has initialized.
            initCompletionSemaphore.acquireUninterruptibly();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create cache for bot source root state node", e);
        }
    }

    public void addListener(BotSourceEventListener listener) {
        // A listener added later receives only events delivered after it joins.
        listeners.add(listener);
    }

    public void close() {
        treeCache.close();
        listenerExecutor.shutdown();
    }

    private TreeCache createTreeCacheWithListener(CuratorFramework curator, Semaphore initCompletionSemaphore) {
        TreeCache treeCacheLocal = new TreeCache(curator, pathService.getRootNodePath());
        TreeCacheListener cacheListener = new BotSourceNodeModificationListener(pathService, initCompletionSemaphore);
        ThreadFactory listenerThreadFactory = new BasicThreadFactory.Builder()
                .namingPattern("Bot-Source-Listener")
                .daemon(true)
                .build();
        // A single thread delivers every event in order, and the initialized flag is only read and
        // written on that thread. A daemon, and close() shuts it down.
        listenerExecutor = Executors.newSingleThreadExecutor(listenerThreadFactory);
        // Registering with this executor makes the cache run childEvent on the single listener
        // thread.
        treeCacheLocal.getListenable().addListener(cacheListener, listenerExecutor);
        return treeCacheLocal;
    }

    private final class BotSourceNodeModificationListener implements TreeCacheListener {

        private final BotSourceZKPathService pathService;
        private final Semaphore sem;
        private boolean initialized;

        private BotSourceNodeModificationListener(BotSourceZKPathService pathService, Semaphore sem) {
            this.pathService = pathService;
            this.sem = sem;
        }

        /**
         * Task paths are tested before config paths, so a path matching both is handled as a task
         * event; any other path under the root is only logged.
         */
        @Override
        public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
            // Connection events carry no node data.
            if (skipEventBeforeInitialization(event) || event.getData() == null) {
                return;
            }

            String path = event.getData().getPath();
            if (pathService.isTaskNode(path)) {
                processTaskNodeEvent(event);
            } else if (pathService.isConfigNode(path)) {
                processConfigNodeEvent(event);
            } else if (pathService.isNodeRelatedToBotSources(path)) {
                logger.debug("Received ZK event related to bot sources (path='{}', type={})",
                        event.getData().getPath(), event.getType());
            }
        }

        private void processTaskNodeEvent(TreeCacheEvent event) {
            String path = event.getData().getPath();
            TaskZKNode taskNode = pathService.parseTaskNode(path);
            logger.debug("Bot source [{}] task node [{}] was modified ({})",
                    taskNode.getBotSourceId(), taskNode.getTaskUuid(), event.getType());
            // Only removal counts as completion; adding or updating a task node is just logged.
            // When ".../abc/state/tasks-in-progress/u1" is removed, each listener gets ("abc",
            // "u1").
            if (event.getType() == TreeCacheEvent.Type.NODE_REMOVED) {
                for (BotSourceEventListener listener : listeners) {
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

            // Unlike task events, every event type on a config node, removal included, notifies
            // listeners.
            for (BotSourceEventListener listener : listeners) {
                listener.onBotSourceConfigurationChange(botSourceId);
            }
        }

        private boolean skipEventBeforeInitialization(TreeCacheEvent event) {
            // The INITIALIZED event itself is consumed here, and everything before it is skipped,
            // which covers the NODE_ADDED events the cache emits while loading existing nodes.
            if (event.getType() == TreeCacheEvent.Type.INITIALIZED) {
                initialized = true;
                logger.debug("Bot source listener was initialized");
                // Releases the permit the constructor is waiting on.
                sem.release();
                return true;
            }
            return !initialized;
        }

    }

}
