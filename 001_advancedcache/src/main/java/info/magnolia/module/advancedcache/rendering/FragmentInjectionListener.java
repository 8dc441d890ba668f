/*
 * Adds fragment tags around rendered output for definitions whose fragment definition is dynamic
 * and whose mechanism matches this listener's name. It does so only when the module license is
 * valid and the request is not itself a fragment request. Before injection, processBeforeInjection
 * fills in placeholders: the target path first, then the TTL and cache key generator class, then
 * the parent's general replacements. getPath builds that target path by climbing from the content
 * node out of any area nodes to its page or component. It then shapes the link by the targetPath
 * setting and appends the area chain of the definition in the form set by areaParameter.
 */
package info.magnolia.module.advancedcache.rendering;

import com.google.common.collect.Lists;

import info.magnolia.cms.core.AggregationState;
import info.magnolia.cms.i18n.I18nContentSupport;
import info.magnolia.context.WebContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.link.LinkUtil;
import info.magnolia.module.advancedcache.AdvancedCacheDpcModule;
import info.magnolia.module.cache.cachekey.CacheKeyGenerator;
import info.magnolia.objectfactory.Components;
import info.magnolia.rendering.context.RenderingContext;
import info.magnolia.rendering.listeners.AbstractInjectionListener;
import info.magnolia.rendering.template.AreaDefinition;
import info.magnolia.rendering.template.RenderableDefinition;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks rendered content with fragment tags.
 */
public class FragmentInjectionListener extends AbstractInjectionListener {
    private static Logger log = LoggerFactory.getLogger(FragmentInjectionListener.class);
    /**
     * Checked both as a local-scope WebContext attribute and as a request header; if either is
     * present, shouldProcess returns false and no tags are added.
     */
    public static final String HEADER_FRAGMENT_REQUEST = "X-Magnolia-Fragment";

    /**
     * processBeforeInjection changes nothing unless the text holds this placeholder, and it
     * replaces only its first occurrence.
     */
    protected static final String ARGUMENT_TARGET_PATH = "${targetPath}";

    /**
     * Selects how getPath turns the page or component link into the injected path.
     */
    static private enum TargetPath {
        RELATIVE_TO_SERVER_ROOT,
        RELATIVE_TO_CONTEXT_ROOT,//this is the default
        RELATIVE_TO_CURRENT_PAGE;
    }

    static private enum AreaParameter {
        AS_SELECTOR,//this is the default
        AS_PARAMETER;
    }

    /**
     * Expands to "${CacheKeyGenerator}", built from the simple class name.
     */
    protected static final String ARGUMENT_CACHE_KEY_GENERATOR = "${" + CacheKeyGenerator.class.getSimpleName() + "}";

    /**
     * Replaced once by the TTL, and only when the fragment definition is a
     * DynamicFragmentDefinition.
     */
    protected static final String ARGUMENT_TTL = "${ttlValue}";

    /**
     * get() is called on each use, so the request, context path and aggregation state are read at
     * render time.
     */
    private final Provider<WebContext> webContextProvider;
    private final Provider<RenderingContext> renderingContextProvider;
    private final Provider<AdvancedCacheDpcModule> moduleProvider;

    private TargetPath targetPath = TargetPath.RELATIVE_TO_CONTEXT_ROOT;
    private AreaParameter areaParameter = AreaParameter.AS_SELECTOR;

    /**
     * Name of the mechanism for which the listener is defined.
     */
    private String name;

    @Inject
    public FragmentInjectionListener(Provider<RenderingContext> renderingContextProvider, Provider<AdvancedCacheDpcModule> moduleProvider, Provider<WebContext> webContextProvider) {
        this.webContextProvider = webContextProvider;
        this.renderingContextProvider = renderingContextProvider;
        this.moduleProvider = moduleProvider;
    }

    /** @deprecated use {@link #FragmentInjectionListener(javax.inject.Provider, javax.inject.Provider, javax.inject.Provider)} instead. */
    @Deprecated
    public FragmentInjectionListener(Provider<RenderingContext> renderingContextProvider, Provider<AdvancedCacheDpcModule> moduleProvider, I18nContentSupport i18nContentSupport, Provider<WebContext> webContextProvider) {
        this(renderingContextProvider, moduleProvider, webContextProvider);
    }

    /** @deprecated use {@link #FragmentInjectionListener(javax.inject.Provider, javax.inject.Provider, javax.inject.Provider)} instead. */
    @Deprecated
    public FragmentInjectionListener(Provider<AggregationState> aggstateProvider, Provider<RenderingContext> renderingContextProvider, Provider<AdvancedCacheDpcModule> moduleProvider, I18nContentSupport i18nContentSupport) {
        // The aggregation state provider and i18n support are not used; the WebContext is looked
        // up through Components on each get().
        this(renderingContextProvider, moduleProvider, i18nContentSupport, new Provider<WebContext>() {
            public WebContext get() {
                return Components.getComponent(WebContext.class);
            }
        });
    }

    /**
     * The license is checked first, and a warning is logged on every call while it is invalid; the
     * two fragment-request checks follow only if the parent's own check passes.
     */
    @Override
    protected final boolean shouldProcess(HttpServletResponse response) {
        if (!moduleProvider.get().isLicenseValid()) {
            log.warn("Invalid license for '{}' module. Only licenses {} are supported. Tags for dynamic fragments won't be included.", AdvancedCacheDpcModule.NAME, Arrays.asList(moduleProvider.get().getSupportedEditions()));
            return false;
        }
        return super.shouldProcess(response)
                && webContextProvider.get().getAttribute(FragmentInjectionListener.HEADER_FRAGMENT_REQUEST, WebContext.LOCAL_SCOPE) == null
                && webContextProvider.get().getRequest().getHeader(FragmentInjectionListener.HEADER_FRAGMENT_REQUEST) == null;
    }

    @Override
    public FragmentInjectionListener copy() {
        // The three settings are carried over so the copy builds the same paths and matches the
        // same mechanism.
        FragmentInjectionListener copy = (FragmentInjectionListener) super.copy();
        copy.setTargetPath(targetPath);
        copy.setAreaParameter(areaParameter);
        copy.setName(getName());
        return copy;
    }

    /**
     * Returns true only for a dynamic DynamicFragmentDefinition whose mechanism is null or equals
     * getName(). Any other fragment definition, even a dynamic one, returns false, and null
     * content logs an error and returns false.
     */
    protected boolean shouldInclude(Node content, RenderableDefinition definition) throws RepositoryException {
        if (definition.getFragmentDefinition() == null || !definition.getFragmentDefinition().isDynamic()){
            return false;
        }
        if (content == null) {
            log.error("Cannot build dynamic fragment path since content node=null for definition: {}", definition);
            return false;
        }
        if (definition.getFragmentDefinition() instanceof DynamicFragmentDefinition) {
            DynamicFragmentDefinition fragmentDefinition = (DynamicFragmentDefinition) definition.getFragmentDefinition();
            String mechanism = fragmentDefinition.getMechanism();
            // With no mechanism, every listener instance matches this definition.
            if (mechanism == null) {
                log.warn("Mechanism for definition '{}' not set. Will return 'true'." +
                        " This can result in multiple fragment tags included if there is multiple '{}'s registered.",
                        definition, FragmentInjectionListener.class);
                return true;
            }
            if (mechanism.equals(this.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String processBeforeInjection(String text, Node content, RenderableDefinition definition) throws RepositoryException {
        if (!StringUtils.contains(text, ARGUMENT_TARGET_PATH)) {
            return text;
        }
        text = StringUtils.replaceOnce(text, ARGUMENT_TARGET_PATH, getPath(content, definition));
        // Definitions that are not DynamicFragmentDefinition get only the target path replaced and
        // skip the parent's processing.
        if (definition.getFragmentDefinition() instanceof  DynamicFragmentDefinition) {
            DynamicFragmentDefinition dynamicFragmentDefinition = (DynamicFragmentDefinition) definition.getFragmentDefinition();
            if (StringUtils.contains(text, ARGUMENT_TTL)) {
                text = StringUtils.replaceOnce(text, ARGUMENT_TTL, dynamicFragmentDefinition.getTtl());
            }
            if (StringUtils.contains(text, ARGUMENT_CACHE_KEY_GENERATOR)) {
                text = StringUtils.replaceOnce(text, ARGUMENT_CACHE_KEY_GENERATOR, dynamicFragmentDefinition.getCacheKeyGeneratorClass());
            }
            // call super after the dynamic parameters are initialised, so that the general replacements
            // happen after the class fragmentDefinition replacements
            text = super.processBeforeInjection(text, content, definition);
        }
        return text;
    }

    /**
     * The climb stops at the first node that is not of type mgnl:area, or at the root (depth 0),
     * so an area resolves to its enclosing page or component.
     */
    private String getPath(Node content, RenderableDefinition definition) throws RepositoryException {
        Node pageOrComponent = content;
        while (pageOrComponent.getDepth() > 0 && NodeUtil.isNodeType(pageOrComponent, "mgnl:area")) {
            pageOrComponent = pageOrComponent.getParent();
        }

        String pageOrComponentPath;
        switch (targetPath) {
        // Keeps the link as LinkUtil builds it, context path included.
        case RELATIVE_TO_SERVER_ROOT:
            pageOrComponentPath = LinkUtil.createLink(pageOrComponent);
            break;
        case RELATIVE_TO_CONTEXT_ROOT:
            pageOrComponentPath = LinkUtil.createLink(pageOrComponent);
            // Example: link "/ctx/home/news.html" with context path "/ctx" gives
            // "/home/news.html".
            pageOrComponentPath = StringUtils.removeStart(LinkUtil.createLink(pageOrComponent), webContextProvider.get().getContextPath());
            break;
        case RELATIVE_TO_CURRENT_PAGE:
            pageOrComponentPath = LinkUtil.createLink(pageOrComponent);
            pageOrComponentPath = StringUtils.removeStart(LinkUtil.createLink(pageOrComponent), webContextProvider.get().getContextPath());
            // Keeps only what follows the path of the main content node's parent. Example: parent
            // "/home" and "/home/news/0.html" give "/news/0.html", then "news/0.html" after the
            // leading slash is stripped. If the parent path does not occur, the result is empty.
            pageOrComponentPath = StringUtils.substringAfter(pageOrComponentPath, webContextProvider.get().getAggregationState().getMainContentNode().getParent().getPath());
            pageOrComponentPath = StringUtils.stripStart(pageOrComponentPath, "/");
            break;
        default:
            pageOrComponentPath = LinkUtil.createLink(pageOrComponent);
        }
        // Drops everything from the last dot, so "/home/news.html" becomes "/home/news"; without a
        // dot the path stays whole.
        pageOrComponentPath = StringUtils.substringBeforeLast(pageOrComponentPath, ".");
        // The area attribute is appended after the extension is removed, so its own dots or commas
        // are not cut.
        pageOrComponentPath = pageOrComponentPath + getAreaAttribute(definition);
        return pageOrComponentPath;
    }

    private String getAreaAttribute(RenderableDefinition definition) throws RepositoryException {
        // Example with area path "main,teasers": AS_PARAMETER gives "?mgnlArea=main,teasers" and
        // AS_SELECTOR gives "~mgnlArea=main,teasers~". Definitions that are not areas add nothing.
        if (definition instanceof AreaDefinition) {
            if (AreaParameter.AS_PARAMETER == areaParameter) {
                return "?mgnlArea=" + getAreaPath(definition);
            } else {
                return "~mgnlArea=" + getAreaPath(definition) + "~";
            }
        } else {
            return "";
        }
    }

    /**
     * @return comma delimited path of the area names in which the definition is located from the outer most to inner most areas including the definition it self
     */
    private String getAreaPath(RenderableDefinition definition) {
        // Starts from the definition's own name and walks ancestor definitions at levels 1, 2 and
        // so on. It stops at the first one that is not an AreaDefinition, null included, and
        // reverses the list so the outermost area comes first.
        ArrayList<String> areaPath = new ArrayList<String>();
        areaPath.add(definition.getName());
        int level = 1;
        RenderableDefinition parentDefinition;
        while (true) {
            parentDefinition = renderingContextProvider.get().getAncestorDefinition(level);
            if (parentDefinition instanceof AreaDefinition) {
                // omit consecutive duplicate areas
                if (!StringUtils.equals(areaPath.get(areaPath.size() - 1), parentDefinition.getName())) {
                    areaPath.add(parentDefinition.getName());
                }
            } else {
                break;
            }
            level++;
        }
        return StringUtils.join(Lists.reverse(areaPath), ",");
    }

	/**
     * @return the targetPath
     */
    public TargetPath getTargetPath() {
        return targetPath;
    }

    /**
     * @param targetPath the targetPath to set
     */
    public void setTargetPath(TargetPath targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * @return the areaParameter
     */
    public AreaParameter getAreaParameter() {
        return areaParameter;
    }

    /**
     * @param areaParameter the areaParameter to set
     */
    public void setAreaParameter(AreaParameter areaParameter) {
        this.areaParameter = areaParameter;
    }

    public String getName() {
        return name;
    }

    /**
     * shouldInclude compares this name with the definition's mechanism, and copy() carries it
     * over.
     */
    public void setName(String name) {
        this.name = name;
    }

}
