package com.dorsadex.spa.core.execution.constraints.api;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Interface of service which provides different types of locks.
 */
public interface LockService {

    /**
     * Existence of this method allows not to improve logic with release and release again on different path (error or successful execution).
     * @param lockPath sub-path for lock
     * @param timeout wait for lock
     * @param units unit of waiting of lock (say, seconds as unit of waiting)
     * @param c function which contains logic for execution inside of the specified lock
     * @return result of function
     * @param <T> result of function see {@link Callable}
     * @throws Exception can be related with lock or other exc. in function
     */
    <T> T withLock(String lockPath, long timeout, TimeUnit units, Callable<T> c) throws Exception;

}
