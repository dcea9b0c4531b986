/*
 * A runnable walk-through of the library: it starts an in-process ZooKeeper server, points the
 * Spring configuration at it through a system property, and takes the Curator client, path
 * service, listener manager and lock service from the context. It creates a task node before
 * listening, then registers two anonymous listeners that push text into one queue. Next it makes
 * each control-tower write and prints the event that write causes before making the next one.
 * Finally it runs one piece of work under a BP instance lock and prints what the work returned.
 */
package com.dorsadex.spa.core.execution.example;

import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;
import com.dorsadex.spa.core.execution.constraints.api.ConstrainedExecutionListenerManager;
import com.dorsadex.spa.core.execution.constraints.api.LockService;
import com.dorsadex.spa.core.execution.constraints.config.ZooKeeperConfig;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperPathService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Uses the library as a Spring application would, against a real ZooKeeper server started in
 * process: it listens to the control-tower nodes, writes them as the control tower would, and runs
 * one piece of work under a lock.
 */
public final class ConstrainedExecutionExample {

    private ConstrainedExecutionExample() {
    }

    public static void main(String[] args) throws Exception {
        try (TestingServer server = new TestingServer()) {
            // Set before the context is built so the configuration reads it during refresh; it
            // stays set for the rest of the JVM.
            System.setProperty("spring.cloud.zookeeper.connect-string", server.getConnectString());
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ZooKeeperConfig.class)) {
                CuratorFramework curator = context.getBean(CuratorFramework.class);
                ZooKeeperPathService paths = context.getBean(ZooKeeperPathService.class);
                // A task already in progress when the application starts: the listener loads it
                // without reporting it, and reports its removal.
                String taskNode = paths.getTaskStateNode("bot-1", "task-1");
                curator.create().creatingParentsIfNeeded().forPath(taskNode);

                // One queue for both listeners keeps the events in the order they arrived.
                BlockingQueue<String> events = new LinkedBlockingQueue<>();
                ConstrainedExecutionListenerManager listenerManager = context.getBean(ConstrainedExecutionListenerManager.class);
                listenerManager.addBotSourceListener(new BotSourceEventListener() {
                    @Override
                    public void onBotSourceTaskCompletion(String botSourceId, String taskUuid) {
                        events.add("task completed: bot source " + botSourceId + ", task " + taskUuid);
                    }

                    @Override
                    public void onBotSourceConfigurationChange(String botSourceId) {
                        events.add("configuration changed: bot source " + botSourceId);
                    }
                });
                listenerManager.addBpInstanceStatusListener(new BpInstanceStatusListener() {
                    @Override
                    public void onActiveBpInstance(String bpUuid) {
                        events.add("active BP instance: " + bpUuid);
                    }

                    @Override
                    public void onBpInstanceStatusChanged(String bpUuid, BpInstanceStatus status) {
                        events.add("BP instance " + bpUuid + " status: " + status);
                    }
                });

                // The control tower's writes. Each waits for the event of the one before, so the
                // listener has loaded a node before it changes again.
                String limitNode = paths.getBotSourceConcurrencyLimitNode("bot-1");
                curator.create().creatingParentsIfNeeded().forPath(limitNode, bytes("2"));
                // Expected here: a configuration change for bot-1.
                printNextEvent(events);
                curator.delete().forPath(taskNode);
                // Expected here: completion of task-1 on bot-1, because the task was loaded when
                // listening began.
                printNextEvent(events);
                curator.setData().forPath(limitNode, bytes("3"));
                printNextEvent(events);

                String instanceNode = paths.getBpInstanceExecutionNode("bp-1");
                // The node data is the constant's name, the text form the listener reads the
                // status from.
                curator.create().creatingParentsIfNeeded().forPath(instanceNode, bytes(BpInstanceStatus.ACTIVE.name()));
                printNextEvent(events);
                curator.setData().forPath(instanceNode, bytes(BpInstanceStatus.COMPLETED.name()));
                // A data change to COMPLETED is reported as a status change, not as a new
                // activation.
                printNextEvent(events);

                LockService lockService = context.getBean(LockService.class);
                // Runs the supplier while holding the lock node and returns its value; if the lock
                // cannot be taken within 5 seconds it throws instead.
                String result = lockService.withLock(paths.getBpInstanceLockNode("bp-1"), 5, TimeUnit.SECONDS,
                        () -> "work done for bp-1");
                System.out.println("locked work returned: " + result);
            }
        }
    }

    private static void printNextEvent(BlockingQueue<String> events) throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        // poll returns null on timeout; throwing stops a missing event from going unnoticed.
        if (event == null) {
            throw new IllegalStateException("Timed out waiting for a ZooKeeper event");
        }
        System.out.println(event);
    }

    private static byte[] bytes(String value) {
        // UTF-8 bytes so the node data is the plain text of the value.
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
