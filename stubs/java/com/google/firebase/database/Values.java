// Stand-in for Firebase Realtime Database (not served here): converts Java values and beans to the stored
// tree (String, Boolean, Long, Double, HashMap) and back, and orders keys and values for queries.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class Values {
    private static final Pattern INT_KEY = Pattern.compile("0|-?[1-9][0-9]{0,9}");

    private Values() {}

    // ---- Java -> tree -------------------------------------------------------------------------

    /** Normalizes a value for storage; empty maps and lists become null (nothing stored). */
    static Object fromJava(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Character) return v.toString();
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Invalid number " + d);
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        Map<String, Object> out = new HashMap<>();
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be strings: " + e.getKey());
                put(out, (String) e.getKey(), fromJava(e.getValue(), now));
            }
        } else if (v instanceof Collection || v instanceof Object[]) {
            int i = 0;
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                put(out, String.valueOf(i++), fromJava(o, now));
            }
        } else {
            Class<?> c = v.getClass();
            Set<String> excluded = excluded(c);
            for (Method m : c.getMethods()) {
                String name = getterName(m);
                if (name == null || excluded.contains(name)) continue;
                put(out, name, fromJava(invoke(m, v), now));
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || excluded.contains(f.getName())) continue;
                try {
                    put(out, f.getName(), fromJava(f.get(v), now));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot read field " + f, e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        Store.checkKey(key);
        if (value != null) out.put(key, value);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot call " + m, e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Failed calling " + m, e.getCause());
        }
    }

    /** getX() -> "x"; isX() returning boolean -> "x"; null if m is not a bean getter. */
    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName();
        Class<?> r = m.getReturnType();
        if (r == void.class) return null;
        if (n.startsWith("get") && n.length() > 3 && Character.isUpperCase(n.charAt(3))) return decap(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && Character.isUpperCase(n.charAt(2)) && (r == boolean.class || r == Boolean.class)) {
            return decap(n.substring(2));
        }
        return null;
    }

    private static String setterName(Method m) {
        String n = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !n.startsWith("set") || n.length() <= 3) return null;
        return decap(n.substring(3));
    }

    private static String decap(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Property names whose getter, setter or field carries @Exclude. */
    private static Set<String> excluded(Class<?> c) {
        Set<String> out = new HashSet<>();
        for (Method m : c.getMethods()) {
            if (!m.isAnnotationPresent(Exclude.class)) continue;
            String g = getterName(m);
            String s = setterName(m);
            if (g != null) out.add(g);
            if (s != null) out.add(s);
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) if (f.isAnnotationPresent(Exclude.class)) out.add(f.getName());
        }
        return out;
    }

    // ---- tree -> Java -------------------------------------------------------------------------

    /** A mutable deep copy (HashMap nodes; a LinkedHashMap keeps its order). */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = v instanceof LinkedHashMap ? new LinkedHashMap<>() : new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    static Object toJava(Object data, Type type) {
        if (data == null) return null;
        Class<?> raw = raw(type);
        // Array-like data stays a map here, whereas Firebase's getValue() gives a List when
        // integer keys from 0 fill more than half the range.
        if (raw == Object.class) return copy(data);
        if (raw == String.class) return expect(data, String.class, raw);
        if (raw == Boolean.class || raw == boolean.class) return expect(data, Boolean.class, raw);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number n = expect(data, Number.class, raw);
            if (raw == Long.class || raw == long.class) return n.longValue();
            // A long outside the int range wraps silently here, whereas Firebase throws a
            // DatabaseException for it.
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            if (raw == Short.class || raw == short.class) return n.shortValue();
            if (raw == Byte.class || raw == byte.class) return n.byteValue();
            if (raw.isInstance(n)) return n;
            throw new DatabaseException("Cannot convert a number to " + raw.getName());
        }
        if (raw.isEnum()) {
            String name = expect(data, String.class, raw);
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            throw new DatabaseException("No enum constant " + raw.getName() + "." + name);
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<?, ?> in = expect(data, Map.class, raw);
            Type vt = typeArg(type, 1);
            Map<String, Object> out = raw.isAssignableFrom(HashMap.class) ? new HashMap<>() : newMap(raw);
            for (Map.Entry<?, ?> e : in.entrySet()) out.put((String) e.getKey(), toJava(e.getValue(), vt));
            return out;
        }
        if (raw == List.class || raw == Collection.class || raw == ArrayList.class || raw == Iterable.class) {
            Map<?, ?> in = expect(data, Map.class, raw);
            // Missing indexes are skipped here, so keys "0" and "2" give a list of two elements;
            // Firebase fills such gaps with null.
            List<String> keys = new ArrayList<>();
            for (Object k : in.keySet()) keys.add((String) k);
            keys.sort(Values::compareKeys);
            Type et = typeArg(type, 0);
            List<Object> out = new ArrayList<>();
            for (String k : keys) out.add(toJava(in.get(k), et));
            return out;
        }
        return toBean(expect(data, Map.class, raw), raw);
    }

    private static Object toBean(Map<?, ?> data, Class<?> c) {
        Object bean;
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot create " + c.getName(), e);
        }
        Set<String> excluded = excluded(c);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String key = (String) e.getKey();
            if (excluded.contains(key)) continue;
            Method setter = null;
            for (Method m : c.getMethods()) {
                if (m.getName().equals("set" + cap(key)) && setterName(m) != null) {
                    setter = m;
                    break;
                }
            }
            if (setter != null) {
                invoke(setter, bean, toJava(e.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            Field f = field(c, key);
            if (f == null) f = field(c, "is" + cap(key));
            if (f == null) continue; // unknown keys are ignored
            try {
                // Non-public fields are filled here through setAccessible; Firebase's class mapper
                // reads and writes only public fields.
                f.setAccessible(true);
                f.set(bean, toJava(e.getValue(), f.getGenericType()));
            } catch (IllegalAccessException ex) {
                throw new DatabaseException("Cannot set field " + f, ex);
            }
        }
        return bean;
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> newMap(Class<?> raw) {
        try {
            return (Map<String, Object>) raw.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot create map " + raw.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T expect(Object data, Class<T> kind, Class<?> target) {
        if (!kind.isInstance(data)) {
            throw new DatabaseException("Failed to convert value of type " + data.getClass().getName() + " to " + target.getName());
        }
        return (T) data;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return raw(((WildcardType) t).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    // ---- ordering -----------------------------------------------------------------------------

    /** Keys that are 32-bit integers first (numerically), then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!INT_KEY.matcher(k).matches()) return null;
        long l = Long.parseLong(k);
        return l < Integer.MIN_VALUE || l > Integer.MAX_VALUE ? null : (int) l;
    }

    /** Missing values, then false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
