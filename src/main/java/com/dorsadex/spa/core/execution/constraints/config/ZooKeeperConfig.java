/*
 * Wires the ZooKeeper constraint services. A started Curator client, built here unless one is
 * already defined, feeds the lock service, the bot-source service, the BP instance status service
 * and, outside the execution-worker profile, the tree-cache listener that turns node changes into
 * listener callbacks. All of them share one ZooKeeperPathService for node paths. The configuration
 * is lazy, so each bean is created when it is first needed.
 */
package com.dorsadex.spa.core.execution.constraints.config;

import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBotSourceService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperConstraintsNodesListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.impl.ZookeeperLockService;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;

@Lazy
@Configuration
public class ZooKeeperConfig {

    /**
     * Name given to the listener bean below, so the bean can be referred to by name.
     */
    public static final String BEAN_ZOOKEEPER_CONSTRAINTS_NODES_LISTENER = "zooKeeperConstraintsNodesListener";

    /**
     * Spring calls close on the client when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    @Conditional(NoRegisteredCuratorBeanCondition.class)
    public CuratorFramework curatorFramework(
            @Value("${spring.cloud.zookeeper.connect-string}") String zkConnectString,
            @Value("${spring.cloud.zookeeper.base-sleep-time-ms:50}") int baseSleepTimeMs,
            @Value("${spring.cloud.zookeeper.max-retries:10}") int maxRetries,
            @Value("${spring.cloud.zookeeper.max-sleep-ms:500}") int maxSleepMs
    ) {
        // A missing property already fails at injection because it has no default, so this check
        // only catches an empty or whitespace-only value.
        if (StringUtils.isBlank(zkConnectString)) {
            throw new IllegalStateException("Zookeeper connect string is not provided.");
        }

        CuratorFrameworkFactory.Builder zkBuilder = CuratorFrameworkFactory.builder();
        // Each retry sleeps a random multiple of base-sleep-time-ms that widens with every
        // attempt, capped at max-sleep-ms. With the defaults 50, 10 and 500, an operation is
        // retried up to ten times and no wait exceeds 500 ms.
        zkBuilder.connectString(zkConnectString)
                .retryPolicy(new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries, maxSleepMs));
        CuratorFramework curator = zkBuilder.build();
        // Started before it is returned, so every dependent bean gets a client that is ready to
        // use.
        curator.start();
        return curator;
    }

    @Bean
    public ZooKeeperPathService zkPathService() {
        return new ZooKeeperPathService();
    }

    @Bean
    public ZookeeperLockService zookeeperLockService(CuratorFramework curator) {
        return new ZookeeperLockService(curator);
    }

    /**
     * Not created under the execution-worker profile, so that profile keeps no tree cache and has
     * no ConstrainedExecutionListenerManager. Elsewhere, creating this bean blocks until the
     * cache's first load finishes.
     */
    @Bean(destroyMethod = "close", name = BEAN_ZOOKEEPER_CONSTRAINTS_NODES_LISTENER)
    @Profile("!execution-worker")
    public ZooKeeperConstraintsNodesListener zooKeeperConstraintsNodesListener(
            CuratorFramework curator,
            ZooKeeperPathService zkPathService) {
        return new ZooKeeperConstraintsNodesListener(curator, zkPathService);
    }

    @Bean
    public ZooKeeperBotSourceService zooKeeperBotSourceService(
            CuratorFramework curator,
            ZooKeeperPathService zkPathService) {
        return new ZooKeeperBotSourceService(curator, zkPathService);
    }

    @Bean
    public ZooKeeperBpInstanceStatusService zooKeeperBpInstanceStatusService(
            CuratorFramework curator,
            ZooKeeperPathService zkPathService,
            ZookeeperLockService zookeeperLockService
    ) {
        return new ZooKeeperBpInstanceStatusService(curator, zkPathService, zookeeperLockService);
    }
}
