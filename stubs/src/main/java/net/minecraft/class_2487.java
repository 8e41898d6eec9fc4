package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's NbtCompound (class_2487): named numbers and strings. */
public class class_2487 {
    private final Map<String, Object> values = new HashMap<>();

    /** contains */
    public boolean method_10545(String key) { return values.containsKey(key); }

    /** getByte */
    public byte method_10571(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }

    /** getInt */
    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    /** getString */
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }

    /** putByte */
    public void method_10567(String key, byte value) { values.put(key, value); }

    /** putInt */
    public void method_10569(String key, int value) { values.put(key, value); }

    /** putString */
    public void method_10582(String key, String value) { values.put(key, value); }

    /** copy */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        // Stored numbers and strings are immutable, so this shallow copy behaves like
        // NbtCompound's deep copy.
        copy.values.putAll(values);
        return copy;
    }
}
