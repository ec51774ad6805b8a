// Stand-in for the host's serialization: the byte form of a ByteAble, and the reflection that writes, reads and JSONs it.
package com.me.dmj.core.serialize;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each value is a presence flag then its data. A ByteAble value is its type tag, then, unless its
 * declared type is an enum or interface (a constant resolved through get), one section per class
 * from the top superclass down, each holding that class's @ByteSerial fields in id order.
 */
public final class Byter {

    private static final Map<Class<?>, List<List<Field>>> SECTIONS = new ConcurrentHashMap<>();

    private static final Object SKIP = new Object();

    private final byte[] bytes;

    Byter(ByteAble obj, Class<? extends ByteAble> asType) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        try {
            write(out, asType, asType, obj);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        out.flush();
        this.bytes = bos.toByteArray();
    }

    public byte[] getBytes() {
        return bytes;
    }

    private static List<List<Field>> sections(Class<?> clazz) {
        return SECTIONS.computeIfAbsent(clazz, c -> {
            LinkedList<List<Field>> sections = new LinkedList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                List<Field> fields = new ArrayList<>();
                for (Field f : k.getDeclaredFields()) {
                    if (f.isAnnotationPresent(ByteSerial.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
                fields.sort(Comparator.comparingInt(f -> f.getAnnotation(ByteSerial.class).id()));
                sections.addFirst(fields);
            }
            return sections;
        });
    }

    private static boolean isConstant(Class<?> type) {
        return type.isEnum() || type.isInterface();
    }

    private static Class<?> rawType(Type type) {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    @SuppressWarnings("unchecked")
    private static void write(DataOutputStream out, Class<?> type, Type genericType, Object value) throws IOException, IllegalAccessException {
        out.writeBoolean(value != null);
        if (value == null) {
            return;
        }
        if (type == String.class) {
            byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        } else if (type == int.class || type == Integer.class) {
            out.writeInt((Integer) value);
        } else if (type == long.class || type == Long.class) {
            out.writeLong((Long) value);
        } else if (type == boolean.class || type == Boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class || type == Byte.class) {
            out.writeByte((Byte) value);
        } else if (List.class.isAssignableFrom(type)) {
            Type elemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            List<?> list = (List<?>) value;
            out.writeInt(list.size());
            for (Object elem : list) {
                write(out, rawType(elemType), elemType, elem);
            }
        } else if (!ByteAble.class.isAssignableFrom(type)) {
            out.writeUTF(((Enum<?>) value).name());
        } else {
            ByteAble byteAble = (ByteAble) value;
            Class<? extends ByteAble> declaredType = (Class<? extends ByteAble>) type;
            byte tag = byteAble.getStrictnessConfig(declaredType);
            out.writeByte(tag);
            if (tag == -2) {
                out.writeInt(byteAble.getStrictnessConfigAsIntForEnum(declaredType));
            }
            if (!isConstant(type)) {
                for (List<Field> section : sections(value.getClass())) {
                    for (Field f : section) {
                        write(out, f.getType(), f.getGenericType(), f.get(value));
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object read(DataInputStream in, Class<?> type, Type genericType) throws Exception {
        if (!in.readBoolean()) {
            return null;
        }
        if (type == String.class) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } else if (type == int.class || type == Integer.class) {
            return in.readInt();
        } else if (type == long.class || type == Long.class) {
            return in.readLong();
        } else if (type == boolean.class || type == Boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class || type == Byte.class) {
            return in.readByte();
        } else if (List.class.isAssignableFrom(type)) {
            Type elemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            int size = in.readInt();
            List<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(read(in, rawType(elemType), elemType));
            }
            return list;
        } else if (!ByteAble.class.isAssignableFrom(type)) {
            return Enum.valueOf((Class<Enum>) type, in.readUTF());
        }
        byte tag = in.readByte();
        if (isConstant(type)) {
            return tag == -2 ? callStatic(type, "get", int.class, in.readInt()) : callStatic(type, "get", byte.class, tag);
        }
        if (tag == -2) {
            in.readInt();
        }
        Class<?> impl = type;
        if (staticMethod(type, "getImpl", byte.class) != null) {
            Object resolved = callStatic(type, "getImpl", byte.class, tag);
            impl = resolved != null ? (Class<?>) resolved : type;
        }
        Object obj = newInstance(impl);
        for (List<Field> section : sections(impl)) {
            for (Field f : section) {
                f.set(obj, read(in, f.getType(), f.getGenericType()));
            }
        }
        ((ByteAble) obj).handlePostInitialization();
        return obj;
    }

    private static Method staticMethod(Class<?> type, String name, Class<?> paramType) {
        try {
            Method m = type.getDeclaredMethod(name, paramType);
            m.setAccessible(true);
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object callStatic(Class<?> type, String name, Class<?> paramType, Object arg) throws Exception {
        Method m = staticMethod(type, name, paramType);
        if (m == null) {
            throw new IOException("no static " + name + "(" + paramType + ") on " + type.getName());
        }
        return m.invoke(null, arg);
    }

    // The declared no-arg constructor, else an allocation that runs no constructor.
    private static Object newInstance(Class<?> clazz) throws Exception {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), clazz);
        }
    }

    static JSONObject toJson(ByteAble obj) {
        JSONObject json = new JSONObject();
        for (List<Field> section : sections(obj.getClass())) {
            for (Field f : section) {
                Object value;
                try {
                    value = jsonValue(f.get(obj));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value != SKIP && (value != null || obj.serializeNulls())) {
                    json.put(f.getName(), value == null ? JSONObject.NULL : value);
                }
            }
        }
        return json;
    }

    // A ByteAble that is not JSON-able gives SKIP; an enum with no JSON of its own gives its name.
    private static Object jsonValue(Object value) {
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object elem : (List<?>) value) {
                Object json = jsonValue(elem);
                if (json != SKIP) {
                    array.put(json == null ? JSONObject.NULL : json);
                }
            }
            return array;
        }
        if (value instanceof ByteAble) {
            ByteAble byteAble = (ByteAble) value;
            if (!byteAble.isJsonAble()) {
                return SKIP;
            }
            JSONObject json = byteAble.toJson();
            return value instanceof Enum && json.length() == 0 ? ((Enum<?>) value).name() : json;
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }
}
