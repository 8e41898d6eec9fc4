package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's ItemStack (class_1799): a count and a map of data components. */
public final class class_1799 {
    private final int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    /**
     * No item is kept, so emptiness rests on the count alone; Minecraft's also counts air as
     * empty.
     */
    public class_1799(int count) {
        this.count = count;
    }

    /** isEmpty */
    public boolean method_7960() { return count <= 0; }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    /** getOrDefault */
    public <T> T method_57825(class_9331<? extends T> type, T fallback) {
        T value = method_57824(type);
        return value != null ? value : fallback;
    }

    /** set: returns the previous value */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) { return (T) components.put(type, value); }
}
