/*
 * Bundles the Curator client and the path service that the configuration passes in, both final and
 * set once; the context exposes the service as a bean, which ConstrainedExecutionTest checks is
 * present.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import org.apache.curator.framework.CuratorFramework;

/**
 * Service for the bot-source nodes under {@code /control-tower/bot-source}, built by the
 * configuration with the shared client and path service.
 */
public class ZooKeeperBotSourceService {

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;

    public ZooKeeperBotSourceService(CuratorFramework curator, ZooKeeperPathService pathService) {
        this.curator = curator;
        this.pathService = pathService;
    }
}
