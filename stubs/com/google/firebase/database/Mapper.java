// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Objects to tree nodes and back, by Firebase's rules for values, lists, maps and bean-style classes. */
final class Mapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            throw new DatabaseException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        Map<String, Object> map = new TreeMap<>(Repo.KEY_ORDER);
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                put(map, Repo.checkKey((String) e.getKey()), toTree(e.getValue()));
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++) put(map, String.valueOf(i), toTree(list.get(i)));
        } else if (o instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        } else {
            for (Map.Entry<String, Member> e : bean(o.getClass()).getters.entrySet()) {
                put(map, e.getKey(), toTree(get(e.getValue(), o)));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object node) {
        if (node != null) map.put(key, node);
    }

    /** A node as plain Java values: Map, List (for keys 0..n, more than half present), Long, Double, Boolean, String. */
    @SuppressWarnings("unchecked")
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = Repo.intKey(key);
            max = i == null || i < 0 || max == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : map.entrySet()) list.set(Repo.intKey(e.getKey()), plain(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toObject(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (List.class.isAssignableFrom(raw)) {
                List<Object> out = new ArrayList<>();
                for (Object item : (List<?>) expect(v, List.class, type)) out.add(toObject(item, args[0]));
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (args[0] != String.class) throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, ?> e : ((Map<String, ?>) expect(v, Map.class, type)).entrySet()) {
                    out.put(e.getKey(), toObject(e.getValue(), args[1]));
                }
                return out;
            }
            type = raw;
        }
        if (!(type instanceof Class) || type == Object.class) return v;
        Class<?> c = (Class<?>) type;
        if (c == String.class) return expect(v, String.class, c);
        if (c == Boolean.class || c == boolean.class) return expect(v, Boolean.class, c);
        if (c == Integer.class || c == int.class) {
            long l = whole(v, c);
            if (l != (int) l) throw new DatabaseException("Numeric value out of 32-bit integer range: " + v + ". Did you mean to use a long or double instead of an int?");
            return (int) l;
        }
        if (c == Long.class || c == long.class) return whole(v, c);
        if (c == Double.class || c == double.class) return ((Number) expect(v, Number.class, c)).doubleValue();
        if (c == Float.class || c == float.class) return ((Number) expect(v, Number.class, c)).floatValue();
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (c.isEnum()) {
            try {
                return Enum.valueOf((Class) c, (String) expect(v, String.class, c));
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
            }
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) return expect(v, c, c);
        if (Collection.class.isAssignableFrom(c)) throw new DatabaseException("Collections are not supported, please use Lists instead");
        // Any class is built here, even one with type parameters, which Firebase refuses with a
        // message pointing to GenericTypeIndicator.
        return bean(c).create((Map<String, Object>) expect(v, Map.class, c));
    }

    private static Object expect(Object v, Class<?> kind, Type target) {
        if (kind.isInstance(v)) return v;
        throw new DatabaseException("Can't convert object of type " + v.getClass().getName() + " to type " + target.getTypeName());
    }

    private static long whole(Object v, Class<?> c) {
        Number n = (Number) expect(v, Number.class, c);
        if (n instanceof Long) return (Long) n;
        double d = n.doubleValue();
        if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
        return (long) d;
    }

    private static Object get(Member m, Object o) {
        try {
            return m instanceof Method ? ((Method) m).invoke(o) : ((Field) m).get(o);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.toString(), e);
        }
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        return cause instanceof RuntimeException ? (RuntimeException) cause : new DatabaseException(cause.toString(), cause);
    }

    /** Property name of a getter or setter: the rest of the name with its leading upper-case run lower-cased. */
    private static String property(String rest) {
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static boolean usable(Member m) {
        return !Modifier.isStatic(m.getModifiers()) && !((AccessibleObject) m).isAnnotationPresent(Exclude.class)
                && !(m instanceof Field && Modifier.isTransient(m.getModifiers()));
    }

    private static Bean bean(Class<?> c) {
        Bean bean = BEANS.get(c);
        if (bean == null) {
            bean = new Bean(c);
            BEANS.put(c, bean);
        }
        return bean;
    }

    private static final class Bean {
        final Class<?> type;
        final Map<String, Member> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> c) {
            type = c;
            for (Method m : c.getMethods()) {
                String n = m.getName();
                int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (prefix > 0 && n.length() > prefix && m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                        && m.getDeclaringClass() != Object.class && !m.isBridge() && usable(m)) {
                    m.setAccessible(true);
                    // A second getter with the same property name replaces the first, as getURL
                    // and getUrl both give url; Firebase throws for such conflicting properties
                    // instead.
                    getters.put(property(n.substring(prefix)), m);
                }
            }
            for (Field f : c.getFields()) {
                if (usable(f) && !getters.containsKey(f.getName())) {
                    f.setAccessible(true);
                    getters.put(f.getName(), f);
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String n = m.getName();
                    String p = n.length() > 3 ? property(n.substring(3)) : null;
                    if (n.startsWith("set") && p != null && m.getParameterTypes().length == 1 && !m.isBridge() && usable(m)
                            && getters.containsKey(p) && !setters.containsKey(p)) {
                        m.setAccessible(true);
                        setters.put(p, m);
                    }
                }
                for (Field f : k.getDeclaredFields()) {
                    if (getters.containsKey(f.getName()) && !fields.containsKey(f.getName()) && usable(f)) {
                        f.setAccessible(true);
                        fields.put(f.getName(), f);
                    }
                }
            }
        }

        Object create(Map<String, Object> values) {
            Object o;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                o = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not instantiate " + type.getName() + ": " + e, e);
            }
            // Keys with neither setter nor field are skipped silently, with or without
            // @IgnoreExtraProperties on the class; Firebase logs a warning for them unless the
            // class has that annotation.
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Method setter = setters.get(e.getKey());
                Field field = fields.get(e.getKey());
                try {
                    if (setter != null) setter.invoke(o, toObject(e.getValue(), setter.getGenericParameterTypes()[0]));
                    else if (field != null) field.set(o, toObject(e.getValue(), field.getGenericType()));
                } catch (InvocationTargetException x) {
                    throw rethrow(x);
                } catch (IllegalAccessException x) {
                    throw new DatabaseException(x.toString(), x);
                }
            }
            return o;
        }
    }
}
