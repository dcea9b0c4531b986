/*
 * Runs a small subclass of ZKNodeCachedListener against an in-process ZooKeeper server, with the
 * Curator client supplied by a Spring context built from ZooKeeperConfig. The test writes a node,
 * starts the mirror so its cache loads the subtree, and then checks that only a later data change
 * reaches the client listener, while getValue reads from the cache. It ends by checking that
 * close() stops the thread that delivered the events.
 */
package com.dorsadex.spa.core.execution.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorsadex.spa.core.execution.constraints.config.ZooKeeperConfig;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * start() waits for the first load without end, so a timeout turns a hang into a failure.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZKNodeCachedListenerTest {

    @Test
    void startLoadsTheSubtreeAndOnlyLaterChangesReachClientListeners() throws Exception {
        try (TestingServer server = new TestingServer();
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Puts the server's connect string ahead of the other property sources, so the
            // configuration's client connects to this server.
            context.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("test", Map.of("spring.cloud.zookeeper.connect-string", server.getConnectString())));
            context.register(ZooKeeperConfig.class);
            context.refresh();
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            ZooKeeperPathService paths = new ZooKeeperPathService();
            String artifact = paths.getConnectorArtifactGavNode("c7");
            // Written before start(), so it is part of the initial load: it must be in the cache
            // but must not arrive as an event.
            curator.create().creatingParentsIfNeeded().forPath(artifact, "v1".getBytes());

            NodeDataMirror mirror = new NodeDataMirror(paths.getConnectorRootNode("c7"), paths, curator);
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            AtomicReference<Thread> eventThread = new AtomicReference<>();
            // Records the delivering thread so the end of the test can check that close() stops
            // it.
            mirror.addClientListener(event -> {
                eventThread.set(Thread.currentThread());
                events.add(event);
            });
            try {
                mirror.start();
                // start() has returned, so the cache already holds the value written before it.
                assertArrayEquals("v1".getBytes(), mirror.getValue(artifact));

                curator.setData().forPath(artifact, "v2".getBytes());
                // The first event must be the change and not an add for the node loaded at start;
                // the poll waits up to 10 seconds.
                assertEquals("NODE_CHANGED " + artifact, events.poll(10, TimeUnit.SECONDS));
                assertArrayEquals("v2".getBytes(), mirror.getValue(artifact));
            } finally {
                mirror.close();
            }
            // close() also ends the thread that delivered the events.
            eventThread.get().join(10_000);
            assertFalse(eventThread.get().isAlive());
        }
    }

    /**
     * A caller's subclass: tells its client listeners the type and path of each change.
     */
    private static final class NodeDataMirror extends ZKNodeCachedListener<Consumer<String>, String, byte[]> {

        private NodeDataMirror(String path, ZooKeeperPathService pathService, CuratorFramework curator) {
            super(path, pathService, curator);
        }

        @Override
        public void event(Type type, ChildData oldData, ChildData data) {
            // Uses data when present and falls back to oldData, so an event that carries only the
            // old node still yields a path.
            String path = (data != null ? data : oldData).getPath();
            clientListeners.forEach(listener -> listener.accept(type + " " + path));
        }

        @Override
        public byte[] getValue(String key) {
            // Reads the local cache rather than the server; a key missing from the cache gives
            // null instead of an empty Optional.
            return zkCache.get(key).map(ChildData::getData).orElse(null);
        }
    }
}
