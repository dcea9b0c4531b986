/*
 * Keeps a Curator cache of one ZooKeeper path and lets subclasses answer lookups from it, along
 * with a list of client listeners of type T. The constructor builds the cache and registers this
 * object for every cache event. Events run on a private single-thread executor. start() starts the
 * cache and blocks until the initialized() callback releases the semaphore, so callers only go on
 * once the first load is done. close() stops the cache, then the executor.
 */
package com.dorsadex.spa.core.execution.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;

public abstract class ZKNodeCachedListener<T, K, V> implements CuratorCacheListener {
    protected final ZooKeeperPathService pathService;
    protected final CuratorCache zkCache;
    private final ExecutorService listenerExecutor;
    private final Semaphore initCompletionSemaphore;
    /**
     * Copy-on-write, so a listener added from another thread never breaks an iteration already
     * under way.
     */
    protected final List<T> clientListeners = new CopyOnWriteArrayList<>();

    protected ZKNodeCachedListener(String path, ZooKeeperPathService pathService, CuratorFramework curator) {
        this.pathService = pathService;
        // Zero permits, so the acquire in start() waits until initialized() releases one.
        this.initCompletionSemaphore = new Semaphore(0);

        this.zkCache = CuratorCache.build(curator, path);
        final CuratorCacheListener cacheListener = CuratorCacheListener
                .builder()
                .forAll(this)
                .afterInitialized()
                .build();

        final ThreadFactory listenerThreadFactory = new BasicThreadFactory.Builder()
                .namingPattern(String.format("[%s] ZK-Node-Listener", path))
                .daemon(true)
                .build();
        // A single daemon thread delivers all cache events, one at a time and in order; close()
        // shuts it down.
        this.listenerExecutor = Executors.newSingleThreadExecutor(listenerThreadFactory);

        zkCache.listenable().addListener(cacheListener, listenerExecutor);
    }

    public void start() {
        zkCache.start();
        // This waits with no timeout and ignores interrupts, so start() hangs if the cache never
        // reports that it is initialized.
        initCompletionSemaphore.acquireUninterruptibly();
    }

    public void addClientListener(T listener) {
        this.clientListeners.add(listener);
    }

    @Override
    public void initialized() {
        CuratorCacheListener.super.initialized();
        initCompletionSemaphore.release();
    }

    public void close() {
        zkCache.close();
        // shutdown() lets queued events finish but does not wait for them.
        listenerExecutor.shutdown();
    }

    public abstract V getValue(K key);

    public Map<K, V> getFullCacheRepresentation() {
        // Subclasses that support a full snapshot must override this.
        throw new UnsupportedOperationException("There is no default implementation");
    }
}
