// Part of the stand-in for Firebase Cloud Firestore (not served by the registry): turns app objects
// into stored values and back, as the SDK does. Numbers are stored as Long or Double, Dates as
// Timestamps, enums as their names, and a model as a map of its public getters (getX, isX) and
// public fields; toObject fills a model through its setters (setX), else through its field.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ValueMapper {

    private ValueMapper() {
    }

    // ---- app value -> stored value (FieldValue sentinels are kept for the store to resolve)

    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp || value instanceof GeoPoint
                || value instanceof DocumentReference || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        // A Character is stored here as a one-letter String. Firestore's mapper throws
        // IllegalArgumentException for Characters and asks for Strings.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                out.put((String) e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        // Any Collection, including a Set, is stored as a list here. Firestore's mapper accepts
        // only Lists and throws IllegalArgumentException for other Collections.
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                out.add(encode(o));
            }
            return out;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        return encodeBean(value);
    }

    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) encoded;
        return map;
    }

    private static Map<String, Object> encodeBean(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String prop = getterProperty(m);
            if (prop == null) {
                continue;
            }
            try {
                out.put(prop, encode(m.invoke(bean)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + prop + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || out.containsKey(f.getName())) {
                continue;
            }
            try {
                out.put(f.getName(), encode(f.get(bean)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return out;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge() || m.isSynthetic()
                || m.getReturnType() == void.class || isPlatform(m.getDeclaringClass())) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        Class<?> r = m.getReturnType();
        if (name.startsWith("is") && name.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    /** Platform methods (Object.getClass, Parcelable's hidden getStability) are no properties. */
    private static boolean isPlatform(Class<?> c) {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("android.");
    }

    /**
     * Only the first letter is lowered, so getURL gives "uRL". Firestore's mapper lowers the whole
     * leading run of capitals and gives "url".
     */
    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // ---- stored value -> app value

    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> cls) {
        return (T) convert(data, cls, cls.getName());
    }

    @SuppressWarnings("unchecked")
    static Object convert(Object value, Type type, String where) {
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0], where);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return convert(value, bounds.length > 0 ? bounds[0] : Object.class, where);
        }
        if (type instanceof GenericArrayType) {
            throw new RuntimeException("Deserializing to arrays is not supported (" + where + ")");
        }
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return copy(value);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Boolean.class) {
            return convertScalar(value, raw, where);
        }
        if (raw == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw mismatch(value, raw, where);
        }
        if (raw == Date.class) {
            if (value instanceof Timestamp) {
                return ((Timestamp) value).toDate();
            }
            throw mismatch(value, raw, where);
        }
        if (raw.isEnum()) {
            if (value instanceof String) {
                for (Object c : raw.getEnumConstants()) {
                    if (((Enum<?>) c).name().equals(value)) {
                        return c;
                    }
                }
                throw new RuntimeException("Could not find enum value of " + raw.getName() + " for value \""
                        + value + "\" (" + where + ")");
            }
            throw mismatch(value, raw, where);
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof List)) {
                throw mismatch(value, raw, where);
            }
            // A Set target gets a HashSet here. Firestore's mapper refuses to deserialize into
            // Collections other than List.
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            Type elem = args.length > 0 ? args[0] : Object.class;
            for (Object o : (List<?>) value) {
                out.add(convert(o, elem, where));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw mismatch(value, raw, where);
            }
            Map<String, Object> out = raw.isInterface() ? new HashMap<>() : newInstance((Class<Map<String, Object>>) raw);
            Type val = args.length > 1 ? args[1] : Object.class;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), convert(e.getValue(), val, where + "." + e.getKey()));
            }
            return out;
        }
        if (raw.isInstance(value)) {
            return value;
        }
        if (value instanceof Map && !raw.isArray() && !raw.isInterface()) {
            return decodeBean((Map<String, Object>) value, raw, where);
        }
        throw mismatch(value, raw, where);
    }

    private static Object convertScalar(Object value, Class<?> raw, String where) {
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, raw, where);
        }
        if (!(value instanceof Number)) {
            throw mismatch(value, raw, where);
        }
        Number n = (Number) value;
        if (raw == long.class || raw == Long.class) {
            return n.longValue();
        }
        // intValue() wraps silently, so a stored 3000000000 becomes -1294967296. Firestore's
        // mapper throws for values outside the 32-bit range.
        if (raw == int.class || raw == Integer.class) {
            return n.intValue();
        }
        if (raw == double.class || raw == Double.class) {
            return n.doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return n.floatValue();
        }
        if (raw == short.class || raw == Short.class) {
            return n.shortValue();
        }
        if (raw == byte.class || raw == Byte.class) {
            return n.byteValue();
        }
        if (raw == Number.class) {
            return n;
        }
        throw mismatch(value, raw, where);
    }

    private static RuntimeException mismatch(Object value, Class<?> raw, String where) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + raw.getSimpleName() + " (found in field '" + where + "')");
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create an instance of " + cls.getName(), e);
        }
    }

    private static Object decodeBean(Map<String, Object> data, Class<?> cls, String where) {
        Object bean = newInstance(cls);
        Map<String, List<Method>> setters = new HashMap<>();
        for (Method m : cls.getMethods()) {
            String n = m.getName();
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && !m.isBridge()
                    && n.startsWith("set") && n.length() > 3) {
                setters.computeIfAbsent(decapitalize(n.substring(3)), k -> new ArrayList<>()).add(m);
            }
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String prop = e.getKey();
            String at = where + "." + prop;
            try {
                List<Method> candidates = setters.get(prop);
                if (candidates != null) {
                    invokeSetter(bean, candidates, e.getValue(), at);
                    continue;
                }
                Field f = findField(cls, prop);
                if (f != null) {
                    Object v = convert(e.getValue(), f.getGenericType(), at);
                    if (v != null || !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(bean, v);
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException("Could not set " + at, ex);
            }
        }
        return bean;
    }

    private static void invokeSetter(Object bean, List<Method> candidates, Object value, String at)
            throws ReflectiveOperationException {
        RuntimeException failure = null;
        for (Method m : candidates) {
            Object v;
            try {
                v = convert(value, m.getGenericParameterTypes()[0], at);
            } catch (RuntimeException e) {
                failure = e;
                continue;
            }
            if (v == null && m.getParameterTypes()[0].isPrimitive()) {
                return;
            }
            m.invoke(bean, v);
            return;
        }
        throw failure;
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    // ---- stored values: copies and ordering

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                out.add(copy(o));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return map == null ? null : (Map<String, Object>) copy(map);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof GeoPoint) return 7;
        if (v instanceof List) return 8;
        return 9;
    }

    static boolean sameKind(Object a, Object b) {
        return rank(a) == rank(b);
    }

    /** Firestore's value order: null, booleans, numbers, timestamps, strings, references, geopoints, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare puts NaN after every other number and equal to itself. Firestore
                // orders NaN before all other numbers, and its inequality filters never match NaN,
                // while whereGreaterThanOrEqualTo(field, 0) matches a NaN here.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 6:
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 7:
                return ((GeoPoint) a).compareTo((GeoPoint) b);
            case 8: {
                List<Object> la = (List<Object>) a;
                List<Object> lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                List<String> ka = new ArrayList<>(((Map<String, Object>) a).keySet());
                List<String> kb = new ArrayList<>(((Map<String, Object>) b).keySet());
                ka.sort(null);
                kb.sort(null);
                for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
                    int c = ka.get(i).compareTo(kb.get(i));
                    if (c == 0) {
                        c = compare(((Map<String, Object>) a).get(ka.get(i)), ((Map<String, Object>) b).get(kb.get(i)));
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(ka.size(), kb.size());
            }
        }
    }

    static boolean valueEquals(Object a, Object b) {
        return rank(a) == rank(b) && compare(a, b) == 0;
    }

}
