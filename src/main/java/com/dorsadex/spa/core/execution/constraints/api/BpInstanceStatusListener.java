package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Told about BP instance nodes under {@code /control-tower/execution/active-instances}; implemented
 * by the library's caller and added through {@link ConstrainedExecutionListenerManager}.
 */
public interface BpInstanceStatusListener {

    /**
     * A node for the BP instance was added, so the instance is active.
     */
    void onActiveBpInstance(String bpUuid);

    /**
     * The data of the BP instance node was set to the name of a status.
     */
    void onBpInstanceStatusChanged(String bpUuid, BpInstanceStatus status);
}
