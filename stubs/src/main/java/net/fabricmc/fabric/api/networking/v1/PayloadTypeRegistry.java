package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, client-to-server and server-to-client apart. */
public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_2540> C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_2540> S2C = new PayloadTypeRegistry<>();

    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new HashMap<>();

    public static PayloadTypeRegistry<class_2540> playC2S() { return C2S; }

    public static PayloadTypeRegistry<class_2540> playS2C() { return S2C; }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        // A second codec for an id replaces the first here; Fabric throws instead.
        codecs.put(id.comp_2242(), codec);
    }

    /** The codec registered for an id, or null. */
    public class_9139<? super B, ? extends class_8710> codec(class_2960 id) { return codecs.get(id); }
}
