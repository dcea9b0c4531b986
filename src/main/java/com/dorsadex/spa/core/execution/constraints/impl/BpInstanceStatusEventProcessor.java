/*
 * Turns TreeCache events on nodes under the active-instances path into BP instance callbacks. An
 * added node reports a newly active instance. An updated node's data is read as a BpInstanceStatus
 * constant name and reported as a status change. Removals, and paths under the locks node, produce
 * no callback.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpInstanceStatusEventProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BpInstanceStatusEventProcessor.class);
    private final ZooKeeperPathService pathService;

    private final List<BpInstanceStatusListener> bpInstanceStatusListeners = new CopyOnWriteArrayList<>();

    public BpInstanceStatusEventProcessor(ZooKeeperPathService pathService) {
        this.pathService = pathService;
    }

    public void processEvent(TreeCacheEvent event) {
        String path = event.getData().getPath();

        if (pathService.isBpInstanceExecutionNode(path)) {
            // The UUID is whatever follows the active-instances prefix in the path.
            String bpUuid = pathService.getBpInstanceUuid(path);
            if (event.getType() == TreeCacheEvent.Type.NODE_UPDATED) {
                logger.debug("Node was updated for BP instance [{}]", bpUuid);
                for (BpInstanceStatusListener listener : bpInstanceStatusListeners) {
                    // The data is parsed once per listener, so with no listeners it is never read.
                    // Text that is not a BpInstanceStatus constant name makes valueOf throw
                    // IllegalArgumentException, which stops delivery to the remaining listeners.
                    BpInstanceStatus bpInstanceStatus = BpInstanceStatus.valueOf(new String(event.getData().getData()));
                    listener.onBpInstanceStatusChanged(bpUuid, bpInstanceStatus);
                }
            }
            if (event.getType() == TreeCacheEvent.Type.NODE_ADDED) {
                logger.debug("Node was added for BP instance [{}]", bpUuid);
                for (BpInstanceStatusListener listener : bpInstanceStatusListeners) {
                    listener.onActiveBpInstance(bpUuid);
                }
            }
        }
    }


    public void addBpInstanceExecutionListener(BpInstanceStatusListener listener) {
        bpInstanceStatusListeners.add(listener);
    }


}
