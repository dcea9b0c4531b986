/*
 * Keeps one Curator TreeCache over the whole /control-tower tree and passes each node event, on a
 * single listener thread, to both the bot-source processor and the BP instance processor; each
 * processor picks out its own paths. Listener registration goes straight to those processors, so a
 * newly added listener receives callbacks starting with the next event. The constructor starts the
 * cache and blocks until its first load completes. close stops the cache and then the event
 * thread.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;
import com.dorsadex.spa.core.execution.constraints.api.ConstrainedExecutionListenerManager;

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

public class ZooKeeperConstraintsNodesListener implements ConstrainedExecutionListenerManager {

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperConstraintsNodesListener.class);

    private final TreeCache treeCache;
    private final BotSourceNodeEventProcessor botSourceEventProcessor;
    private final BpInstanceStatusEventProcessor bpInstanceStatusEventProcessor;
    private final ZooKeeperPathService pathService;
    /**
     * Not final because it is assigned inside createTreeCacheWithListener during construction, and
     * close depends on that assignment having happened.
     */
    private ExecutorService listenerExecutor;

    public ZooKeeperConstraintsNodesListener(CuratorFramework curator, ZooKeeperPathService pathService) {
        this.pathService = pathService;
        this.botSourceEventProcessor = new BotSourceNodeEventProcessor(pathService);
        this.bpInstanceStatusEventProcessor = new BpInstanceStatusEventProcessor(pathService);

        // Starts with zero permits, so the acquire below waits until the listener thread releases
        // one on the INITIALIZED event.
        Semaphore initCompletionSemaphore = new Semaphore(0);
        this.treeCache = createTreeCacheWithListener(curator, initCompletionSemaphore);
        try {
            this.treeCache.start();
            // The wait is uninterruptible, so an interrupt does not end it. If the cache never
            // reports INITIALIZED, neither the constructor nor the Spring bean creation waiting on
            // it returns.
            initCompletionSemaphore.acquireUninterruptibly();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create cache for bot source root state node", e);
        }
    }

    @Override
    public void addBotSourceListener(BotSourceEventListener botSourceListener) {
        logger.info("Registered bot source listener of class {}", botSourceListener.getClass().getName());
        this.botSourceEventProcessor.addBotSourceListener(botSourceListener);
    }

    @Override
    public void addBpInstanceStatusListener(BpInstanceStatusListener listener) {
        logger.info("Registered BP instance listener {}", listener);
        this.bpInstanceStatusEventProcessor.addBpInstanceExecutionListener(listener);
    }


    public void close() {
        this.treeCache.close();
        // The cache is closed first so that it stops producing events; shutdown then lets already
        // queued events finish but accepts no new ones.
        this.listenerExecutor.shutdown();
    }


    private TreeCache createTreeCacheWithListener(CuratorFramework curator, Semaphore initCompletionSemaphore) {
        // Rooted at /control-tower, so one cache covers both the bot-source branch and the
        // execution branch.
        TreeCache treeCacheLocal = new TreeCache(curator, pathService.getConstraintsRootNode());
        TreeCacheListener cacheListener = new ConstrainedExecutionNodeModificationListener(initCompletionSemaphore);
        ThreadFactory listenerThreadFactory = new BasicThreadFactory.Builder().namingPattern("ZK-Constraints-Listener").daemon(true).build();
        // One thread delivers all events in order, so callbacks never run concurrently and the
        // initialized flag needs no synchronization. It is a daemon, as ZooKeeper's own threads
        // are, and close() shuts it down.
        listenerExecutor = Executors.newSingleThreadExecutor(listenerThreadFactory);
        treeCacheLocal.getListenable().addListener(cacheListener, listenerExecutor);
        return treeCacheLocal;
    }

    private final class ConstrainedExecutionNodeModificationListener implements TreeCacheListener {

        private final Semaphore sem;
        /**
         * Written and read only on the executor's single thread.
         */
        private boolean initialized;

        private ConstrainedExecutionNodeModificationListener(Semaphore sem) {
            this.sem = sem;
        }

        @Override
        public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
            // Events from the first load are dropped, so nodes that already exist at startup
            // produce no onActiveBpInstance or task events. Connection events carry no node data.
            if (skipEventBeforeInitialization(event) || event.getData() == null) {
                return;
            }

            // Every event goes to both processors, and each one ignores paths it does not
            // recognise.
            botSourceEventProcessor.processEvent(event);
            bpInstanceStatusEventProcessor.processEvent(event);
        }

        /**
         * Skip all events until cache is initialized
         */
        private boolean skipEventBeforeInitialization(TreeCacheEvent event) {

            if (event.getType() == TreeCacheEvent.Type.INITIALIZED) {
                initialized = true;
                logger.debug("Bot source listener was initialized");
                // The flag is set before the permit is released, so once the constructor returns,
                // every later event is passed on to the processors.
                sem.release();
                return true;
            }
            return !initialized;
        }
    }

}
