// Stand-in for the host's async executor: one daemon pool per (module, name), same-feed requests in order.
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecutionService {

    private static final Logger LOGGER = Logger.getLogger(ExecutionService.class.getName());
    private static final Map<ThreadPoolExecutorModel, Pool> POOLS = new ConcurrentHashMap<>();
    private static final Map<ThreadPoolExecutorModel, AtomicBoolean> MONOTONOUS_RUNS = new ConcurrentHashMap<>();
    // A monotonous (housekeeping) request runs at a steady pace: at most one start a minute a pool.
    private static final long MONOTONOUS_INTERVAL_MS = 60_000L;
    private static final Map<ThreadPoolExecutorModel, Long> MONOTONOUS_STARTS = new ConcurrentHashMap<>();
    private static final ThreadLocal<ThreadPoolExecutorModel> CURRENT_POOL = new ThreadLocal<>();

    private ExecutionService() {
    }

    public static void executeAsynchronously(AsyncExecReq<?> aer) {
        if (aer.monotonous && !aer.active.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture<Object> future = new CompletableFuture<>();
        aer.future = future;
        String customerId = null;
        String skipFilter = null;
        boolean setOrg = Boolean.TRUE.equals(aer.isSetOrg());
        if (setOrg) {
            customerId = CustomerInfoThreadLocal.getCustomerId();
            skipFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        }
        Runnable run = run(aer, future, setOrg, customerId, skipFilter);
        // A caller already on this pool that waits for the result would wait on itself: run it here.
        if (aer.waitForResult && aer.tpe.equals(CURRENT_POOL.get())) {
            run.run();
            return;
        }
        POOLS.computeIfAbsent(aer.tpe, Pool::new).submit(aer.partitionFeed, run);
    }

    // Starts the factory's request on the pool unless a run started this way is still queued or running
    // there, or one started less than a minute ago.
    public static void executeMonotonousAsynchronously(Function<ThreadPoolExecutorModel, ? extends AsyncExecReq<?>> aerSupplier, ThreadPoolExecutorModel tpe) {
        AtomicBoolean busy = MONOTONOUS_RUNS.computeIfAbsent(tpe, k -> new AtomicBoolean());
        long now = System.currentTimeMillis();
        if (now - MONOTONOUS_STARTS.getOrDefault(tpe, 0L) < MONOTONOUS_INTERVAL_MS || !busy.compareAndSet(false, true)) {
            return;
        }
        MONOTONOUS_STARTS.put(tpe, now);
        try {
            AsyncExecReq<?> aer = aerSupplier.apply(tpe);
            aer.afterRun = () -> busy.set(false);
            executeAsynchronously(aer);
        } catch (RuntimeException | Error e) {
            busy.set(false);
            throw e;
        }
    }

    private static Runnable run(AsyncExecReq<?> aer, CompletableFuture<Object> future, boolean setOrg, String customerId, String skipFilter) {
        return () -> {
            String prevCustomerId = CustomerInfoThreadLocal.getCustomerId();
            String prevSkipFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            if (setOrg) {
                CustomerInfoThreadLocal.setCustomerId(customerId);
                CustomerInfoThreadLocal.setSkipCustomerFilter(skipFilter);
            }
            try {
                future.complete(aer.processData());
            } catch (Throwable t) {
                future.completeExceptionally(t);
                if (!aer.waitForResult) {
                    LOGGER.log(Level.SEVERE, "async request on " + aer.tpe + " failed", t);
                }
            } finally {
                if (setOrg) {
                    CustomerInfoThreadLocal.setCustomerId(prevCustomerId);
                    CustomerInfoThreadLocal.setSkipCustomerFilter(prevSkipFilter);
                }
                aer.active.set(false);
                Runnable afterRun = aer.afterRun;
                if (afterRun != null) {
                    afterRun.run();
                }
            }
        };
    }

    private static final class Pool {

        private final ExecutorService executor;
        // Feeds with a run in progress, each with the requests waiting behind it.
        private final Map<Long, Deque<Runnable>> busyFeeds = new HashMap<>();

        private Pool(ThreadPoolExecutorModel tpe) {
            AtomicInteger count = new AtomicInteger();
            this.executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(() -> {
                    CURRENT_POOL.set(tpe);
                    r.run();
                }, tpe + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }

        private synchronized void submit(Long feed, Runnable run) {
            if (feed == null) {
                executor.execute(run);
                return;
            }
            Deque<Runnable> waiting = busyFeeds.get(feed);
            if (waiting != null) {
                waiting.add(run);
                return;
            }
            busyFeeds.put(feed, new ArrayDeque<>());
            executor.execute(() -> drain(feed, run));
        }

        private void drain(Long feed, Runnable first) {
            Runnable next = first;
            while (next != null) {
                next.run();
                synchronized (this) {
                    next = busyFeeds.get(feed).poll();
                    if (next == null) {
                        busyFeeds.remove(feed);
                    }
                }
            }
        }
    }
}
