/*
 * Spring configuration that wires the ZooKeeper client and the services and cache listeners built
 * on it. All of these share one CuratorFramework and one ZooKeeperPathService. The client is built
 * from spring.cloud.zookeeper properties and started before it is returned. If another
 * curatorFramework definition already exists, the condition skips this one and that client is
 * injected instead. The listener beans are closed on shutdown.
 */
package com.dorsadex.spa.core.execution.config;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorsConfigZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ZookeeperExternalConnectorConfigService;
import com.dorsadex.spa.core.execution.constraints.impl.BotSourceZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.BpInstanceStatusZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBotSourceService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBpInstanceStatusService;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Lazy
@Configuration
public class ZooKeeperConfig {

    /**
     * Spring calls close() on shutdown, which disconnects the client.
     */
    @Bean(destroyMethod = "close")
    @Conditional(NoRegisteredCuratorBeanCondition.class)
    public CuratorFramework curatorFramework(
            @Value("${spring.cloud.zookeeper.connect-string}") final String zkConnectString,
            @Value("${spring.cloud.zookeeper.base-sleep-time-ms:50}") final int baseSleepTimeMs,
            @Value("${spring.cloud.zookeeper.max-retries:10}") final int maxRetries,
            @Value("${spring.cloud.zookeeper.max-sleep-ms:500}") final int maxSleepMs,
            @Value("${spring.cloud.zookeeper.max-close-wait-ms:1000}") final int maxCloseWaitMs,
            @Value("${spring.cloud.zookeeper.connect.timeout_ms:15000}") final int connectionTimeoutMs,
            @Value("${spring.cloud.zookeeper.session.timeout_ms:40000}") final int sessionTimeOutMs,
            @Value("${spring.cloud.zookeeper.wait-for-shutdown-ms:500}") final int waitForShutdownMs) {

        if (StringUtils.isBlank(zkConnectString)) {
            // Fails bean creation at once instead of building a client that can never connect.
            throw new IllegalStateException("Zookeeper connect string is not provided.");
        }
        CuratorFrameworkFactory.Builder zkBuilder = CuratorFrameworkFactory.builder();
        zkBuilder.connectString(zkConnectString)
                .connectionTimeoutMs(connectionTimeoutMs)
                .sessionTimeoutMs(sessionTimeOutMs)
                .maxCloseWaitMs(maxCloseWaitMs)
                .waitForShutdownTimeoutMs(waitForShutdownMs)
                .retryPolicy(new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries, maxSleepMs));

        final CuratorFramework curator = zkBuilder.build();
        // Started here so that services and listeners receive a client that is already connecting.
        curator.start();
        return curator;
    }

    @Bean
    public ZooKeeperPathService zkPathService() {
        return new ZooKeeperPathService();
    }

    @Bean
    public ZooKeeperBotSourceService zooKeeperBotSourceService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        // Each service here gets the same client and path service instances.
        return new ZooKeeperBotSourceService(curator, zkPathService);
    }

    @Bean
    public ZooKeeperBpInstanceStatusService zooKeeperBpInstanceStatusService(CuratorFramework curator,
                                                                             ZooKeeperPathService zkPathService) {
        return new ZooKeeperBpInstanceStatusService(curator, zkPathService);
    }

    @Bean
    public ZookeeperExternalConnectorConfigService zookeeperExternalConnectorConfigService(CuratorFramework curator,
                                                                                           ZooKeeperPathService zkPathService) {
        return new ZookeeperExternalConnectorConfigService(curator, zkPathService);
    }

    @Bean(destroyMethod = "close")
    public BotSourceZKNodeCachedListener botSourceNodeEventProcessor(CuratorFramework curator,
                                                                     ZooKeeperPathService zkPathService) {
        // Nothing here calls start(), so the cache stays empty until start() is called; close()
        // stops the cache and its event thread.
        return new BotSourceZKNodeCachedListener(zkPathService, curator);
    }

    @Bean(destroyMethod = "close")
    public BpInstanceStatusZKNodeCachedListener bpInstanceStatusEventProcessor(CuratorFramework curator,
                                                                               ZooKeeperPathService zkPathService) {
        return new BpInstanceStatusZKNodeCachedListener(zkPathService, curator);
    }

    @Bean(destroyMethod = "close")
    public ExternalConnectorsConfigZKNodeCachedListener externalConnectorsConfigZKNodeCachedListener(
            CuratorFramework curator, ZooKeeperPathService zkPathService) {
        // Like the other listeners, returned unstarted and closed through close() when the context
        // shuts down.
        return new ExternalConnectorsConfigZKNodeCachedListener(zkPathService, curator);
    }

}
