package net.minecraft;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's connection to a server stand-in. */
public class class_634 {
    private final BiConsumer<class_2960, byte[]> server;

    class_634(BiConsumer<class_2960, byte[]> server) {
        this.server = server;
    }

    /** Hands an encoded payload to the server. */
    public void send(class_2960 channel, byte[] body) {
        server.accept(channel, body);
    }

    /** A payload from the server: decoded with its S2C codec and handed to its receiver. */
    public void receive(class_2960 channel, byte[] body) {
        class_2540 buf = new class_2540().method_52983(body);
        ClientPlayNetworking.receive(PayloadTypeRegistry.playS2C().codec(channel).decode(buf));
    }
}
