/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.framework.ioc;

import com.vaadin.ui.Component;

import info.magnolia.context.MgnlContext;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.objectfactory.Components;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.view.View;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The components of one screen (an opened sub-app or page editor): its UiContext (and SubAppContext), the
 * current user's Context and this provider are given to what is created here; views, Vaadin components and
 * whatever needs them are new on each request, everything else comes from the host's components.
 */
public class UiScope implements ComponentProvider {

    private final ComponentProvider parent = Components.getComponentProvider();
    private final UiContext context;

    private UiScope(UiContext context) {
        this.context = context;
    }

    /**
     * Creates a sub-app or extension class by injection in a new screen scope of the given context.
     */
    public static <T> T newInstance(Class<T> type, UiContext context) {
        return new UiScope(context).newInstance(type);
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        if (type.isInstance(context)) {
            return type.cast(context);
        }
        if (type == ComponentProvider.class) {
            return type.cast(this);
        }
        return scoped(type, 0) ? newInstance(type) : parent.getComponent(type);
    }

    @Override
    public <T> T newInstance(Class<T> type, Object... extra) {
        Class<? extends T> impl = getImplementation(type);
        List<Object> args = new ArrayList<>(Arrays.asList(extra));
        Collections.addAll(args, context, this, MgnlContext.getInstance());
        Constructor<?> constructor = constructor(impl);
        if (constructor != null) {
            for (Class<?> param : constructor.getParameterTypes()) {
                if (args.stream().noneMatch(param::isInstance) && scoped(param, 0)) {
                    args.add(getComponent(param));
                }
            }
        }
        return parent.newInstance(impl, args.toArray());
    }

    @Override
    public <T> Class<? extends T> getImplementation(Class<T> type) {
        return parent.getImplementation(type);
    }

    private boolean scoped(Class<?> type, int depth) {
        Class<?> impl = getImplementation(type);
        if (type.isInstance(context) || type == ComponentProvider.class || View.class.isAssignableFrom(impl) || Component.class.isAssignableFrom(impl)) {
            return true;
        }
        Constructor<?> constructor = depth < 8 ? constructor(impl) : null;
        return constructor != null && Arrays.stream(constructor.getParameterTypes()).anyMatch(param -> scoped(param, depth + 1));
    }

    private static Constructor<?> constructor(Class<?> impl) {
        return Arrays.stream(impl.getConstructors())
                .min(Comparator.comparingInt((Constructor<?> c) -> c.isAnnotationPresent(javax.inject.Inject.class) || c.isAnnotationPresent(com.google.inject.Inject.class) ? 0 : 1)
                        .thenComparingInt(c -> -c.getParameterCount()))
                .orElse(null);
    }
}
