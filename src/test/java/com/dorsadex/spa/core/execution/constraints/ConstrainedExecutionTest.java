/*
 * Integration tests that boot ZooKeeperConfig in a Spring context pointed at one TestingServer
 * shared by the whole class. They drive the control-tower nodes with the context's own Curator
 * client and watch what the listener manager reports. Events, registered as both kinds of
 * listener, turns every callback into a line of text in a queue, so each test can write a node and
 * then wait for exactly the line it expects, in order. Other tests pin down the bean wiring: the
 * retry policy, a blank connect string, reuse of a caller's Curator bean, the execution-worker
 * profile, and the no-Curator-bean condition. The last tests check that LockService.withLock runs
 * work under the lock, fails while the lock is held elsewhere, and retries failing work.
 */
package com.dorsadex.spa.core.execution.constraints;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;
import com.dorsadex.spa.core.execution.constraints.api.ConstrainedExecutionListenerManager;
import com.dorsadex.spa.core.execution.constraints.api.LockService;
import com.dorsadex.spa.core.execution.constraints.config.ZooKeeperConfig;
import com.dorsadex.spa.core.execution.constraints.impl.BotSourceZKPathService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBotSourceListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBotSourceService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperConstraintsNodesListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperPathService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

/**
 * The constraints configuration, its listeners and lock service against a real ZooKeeper server.
 * The listeners wait for their cache without end, so a timeout turns a hang into a failure.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConstrainedExecutionTest {

    /**
     * Nodes written by one test stay on the server for the next, which is why each test uses its
     * own ids and why nodes present when a listener starts must not be reported.
     */
    private static TestingServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.close();
    }

    @Test
    void configurationBuildsStartedClientAndListenerManager() {
        // Declared outside the try so the client can still be checked after the context has
        // closed.
        CuratorFramework curator;
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            curator = context.getBean(CuratorFramework.class);
            assertEquals(CuratorFrameworkState.STARTED, curator.getState());
            assertEquals(server.getConnectString(), curator.getZookeeperClient().getCurrentConnectionString());
            ExponentialBackoffRetry retry = (ExponentialBackoffRetry) curator.getZookeeperClient().getRetryPolicy();
            // The configuration's retry policy must use a 50 ms base sleep and 10 retries; both
            // values are compared as one list.
            assertEquals(List.of(50, 10), List.of(retry.getBaseSleepTimeMs(), retry.getN()));
            assertInstanceOf(ZooKeeperConstraintsNodesListener.class, context.getBean(ConstrainedExecutionListenerManager.class));
            assertNotNull(context.getBean(ZooKeeperBotSourceService.class));
            assertNotNull(context.getBean(ZooKeeperBpInstanceStatusService.class));
        }
        // Closing the context must also stop the client that the configuration started.
        assertEquals(CuratorFrameworkState.STOPPED, curator.getState());
    }

    @Test
    void configurationFailsOnBlankConnectString() {
        // refresh inside context() must succeed here, so the client is only created when getBean
        // asks for it, and that creation fails with an IllegalStateException as the root cause.
        try (AnnotationConfigApplicationContext context = context(" ")) {
            BeanCreationException e = assertThrows(BeanCreationException.class, () -> context.getBean(CuratorFramework.class));
            assertInstanceOf(IllegalStateException.class, e.getMostSpecificCause());
        }
    }

    @Test
    void definedCuratorBeanIsUsedAndWorkerProfileGetsNoListener() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The execution-worker profile must leave the constraints nodes listener bean out of
            // the context.
            context.getEnvironment().setActiveProfiles("execution-worker");
            // OwnCuratorConfig defines its own client, and the configuration must use it instead
            // of building one.
            context.register(OwnCuratorConfig.class, ZooKeeperConfig.class);
            context.refresh();
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            // RetryOneTime only comes from OwnCuratorConfig, so seeing it proves the caller's bean
            // was kept.
            assertInstanceOf(RetryOneTime.class, curator.getZookeeperClient().getRetryPolicy());
            assertFalse(context.containsBean(ZooKeeperConfig.BEAN_ZOOKEEPER_CONSTRAINTS_NODES_LISTENER));
        }
    }

    @Test
    void otherVersionConditionMatchesOnlyWithoutCuratorBean() {
        // With no bean named curatorFramework the condition matches and the fallback bean exists.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FallbackCuratorConfig.class)) {
            assertTrue(context.containsBean("fallbackCurator"));
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Even a plain String registered under the name curatorFramework is enough to make the
            // condition not match.
            context.registerBean("curatorFramework", String.class, () -> "defined");
            context.register(FallbackCuratorConfig.class);
            context.refresh();
            assertFalse(context.containsBean("fallbackCurator"));
        }
    }

    @Test
    void botSourceTaskRemovalAndLimitChangesReachListeners() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            ZooKeeperPathService paths = context.getBean(ZooKeeperPathService.class);
            // Created before the listener starts, so the cache holds it before it is removed.
            String task = paths.getTaskStateNode("bs2", "t2");
            curator.create().creatingParentsIfNeeded().forPath(task);
            // Listening starts only now, so t2 is part of the initial load and is not reported.
            Events events = listen(context);

            // A new task is no completion; its node is loaded before the deeper limit node.
            curator.create().forPath(paths.getTaskStateNode("bs2", "t3"));
            String limit = paths.getBotSourceConcurrencyLimitNode("bs2");
            curator.create().creatingParentsIfNeeded().forPath(limit, "2".getBytes());
            // The first event is the limit's configuration change; the t3 create before it
            // produced none.
            assertEquals("config bs2", events.next());
            curator.delete().forPath(task);
            // Removing a task that was loaded at start is reported as done, with both ids parsed
            // from its path.
            assertEquals("done bs2 t2", events.next());
            curator.setData().forPath(limit, "3".getBytes());
            // A data change on the limit node is reported as a configuration change as well.
            assertEquals("config bs2", events.next());
        }
    }

    @Test
    void nodesThatExistBeforeTheListenerStartsAreNotReported() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            ZooKeeperPathService paths = context.getBean(ZooKeeperPathService.class);
            curator.create().creatingParentsIfNeeded().forPath(paths.getBotSourceConcurrencyLimitNode("bs0"), "1".getBytes());
            curator.create().creatingParentsIfNeeded().forPath(paths.getBpInstanceExecutionNode("bp0"), "ACTIVE".getBytes());
            // Both nodes were written before this point, so the first event must be the one for
            // bp1, created afterwards.
            Events events = listen(context);

            curator.create().forPath(paths.getBpInstanceExecutionNode("bp1"), "ACTIVE".getBytes());
            assertEquals("active bp1", events.next());
        }
    }

    @Test
    void bpInstanceActivationAndStatusReachListeners() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            String instance = context.getBean(ZooKeeperPathService.class).getBpInstanceExecutionNode("bp3");
            Events events = listen(context);

            curator.create().creatingParentsIfNeeded().forPath(instance, "ACTIVE".getBytes());
            // A new instance node is reported as active only; no status event for its ACTIVE data
            // comes before the next one.
            assertEquals("active bp3", events.next());
            curator.setData().forPath(instance, "COMPLETED".getBytes());
            // A data change is reported with the status parsed from the node's text.
            assertEquals("status bp3 COMPLETED", events.next());
        }
    }

    @Test
    void lockNodesUnderActiveInstancesAreNoInstances() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            ZooKeeperPathService paths = context.getBean(ZooKeeperPathService.class);
            Events events = listen(context);

            // Taking and releasing a BP instance lock writes nodes that the active-instances
            // listener must ignore.
            context.getBean(LockService.class).withLock(paths.getBpInstanceLockNode("b1"), 5, SECONDS, () -> "done");
            String instance = paths.getBpInstanceExecutionNode("locksmith");
            curator.create().creatingParentsIfNeeded().forPath(instance, "ACTIVE".getBytes());
            // The instance id starts with "locks" yet must still be reported as an instance.
            assertEquals("active locksmith", events.next());
            curator.setData().forPath(instance, "FAILED".getBytes());
            // Any event for the lock nodes, created first, would have come before this one.
            assertEquals("status locksmith FAILED", events.next());
        }
    }

    @Test
    void standaloneBotSourceListenerReportsTaskRemoval() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            CuratorFramework curator = context.getBean(CuratorFramework.class);
            BotSourceZKPathService paths = new BotSourceZKPathService();
            String task = paths.getTaskStateNode("bs4", "t4");
            curator.create().creatingParentsIfNeeded().forPath(task);
            // Built directly instead of taken from the context, with its own path service, so the
            // test must close it itself.
            ZooKeeperBotSourceListener listener = new ZooKeeperBotSourceListener(curator, paths);
            try {
                Events events = new Events();
                listener.addListener(events);
                // The delete follows at once, so the test relies on t4 already being in the
                // listener's cache by then.
                curator.delete().forPath(task);
                assertEquals("done bs4 t4", events.next());
            } finally {
                listener.close();
            }
        }
    }

    @Test
    void withLockRunsWorkWhileHoldingTheLock() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            // A second mutex on the same node tries for 100 ms from inside the work; it can only
            // fail while withLock holds the node.
            String node = context.getBean(ZooKeeperPathService.class).getBotSourceTaskLockNode("t5");
            InterProcessSemaphoreMutex other = new InterProcessSemaphoreMutex(context.getBean(CuratorFramework.class), node);

            String result = context.getBean(LockService.class).withLock(node, 5, SECONDS,
                    () -> other.acquire(100, MILLISECONDS) ? "not locked" : "locked");
            assertEquals("locked", result);
        }
    }

    @Test
    void lockHeldElsewhereAndFailingWorkEndInExceptions() throws Exception {
        try (AnnotationConfigApplicationContext context = context(server.getConnectString())) {
            LockService lockService = context.getBean(LockService.class);
            String node = context.getBean(ZooKeeperPathService.class).getBotSourceTaskLockNode("t6");
            InterProcessSemaphoreMutex holder = new InterProcessSemaphoreMutex(context.getBean(CuratorFramework.class), node);
            // The node is held by a separate mutex during the assertion, so withLock cannot get it
            // within 50 ms and throws IllegalStateException.
            holder.acquire();
            try {
                assertThrows(IllegalStateException.class, () -> lockService.withLock(node, 50, MILLISECONDS, () -> "never"));
            } finally {
                // Released in finally so the second half of the test can take the lock.
                holder.release();
            }

            AtomicInteger runs = new AtomicInteger();
            // The work throws a checked IOException every time; withLock ends with an
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> lockService.withLock(node, 1, SECONDS, () -> {
                runs.incrementAndGet();
                throw new IOException("work failed");
            }));
            // The failing work ran three times in all before withLock gave up.
            assertEquals(3, runs.get());
        }
    }

    /**
     * Builds a refreshed context whose client points at the given connect string; the caller
     * closes it.
     */
    private static AnnotationConfigApplicationContext context(String connectString) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Placed first so it wins over any system property of the same name.
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("test", Map.of("spring.cloud.zookeeper.connect-string", connectString)));
        context.register(ZooKeeperConfig.class);
        context.refresh();
        return context;
    }

    /**
     * Registers one Events object as both listener kinds, so both streams land in one queue in
     * arrival order.
     */
    private static Events listen(ApplicationContext context) {
        Events events = new Events();
        ConstrainedExecutionListenerManager manager = context.getBean(ConstrainedExecutionListenerManager.class);
        manager.addBotSourceListener(events);
        manager.addBpInstanceStatusListener(events);
        return events;
    }

    @Configuration
    static class OwnCuratorConfig {

        /**
         * close is the destroy method, so the context stops this client when the context closes.
         */
        @Bean(destroyMethod = "close")
        CuratorFramework curatorFramework() {
            // RetryOneTime(100) sets this client apart from the configuration's exponential
            // backoff client.
            CuratorFramework curator = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
            curator.start();
            return curator;
        }
    }

    @Configuration
    static class FallbackCuratorConfig {

        /**
         * The condition under test is put on a plain bean, so its effect shows only in whether
         * that bean exists.
         */
        @Bean
        @Conditional(com.dorsadex.spa.core.execution.config.NoRegisteredCuratorBeanCondition.class)
        String fallbackCurator() {
            return "fallback";
        }
    }

    /**
     * Queues each event it is told of as one line of text.
     */
    private static final class Events implements BotSourceEventListener, BpInstanceStatusListener {

        /**
         * Unbounded, so add never blocks the thread that delivers the callbacks.
         */
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onBotSourceTaskCompletion(String botSourceId, String taskUuid) {
            queue.add("done " + botSourceId + " " + taskUuid);
        }

        @Override
        public void onBotSourceConfigurationChange(String botSourceId) {
            queue.add("config " + botSourceId);
        }

        @Override
        public void onActiveBpInstance(String bpUuid) {
            queue.add("active " + bpUuid);
        }

        @Override
        public void onBpInstanceStatusChanged(String bpUuid, BpInstanceStatus status) {
            queue.add("status " + bpUuid + " " + status);
        }

        String next() throws InterruptedException {
            // Waits up to 10 seconds and fails the test with a message instead of returning null.
            String event = queue.poll(10, SECONDS);
            assertNotNull(event, "no event within 10 seconds");
            return event;
        }
    }
}
