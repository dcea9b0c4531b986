/*
 * Holds three final collaborators set once at construction: a Curator client, the path service
 * that builds and classifies active-instance paths, and the LockService whose withLock runs a
 * piece of work while holding a ZooKeeper lock node.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.LockService;

import org.apache.curator.framework.CuratorFramework;

/**
 * Service for the BP instance nodes under {@code /control-tower/execution/active-instances}, built
 * by the configuration with the shared client, path service and lock service.
 */
public class ZooKeeperBpInstanceStatusService {

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;
    private final LockService lockService;

    public ZooKeeperBpInstanceStatusService(CuratorFramework curator, ZooKeeperPathService pathService,
                                            LockService lockService) {
        this.curator = curator;
        this.pathService = pathService;
        this.lockService = lockService;
    }
}
