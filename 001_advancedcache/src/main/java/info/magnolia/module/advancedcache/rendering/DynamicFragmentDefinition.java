package info.magnolia.module.advancedcache.rendering;

import info.magnolia.rendering.template.FragmentDefinition;

/**
 * Fragment definition of a template rendered as a dynamic fragment: the listener named by the
 * mechanism (any listener when none is set) puts a tag with its target path, ttl and cache key
 * generator class in place of the content.
 */
public class DynamicFragmentDefinition implements FragmentDefinition {

    private boolean dynamic = true;
    private String mechanism;
    private String ttl;
    private String cacheKeyGeneratorClass;

    @Override
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getMechanism() {
        return mechanism;
    }

    public void setMechanism(String mechanism) {
        this.mechanism = mechanism;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String getCacheKeyGeneratorClass() {
        return cacheKeyGeneratorClass;
    }

    public void setCacheKeyGeneratorClass(String cacheKeyGeneratorClass) {
        this.cacheKeyGeneratorClass = cacheKeyGeneratorClass;
    }
}
