/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.node2bean;

import info.magnolia.objectfactory.Components;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

/**
 * Configuration nodes to beans: a "class" property picks the bean class (else the expected type);
 * properties and sub nodes go to setters (or adders); strings convert to the setter's type; sub
 * nodes become beans, maps (by node name) or lists.
 */
public final class Node2BeanProcessor {

    private Node2BeanProcessor() {
    }

    /**
     * In the host, Node2BeanProcessor is an interface called through an injected instance, and its
     * toBean methods also declare Node2BeanException; here toBean is a static method and reports
     * failures only as RepositoryException.
     */
    public static Object toBean(Node node, Class<?> defaultClass) throws RepositoryException {
        Class<?> type = defaultClass;
        if (node.hasProperty("class")) {
            try {
                type = Class.forName(node.getProperty("class").getString(), true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RepositoryException("Unknown class in " + node.getPath(), e);
            }
        }
        return populate(Components.getComponentProvider().newInstance(type), node);
    }

    /**
     * Sets the node's properties and sub nodes on bean.
     */
    public static <T> T populate(T bean, Node node) throws RepositoryException {
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            String name = p.getName();
            if (!name.contains(":") && !"class".equals(name)) {
                set(bean, name, p.isMultiple() ? stringList(p) : p.getString());
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (!child.getName().contains(":")) {
                set(bean, child.getName(), child);
            }
        }
        return bean;
    }

    private static List<String> stringList(Property p) throws RepositoryException {
        List<String> values = new ArrayList<>();
        for (javax.jcr.Value v : p.getValues()) {
            values.add(v.getString());
        }
        return values;
    }

    private static void set(Object bean, String name, Object value) throws RepositoryException {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equals("set" + cap)) {
                invoke(bean, m, convert(value, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        String singular = cap.endsWith("s") ? cap.substring(0, cap.length() - 1) : cap;
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equals("add" + singular) && value instanceof Node) {
                for (Object item : children((Node) value)) {
                    invoke(bean, m, convert(item, m.getGenericParameterTypes()[0]));
                }
                return;
            }
        }
    }

    private static void invoke(Object bean, Method m, Object arg) throws RepositoryException {
        try {
            m.invoke(bean, arg);
        } catch (ReflectiveOperationException e) {
            throw new RepositoryException("Could not call " + m, e);
        }
    }

    private static List<Object> children(Node node) throws RepositoryException {
        List<Object> items = new ArrayList<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (!p.getName().contains(":")) {
                items.add(p.getString());
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            items.add(it.nextNode());
        }
        return items;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type target) throws RepositoryException {
        Class<?> raw = target instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) target).getRawType()
                : target instanceof Class ? (Class<?>) target : Object.class;
        Type[] args = target instanceof ParameterizedType ? ((ParameterizedType) target).getActualTypeArguments() : new Type[0];
        if (value instanceof Node) {
            Node node = (Node) value;
            if (Map.class.isAssignableFrom(raw)) {
                Type valueType = args.length == 2 ? args[1] : Object.class;
                Map map = new LinkedHashMap();
                for (PropertyIterator it = node.getProperties(); it.hasNext();) {
                    Property p = it.nextProperty();
                    if (!p.getName().contains(":")) {
                        map.put(p.getName(), convert(p.getString(), valueType));
                    }
                }
                for (NodeIterator it = node.getNodes(); it.hasNext();) {
                    Node child = it.nextNode();
                    map.put(child.getName(), convert(child, valueType));
                }
                return map;
            }
            if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
                Type itemType = raw.isArray() ? raw.getComponentType() : args.length == 1 ? args[0] : Object.class;
                Collection list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet() : new ArrayList();
                for (Object item : children(node)) {
                    list.add(convert(item, itemType));
                }
                if (raw.isArray()) {
                    Object array = Array.newInstance(raw.getComponentType(), list.size());
                    int i = 0;
                    for (Object o : list) {
                        Array.set(array, i++, o);
                    }
                    return array;
                }
                return list;
            }
            return toBean(node, raw == Object.class ? LinkedHashMap.class : raw);
        }
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            if (Collection.class.isAssignableFrom(raw)) {
                Collection list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet() : new ArrayList();
                for (Object v : values) {
                    list.add(convert(v, args.length == 1 ? args[0] : Object.class));
                }
                return list;
            }
            return values.isEmpty() ? null : convert(values.get(0), target);
        }
        String s = (String) value;
        if (raw == String.class || raw == Object.class) {
            return s;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(s);
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(s.trim());
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(s.trim());
        }
        if (raw == double.class || raw == Double.class) {
            return Double.valueOf(s.trim());
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, s);
        }
        if (raw == Class.class) {
            try {
                return Class.forName(s, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RepositoryException("Unknown class " + s, e);
            }
        }
        if (Collection.class.isAssignableFrom(raw)) {
            List<Object> one = new ArrayList<>();
            one.add(s);
            return one;
        }
        return s;
    }
}
