/*
 * Holds String, int and byte[] values under String keys in insertion order, and turns them into
 * and back from the body of a peer frame. put accepts only those three types. encode writes
 * big-endian through DataOutputStream, and decode reads the same layout and goes through put, so
 * decoded data follows the same type rule. The typed getters return null or 0 when a key is
 * missing or holds another type, so a stored int 0 cannot be told apart from an absent key.
 */
package cn.jalvivo.peer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small map of String, int and byte[] values sent between peers. Encoded as the entry count,
 * then for each entry the key, a type byte and the value; ints and lengths are 4-byte ints.
 */
public class PackData {
    static final byte TYPE_STRING = 1;
    static final byte TYPE_INT = 2;
    static final byte TYPE_BUFFER = 3;

    /**
     * Insertion order fixes the order in which entries are encoded. Putting a key again replaces
     * its value but keeps its first position.
     */
    private final LinkedHashMap<String, Value> values = new LinkedHashMap<>();

    public void put(String key, Object value) throws PackException {
        // A null value fails every instanceof test, so it throws PackException like any other
        // unsupported type.
        if (value instanceof String || value instanceof Integer || value instanceof byte[]) {
            values.put(key, new Value(value));
        } else {
            throw new PackException("unsupported value for " + key);
        }
    }

    public Value get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Value v = values.get(key);
        return v == null ? null : v.stringValue();
    }

    public int getInt(String key) {
        Value v = values.get(key);
        return v == null ? 0 : v.intValue();
    }

    byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Worked layout: a single entry "n" → 5 encodes as count 1 (4 bytes), key length 1 (4
            // bytes), 'n', type 2, and 5 (4 bytes), 14 bytes in all.
            out.writeInt(values.size());
            for (Map.Entry<String, Value> e : values.entrySet()) {
                writeBytes(out, e.getKey().getBytes(StandardCharsets.UTF_8));
                Object v = e.getValue().value;
                if (v instanceof String) {
                    out.writeByte(TYPE_STRING);
                    writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
                } else if (v instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) v);
                } else {
                    out.writeByte(TYPE_BUFFER);
                    writeBytes(out, (byte[]) v);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail with IOException, so it is wrapped
            // unchecked and encode declares nothing.
            throw new IllegalStateException(e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    /** Reads a PackData from the buffer's remaining bytes. */
    static PackData decode(ByteBuffer in) throws PackException {
        try {
            PackData data = new PackData();
            // getInt uses the buffer's byte order. That matches DataOutputStream only when it is
            // big-endian, which is the ByteBuffer default.
            int count = in.getInt();
            for (int i = 0; i < count; i++) {
                String key = new String(readBytes(in), StandardCharsets.UTF_8);
                // An unknown type byte stops decoding with a PackException. The entries read so
                // far are discarded.
                byte type = in.get();
                switch (type) {
                    case TYPE_STRING:
                        data.put(key, new String(readBytes(in), StandardCharsets.UTF_8));
                        break;
                    case TYPE_INT:
                        data.put(key, in.getInt());
                        break;
                    case TYPE_BUFFER:
                        data.put(key, readBytes(in));
                        break;
                    default:
                        throw new PackException("unknown type " + type);
                }
            }
            return data;
        } catch (RuntimeException e) {
            throw new PackException("bad data: " + e);
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        // The length comes from the data itself. A length larger than what remains allocates the
        // array first and then underflows.
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return b;
    }

    public static class Value {
        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        public String stringValue() {
            return value instanceof String ? (String) value : null;
        }

        public int intValue() {
            return value instanceof Integer ? (Integer) value : 0;
        }

        /**
         * Returns the stored array itself, so changes made through it change this PackData.
         */
        public byte[] bufferValue() {
            return value instanceof byte[] ? (byte[]) value : null;
        }
    }

    public static class PackException extends Exception {
        public PackException(String message) {
            super(message);
        }
    }
}
