/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each of its policies.
 */
public class DelegateFlushPolicy implements FlushPolicy {

    private List<FlushPolicy> policies = new ArrayList<>();

    public List<FlushPolicy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<FlushPolicy> policies) {
        this.policies = policies;
    }

    @Override
    public void start(Cache cache) {
        policies.forEach(p -> p.start(cache));
    }

    @Override
    public void stop(Cache cache) {
        policies.forEach(p -> p.stop(cache));
    }
}
