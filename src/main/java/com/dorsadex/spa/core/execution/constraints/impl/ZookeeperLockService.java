/*
 * Runs a callable while holding a ZooKeeper inter-process mutex on the given path. It uses a
 * Curator InterProcessSemaphoreMutex, with a Spring RetryTemplate around the acquire, call and
 * release.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.constraints.api.LockService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class ZookeeperLockService implements LockService {

    private final CuratorFramework curator;
    private final RetryTemplate retryTemplate;

    public ZookeeperLockService(CuratorFramework curator) {
        this.curator = curator;

        this.retryTemplate = new RetryTemplate();

        FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        retryTemplate.setBackOffPolicy(backOffPolicy);

        // These are Spring Retry's defaults: up to three attempts, retrying on any exception, one
        // second apart.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy());
    }

    @Override
    public <T> T withLock(final String lockNode, final long timeout, final TimeUnit unit, final Callable<T> c) throws Exception {
        // The mutex is not reentrant, so calling withLock again for the same path from inside the
        // callable waits on this process's own lock until the timeout.
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curator, lockNode);

        // Each attempt acquires the lock, runs the callable and releases the lock. A timed-out
        // acquire and a failure inside the callable are both retried, so the callable can run up
        // to three times. After the last attempt, the final exception is rethrown.
        return retryTemplate.execute(rc -> {
            if (lock.acquire(timeout, unit)) {
                try {
                    return c.call();
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            String.format("Failed to execute operation inside lock '%s'", lockNode),
                            e
                    );
                } finally {
                    // The lock is released before any retry back-off, so other processes can take
                    // it in between attempts.
                    lock.release();
                }
            } else {
                throw new IllegalStateException(
                        String.format("Failed to retrieve lock for node '%s'", lockNode)
                );
            }
        });
    }

}
