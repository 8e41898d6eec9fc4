/*
 * Checks that starting the mod registers a codec for each payload class nested in BookPayloads, in
 * the registry its name points to, and that the codec round-trips a payload exactly. It also
 * checks that client receivers exist only for server-to-client payloads, and counts 27 payload
 * classes. It then opens a static writable book and expects the first message the server receives
 * after startup to be on the init channel.
 */
package com.daldelin.custombook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.custombook.network.BookPayloads;


import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.junit.jupiter.api.Test;

import stubs.Example;

class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    void theEntrypointRegistersEveryPayloadItsReceiversAndTheTickHandler() throws Exception {
        int before = Game.SERVER.received.size();
        Example.startMod();

        int payloads = 0;
        for (Class<?> type : BookPayloads.class.getDeclaredClasses()) {
            // Only nested classes that implement class_8710 are counted and checked; any other
            // nested class is skipped.
            if (!class_8710.class.isAssignableFrom(type)) continue;
            payloads++;
            class_8710.class_9154<?> id = (class_8710.class_9154<?>) type.getField("ID").get(null);
            // A simple name ending in C2S means client-to-server; every other payload is looked up
            // in the server-to-client registry.
            boolean toServer = type.getSimpleName().endsWith("C2S");
            PayloadTypeRegistry<class_2540> registry = toServer ? PayloadTypeRegistry.playC2S() : PayloadTypeRegistry.playS2C();
            class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) registry.codec(id.comp_2242());
            assertNotNull(codec, type.getSimpleName());
            assertEquals(codec, type.getField("CODEC").get(null));

            // Each payload class needs a public constructor taking one string, and the non-ASCII
            // character makes the round trip cover multi-byte text.
            class_8710 payload = (class_8710) type.getConstructor(String.class).newInstance("{\"bookId\":7,\"t\":\"é\"}");
            class_2540 buf = new class_2540();
            codec.encode(buf, payload);
            assertEquals(payload, codec.decode(buf));
            // Nothing may be left in the buffer, so the decoder must read exactly the bytes the
            // encoder wrote.
            assertEquals(0, buf.readableBytes());
            assertEquals(toServer, !ClientPlayNetworking.hasReceiver(id), type.getSimpleName());
        }
        assertEquals(27, payloads);

        class_437 screen = Game.open(Example.writableBook("static"));
        // The size taken before startup is the index of the first message received afterwards.
        assertEquals("init", Game.SERVER.received.get(before).channel());
        screen.method_25419();
    }
}
