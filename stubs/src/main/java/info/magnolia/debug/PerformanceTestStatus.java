/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.debug;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sums the time spent per named activity between start and stop of the same thread.
 */
public final class PerformanceTestStatus {

    private static final PerformanceTestStatus INSTANCE = new PerformanceTestStatus();

    private final ThreadLocal<Map<String, Long>> started = ThreadLocal.withInitial(TreeMap::new);

    private final Map<String, long[]> totals = new TreeMap<>();

    public static PerformanceTestStatus getInstance() {
        return INSTANCE;
    }

    public void start(String name) {
        started.get().put(name, System.nanoTime());
    }

    public void stop(String name) {
        Long begin = started.get().remove(name);
        if (begin != null) {
            synchronized (totals) {
                long[] t = totals.computeIfAbsent(name, k -> new long[2]);
                t[0]++;
                t[1] += System.nanoTime() - begin;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Performance:");
        synchronized (totals) {
            totals.forEach((k, t) -> sb.append(' ').append(k).append('=').append(t[0]).append("x/").append(t[1] / 1000000).append("ms"));
        }
        return sb.toString();
    }
}
