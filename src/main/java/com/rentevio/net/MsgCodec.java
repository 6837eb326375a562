/*
 * Serialises messages by reflection into length-prefixed frames and back. encodeFrame writes a
 * placeholder length, the class name, the fields and any DataFlow, then patches the length;
 * readFrame buffers exactly one frame, loads the named class and rebuilds it through its
 * no-argument constructor. Both sides walk fields in the order fieldsOf gives, cached per class,
 * so sender and receiver need identical public field layouts, and writeValue and readValue mirror
 * each other type by type, recursing into arrays and nested objects.
 */
package com.rentevio.net;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wire format of every message (no Android class in here: the stand-in server uses it on a
 * plain JVM).
 * <p>
 * A frame is a 4-byte big-endian length followed by that many bytes: the message's class name,
 * then its public non-static fields (superclass fields first, each class's fields by name), then,
 * for a {@link Msg2}, its {@link DataFlow}. Values: primitives as themselves; String as length +
 * UTF-8 (-1 for null); arrays (byte[] included) as length + elements (-1 for null); enums by name;
 * any other object as a presence byte + its own public fields.
 */
public final class MsgCodec {

    /**
     * Largest frame accepted; a longer length means the stream is out of step.
     */
    public static final int MAX_FRAME = 64 * 1024 * 1024;

    /**
     * Shared across threads; two threads may build the same entry at once, which is harmless since
     * both compute the same array.
     */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    private MsgCodec() {
    }

    /**
     * Encodes a whole frame, length included.
     */
    public static byte[] encodeFrame(Msg msg) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
        final DataOutputStream out = new DataOutputStream(buffer);
        // Four bytes reserved here are overwritten below once the total size is known.
        out.writeInt(0);
        // writeUTF puts its own two-byte length before the name, which readUTF in readFrame
        // expects.
        out.writeUTF(msg.getClass().getName());
        writeFields(out, msg);
        if (msg instanceof Msg2) {
            writeValue(out, DataFlow.class, ((Msg2) msg).getDataFlow());
        }
        final byte[] frame = buffer.toByteArray();
        // The prefix excludes itself: a 60-byte array gives length 56, written big-endian as 0, 0,
        // 0, 56.
        final int length = frame.length - 4;
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        return frame;
    }

    /**
     * Reads one frame. Returns null, with the frame consumed, when its type is not known here.
     *
     * @throws IOException at the end of the stream or when the frame is malformed
     */
    public static Msg readFrame(DataInputStream in) throws IOException {
        final int length = in.readInt();
        // Checked before allocating; a length outside 0..MAX_FRAME throws rather than being
        // skipped.
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("帧长度错误：" + length);
        }
        final byte[] frame = new byte[length];
        in.readFully(frame);
        // The body is parsed from its own copy, so returning null for an unknown type still leaves
        // the outer stream at the next frame.
        final DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
        final String type = body.readUTF();
        final Class<?> cls;
        try {
            // Loading initialises the class; an unknown name gives null, while a loaded class that
            // is no Msg throws.
            cls = Class.forName(type, true, MsgCodec.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (!Msg.class.isAssignableFrom(cls)) {
            throw new IOException("不是消息类型：" + type);
        }
        final Msg msg = (Msg) readObject(body, cls);
        // The DataFlow follows the fields, where encodeFrame placed it.
        if (msg instanceof Msg2) {
            ((Msg2) msg).setDataFlow((DataFlow) readValue(body, DataFlow.class));
        }
        return msg;
    }

    /**
     * Builds the class chain root first by inserting each superclass at the front, so parent
     * fields precede a subclass's; each class's fields are sorted by name since getDeclaredFields
     * has no set order, and transient fields are left out as well.
     */
    private static Field[] fieldsOf(Class<?> cls) {
        Field[] fields = FIELDS.get(cls);
        if (fields == null) {
            final List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            final List<Field> list = new ArrayList<>();
            for (Class<?> c : chain) {
                final List<Field> own = new ArrayList<>();
                for (Field f : c.getDeclaredFields()) {
                    final int m = f.getModifiers();
                    if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                        own.add(f);
                    }
                }
                own.sort(Comparator.comparing(Field::getName));
                list.addAll(own);
            }
            fields = list.toArray(new Field[0]);
            FIELDS.put(cls, fields);
        }
        return fields;
    }

    private static void writeFields(DataOutputStream out, Object obj) throws IOException {
        try {
            for (Field f : fieldsOf(obj.getClass())) {
                // Primitive fields come back boxed from Field.get and are unboxed again in
                // writeValue.
                writeValue(out, f.getType(), f.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static void writeValue(DataOutputStream out, Class<?> type, Object v) throws IOException {
        if (type == int.class) {
            out.writeInt((Integer) v);
        } else if (type == long.class) {
            out.writeLong((Long) v);
        } else if (type == boolean.class) {
            out.writeBoolean((Boolean) v);
        } else if (type == byte.class) {
            out.writeByte((Byte) v);
        } else if (type == short.class) {
            out.writeShort((Short) v);
        } else if (type == char.class) {
            out.writeChar((Character) v);
        } else if (type == float.class) {
            out.writeFloat((Float) v);
        } else if (type == double.class) {
            out.writeDouble((Double) v);
        } else if (type == String.class || type.isEnum()) {
            if (v == null) {
                out.writeInt(-1);
            } else {
                final byte[] b = (type == String.class ? (String) v : ((Enum<?>) v).name())
                        .getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (type == byte[].class) {
            final byte[] b = (byte[]) v;
            out.writeInt(b == null ? -1 : b.length);
            if (b != null) {
                out.write(b);
            }
        } else if (type.isArray()) {
            if (v == null) {
                out.writeInt(-1);
            } else {
                final int n = Array.getLength(v);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    // Each element uses the array's component type, so nested arrays such as
                    // int[][] recurse.
                    writeValue(out, type.getComponentType(), Array.get(v, i));
                }
            }
        } else {
            // A nested object is a presence byte, then its fields with no class name, so the
            // reader rebuilds it from the declared type.
            out.writeBoolean(v != null);
            if (v != null) {
                writeFields(out, v);
            }
        }
    }

    private static Object readValue(DataInputStream in, Class<?> type) throws IOException {
        if (type == int.class) {
            return in.readInt();
        }
        if (type == long.class) {
            return in.readLong();
        }
        if (type == boolean.class) {
            return in.readBoolean();
        }
        if (type == byte.class) {
            return in.readByte();
        }
        if (type == short.class) {
            return in.readShort();
        }
        if (type == char.class) {
            return in.readChar();
        }
        if (type == float.class) {
            return in.readFloat();
        }
        if (type == double.class) {
            return in.readDouble();
        }
        if (type == String.class || type.isEnum()) {
            // A negative length means null for strings and enums; otherwise the full count is
            // read, so a short frame throws EOFException.
            final int n = in.readInt();
            if (n < 0) {
                return null;
            }
            final byte[] b = new byte[n];
            in.readFully(b);
            final String s = new String(b, StandardCharsets.UTF_8);
            if (type == String.class) {
                return s;
            }
            // No constant with that name throws instead of yielding null.
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(s)) {
                    return c;
                }
            }
            throw new IOException("未知的枚举值：" + type.getName() + "." + s);
        }
        if (type.isArray()) {
            final int n = in.readInt();
            if (n < 0) {
                return null;
            }
            // Other arrays come from Array.newInstance, so primitive component types stay unboxed.
            if (type == byte[].class) {
                final byte[] b = new byte[n];
                in.readFully(b);
                return b;
            }
            final Object array = Array.newInstance(type.getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(array, i, readValue(in, type.getComponentType()));
            }
            return array;
        }
        // Mirrors the presence byte: false yields null without reading fields.
        return in.readBoolean() ? readObject(in, type) : null;
    }

    private static Object readObject(DataInputStream in, Class<?> type) throws IOException {
        try {
            // setAccessible lets a private no-argument constructor work; a class without one
            // throws NoSuchMethodException, turned into an IOException below.
            final Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            final Object obj = ctor.newInstance();
            for (Field f : fieldsOf(type)) {
                f.set(obj, readValue(in, f.getType()));
            }
            return obj;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("无法解码" + type.getName() + "：" + e, e);
        }
    }
}
