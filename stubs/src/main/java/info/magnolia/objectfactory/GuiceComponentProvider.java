/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.objectfactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.google.inject.AbstractModule;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;

/**
 * Component provider over a Guice injector: given instances, suppliers (module beans, contexts) and
 * type-to-implementation mappings are bound as singletons; any other concrete type is created by
 * Guice once and kept.
 */
public class GuiceComponentProvider implements ComponentProvider {

    private final Map<Class<?>, Class<?>> mappings;
    private final Map<Class<?>, Supplier<?>> suppliers;
    private final Map<Class<?>, Object> singletons = new ConcurrentHashMap<>();
    private final Set<Key<?>> bound;
    private final Injector injector;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public GuiceComponentProvider(Map<Class<?>, Object> instances, Map<Class<?>, Supplier<?>> suppliers, Map<Class<?>, Class<?>> mappings) {
        this.mappings = new HashMap<>(mappings);
        this.suppliers = new HashMap<>(suppliers);
        injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ComponentProvider.class).toInstance(GuiceComponentProvider.this);
                instances.forEach((type, instance) -> bind((Class) type).toInstance(instance));
                suppliers.forEach((type, supplier) -> bind((Class) type).toProvider(supplier::get));
                GuiceComponentProvider.this.mappings.forEach((type, impl) -> {
                    if (!instances.containsKey(type) && !suppliers.containsKey(type)) {
                        bind((Class) type).toProvider(() -> type == impl ? create(impl) : getInjector().getInstance(impl)).in(Scopes.SINGLETON);
                    }
                });
            }
        });
        bound = injector.getBindings().keySet();
    }

    public Injector getInjector() {
        return injector;
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        if (suppliers.containsKey(type)) {
            // directly, so that a module bean under construction can be handed to its own parts
            return type.cast(suppliers.get(type).get());
        }
        if (bound.contains(Key.get(type))) {
            return injector.getInstance(type);
        }
        return type.cast(singletons.computeIfAbsent(type, t -> {
            try {
                return injector.getInstance(t);
            } catch (ConfigurationException e) {
                return create(t);
            }
        }));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<? extends T> getImplementation(Class<T> type) {
        return (Class<? extends T>) mappings.getOrDefault(type, type);
    }

    @Override
    public <T> T newInstance(Class<T> type, Object... extra) {
        return create(getImplementation(type), extra);
    }

    private <T> T create(Class<T> type, Object... extra) {
        Constructor<?>[] constructors = type.getConstructors();
        Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> isInject(c) ? 0 : 1)
                .thenComparingInt(c -> -c.getParameterCount()));
        RuntimeException failure = new IllegalArgumentException("No public constructor in " + type.getName());
        for (Constructor<?> c : constructors) {
            try {
                Type[] params = c.getGenericParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = resolve(c.getParameterTypes()[i], params[i], extra);
                }
                T instance = type.cast(c.newInstance(args));
                injector.injectMembers(instance);
                return instance;
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Could not create " + type.getName(), e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                failure = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                if (isInject(c)) {
                    break;
                }
            }
        }
        throw failure;
    }

    private static boolean isInject(Constructor<?> c) {
        return c.isAnnotationPresent(javax.inject.Inject.class) || c.isAnnotationPresent(com.google.inject.Inject.class);
    }

    private Object resolve(Class<?> raw, Type generic, Object[] extra) {
        for (Object e : extra) {
            if (raw.isInstance(e)) {
                return e;
            }
        }
        if ((raw == javax.inject.Provider.class || raw == com.google.inject.Provider.class) && generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class && !bound.contains(Key.get(arg))) {
                return (com.google.inject.Provider<Object>) () -> getComponent((Class<?>) arg);
            }
            return injector.getProvider(Key.get(arg));
        }
        if (generic instanceof Class) {
            return getComponent(raw);
        }
        return injector.getInstance(Key.get(generic));
    }
}
