/*
 * The three states a BP instance run can be in, stored by name as node data.
 */
package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Status of one BP instance's run; the data of its active-instances node is the constant's name.
 */
public enum BpInstanceStatus {
    ACTIVE,
    COMPLETED,
    FAILED
}
