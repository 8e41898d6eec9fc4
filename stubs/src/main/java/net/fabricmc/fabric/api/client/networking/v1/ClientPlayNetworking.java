package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's ClientPlayNetworking: receivers by payload id, and sending through the registered codecs. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() { }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /**
     * Checks only the connection and the local codec; Fabric also requires the server to have
     * declared the channel.
     */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().codec(type.comp_2242()) != null;
    }

    /** Encodes the payload with its client-to-server codec and hands the bytes to the server. */
    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_2540 buf = new class_2540();
        ((class_9139<class_2540, class_8710>) PayloadTypeRegistry.playC2S().codec(id)).encode(buf, payload);
        byte[] body = new byte[buf.readableBytes()];
        buf.method_52979(body);
        class_310.method_1551().method_1562().send(id, body);
    }

    /** A payload from the server, handed to the receiver of its id with the client as context. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler != null) handler.receive(payload, class_310::method_1551);
    }

    /** Whether a receiver is registered for the id. */
    public static boolean hasReceiver(class_8710.class_9154<?> type) { return RECEIVERS.containsKey(type.comp_2242()); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
