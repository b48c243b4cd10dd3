// Stand-in for the host platform: the supply-chain thread pool, a real executor per task kind.
package kd.bos.ext.scmc.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SCMCThread {
    private static final Map<SCMCTaskType, SCMCThread> POOLS = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "scmc-pool");
        t.setDaemon(true);
        return t;
    });

    public static SCMCThread get(SCMCTaskType type) {
        return POOLS.computeIfAbsent(type, k -> new SCMCThread());
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Waits until the tasks given so far have run. */
    public void awaitIdle() {
        try {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
