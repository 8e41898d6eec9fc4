/*
 * Defines the book feature's network messages as records that each hold one JSON string, and
 * registers them all with the Fabric payload registry. Every record is built the same way: id()
 * makes its identifier from a path under one namespace, jsonCodec() makes a codec that moves the
 * string as UTF-8 bytes, and method_56479 hands back that identifier. registerAll() puts records
 * whose names end in C2S into the client-to-server registry and those ending in S2C into the
 * server-to-client one. The registry then knows each identifier and codec before such a payload is
 * sent or received.
 */
package com.daldelin.custombook.network;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Every payload carries a single JSON string.
 */
public final class BookPayloads {

    /**
     * The class only holds static helpers, nested records and registration, and no code here
     * creates an instance.
     */
    private BookPayloads() {}

    /**
     * Lets jsonCodec read the string from any payload type through one cast. Every record below
     * implements it, and each record's json() accessor comes from its record component of the same
     * name.
     */
    public interface JsonHolder { String json(); }

    /**
     * Namespace shared by every identifier that id() builds, so changing it changes the
     * identifiers of all 27 payloads at once.
     */
    private static final String NS = "votivebook";

    // ── helpers ──────────────────────────────────────────────────────────

    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        // Combines NS with the given path through class_2960.method_60655 and wraps the result in
        // a class_8710.class_9154. The type parameter lets each record's ID field be typed to that
        // record without a cast. For example, id("v2page") yields namespace votivebook with path
        // v2page.
        return new class_8710.class_9154<>(class_2960.method_60655(NS, path));
    }

    /**
     * Build a codec that wraps a String JSON payload.
     *
     * @param ctor     constructor that assigns the string to the record field
     * @param <T>      payload type
     */
    private static <T extends class_8710> class_9139<class_2540, T> jsonCodec(Function<String, T> ctor) {
        // Builds the codec from an encoder lambda and a decoder lambda. The decoder rebuilds the
        // object through ctor, so passing the record's own constructor (for example InitC2S::new)
        // makes decoding return the same type that was written.
        return class_9139.<class_2540, T>method_56438(
            (payload, buf) -> {
                // This cast is why every payload type given to this codec must implement
                // JsonHolder; one that didn't would throw ClassCastException here when sent. A
                // null json makes the next line throw NullPointerException.
                String json = ((JsonHolder) payload).json();
                // Writes the UTF-8 bytes of the text, and the byte count can exceed the character
                // count. For example, {"a":"é"} is 9 characters but 10 bytes, because é takes two.
                buf.method_52983(json.getBytes(StandardCharsets.UTF_8));
            },
            buf -> {
                // Sizes the array to every byte still readable, so the decoder treats the whole
                // rest of the buffer as the JSON text and expects no other field after it. For the
                // example above, the array has length 10. An empty buffer gives a zero-length
                // array and therefore an empty string.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                // Decodes with the same charset the encoder used, so text round-trips unchanged.
                // Byte sequences that are not valid UTF-8 are replaced with the replacement
                // character by new String rather than rejected.
                return ctor.apply(new String(bytes, StandardCharsets.UTF_8));
            }
        );
    }

    // ========================================================================
    //  V1 PAYLOADS
    // ========================================================================

    public record InitC2S(String json) implements class_8710, JsonHolder {
        /**
         * Pattern shared by all 27 records: ID comes from id() with a path that is unique in this
         * class, CODEC comes from jsonCodec with the record's own constructor, and method_56479
         * returns ID. A new payload copies these three lines, changes the type name and path, and
         * needs a matching line in registerAll.
         */
        public static final class_8710.class_9154<InitC2S> ID = id("init");
        /**
         * Built from this record's constructor, so decoding an InitC2S payload always yields an
         * InitC2S.
         */
        public static final class_9139<class_2540, InitC2S> CODEC = jsonCodec(InitC2S::new);
        /**
         * Returns the static ID, so every instance of a record reports the same identifier
         * whatever its json holds.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Shares the init stem with InitC2S, but its distinct path initresult keeps its identifier
     * separate. Like every S2C record here, it goes into the server-to-client block of
     * registerAll.
     */
    public record InitResultS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<InitResultS2C> ID = id("initresult");
        public static final class_9139<class_2540, InitResultS2C> CODEC = jsonCodec(InitResultS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * OpenBookS2C has no same-named counterpart among the C2S records or in the V2 group.
     */
    public record OpenBookS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<OpenBookS2C> ID = id("openbook");
        public static final class_9139<class_2540, OpenBookS2C> CODEC = jsonCodec(OpenBookS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<RequestC2S> ID = id("request");
        public static final class_9139<class_2540, RequestC2S> CODEC = jsonCodec(RequestC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Separate from RequestC2S only by type and by the path requestpreview, since both codecs
     * encode and decode identically.
     */
    public record RequestPreviewC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<RequestPreviewC2S> ID = id("requestpreview");
        public static final class_9139<class_2540, RequestPreviewC2S> CODEC = jsonCodec(RequestPreviewC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BookDataS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<BookDataS2C> ID = id("bookdata");
        public static final class_9139<class_2540, BookDataS2C> CODEC = jsonCodec(BookDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ImageDataS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<ImageDataS2C> ID = id("imagedata");
        public static final class_9139<class_2540, ImageDataS2C> CODEC = jsonCodec(ImageDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ImagePreviewS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<ImagePreviewS2C> ID = id("imagepreview");
        public static final class_9139<class_2540, ImagePreviewS2C> CODEC = jsonCodec(ImagePreviewS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record SaveC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<SaveC2S> ID = id("save");
        public static final class_9139<class_2540, SaveC2S> CODEC = jsonCodec(SaveC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PageC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<PageC2S> ID = id("page");
        public static final class_9139<class_2540, PageC2S> CODEC = jsonCodec(PageC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record LockC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<LockC2S> ID = id("lock");
        public static final class_9139<class_2540, LockC2S> CODEC = jsonCodec(LockC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record UploadResultS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<UploadResultS2C> ID = id("uploadresult");
        public static final class_9139<class_2540, UploadResultS2C> CODEC = jsonCodec(UploadResultS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record UploadC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<UploadC2S> ID = id("upload");
        public static final class_9139<class_2540, UploadC2S> CODEC = jsonCodec(UploadC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * UploadChunkC2S and UploadC2S differ only by identifier, because the codec reads both the
     * same way; the identifier alone tells them apart.
     */
    public record UploadChunkC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<UploadChunkC2S> ID = id("uploadchunk");
        public static final class_9139<class_2540, UploadChunkC2S> CODEC = jsonCodec(UploadChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ========================================================================
    //  V2 PAYLOADS
    // ========================================================================

    // ── V2 C2S ──────────────────────────────────────────────────────────

    public record V2InitC2S(String json) implements class_8710, JsonHolder {
        /**
         * V2 paths carry a v2 prefix (init versus v2init), so within the shared votivebook
         * namespace they never clash with the V1 identifiers.
         */
        public static final class_8710.class_9154<V2InitC2S> ID = id("v2init");
        public static final class_9139<class_2540, V2InitC2S> CODEC = jsonCodec(V2InitC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2RequestC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2RequestC2S> ID = id("v2request");
        public static final class_9139<class_2540, V2RequestC2S> CODEC = jsonCodec(V2RequestC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2SaveC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2SaveC2S> ID = id("v2save");
        public static final class_9139<class_2540, V2SaveC2S> CODEC = jsonCodec(V2SaveC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * V2SaveChunkC2S has no V1 counterpart; V1 has SaveC2S but no save chunk record.
     */
    public record V2SaveChunkC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2SaveChunkC2S> ID = id("v2savechunk");
        public static final class_9139<class_2540, V2SaveChunkC2S> CODEC = jsonCodec(V2SaveChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2PageC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2PageC2S> ID = id("v2page");
        public static final class_9139<class_2540, V2PageC2S> CODEC = jsonCodec(V2PageC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2UploadC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2UploadC2S> ID = id("v2upload");
        public static final class_9139<class_2540, V2UploadC2S> CODEC = jsonCodec(V2UploadC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2UploadChunkC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2UploadChunkC2S> ID = id("v2uploadchunk");
        public static final class_9139<class_2540, V2UploadChunkC2S> CODEC = jsonCodec(V2UploadChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2LockC2S(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2LockC2S> ID = id("v2lock");
        public static final class_9139<class_2540, V2LockC2S> CODEC = jsonCodec(V2LockC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ── V2 S2C ──────────────────────────────────────────────────────────

    public record V2InitResultS2C(String json) implements class_8710, JsonHolder {
        /**
         * Like every V2 S2C record, it is declared after the V2 C2S records, although registerAll
         * lists it fourth of five in its block.
         */
        public static final class_8710.class_9154<V2InitResultS2C> ID = id("v2initresult");
        public static final class_9139<class_2540, V2InitResultS2C> CODEC = jsonCodec(V2InitResultS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2BookDataS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2BookDataS2C> ID = id("v2bookdata");
        public static final class_9139<class_2540, V2BookDataS2C> CODEC = jsonCodec(V2BookDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2ImageDataS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2ImageDataS2C> ID = id("v2imagedata");
        public static final class_9139<class_2540, V2ImageDataS2C> CODEC = jsonCodec(V2ImageDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2ImagePreviewS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2ImagePreviewS2C> ID = id("v2imagepreview");
        public static final class_9139<class_2540, V2ImagePreviewS2C> CODEC = jsonCodec(V2ImagePreviewS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record V2UploadResultS2C(String json) implements class_8710, JsonHolder {
        public static final class_8710.class_9154<V2UploadResultS2C> ID = id("v2uploadresult");
        public static final class_9139<class_2540, V2UploadResultS2C> CODEC = jsonCodec(V2UploadResultS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ── registration ────────────────────────────────────────────────────

    public static void registerAll() {
        // V1 C2S
        PayloadTypeRegistry.playC2S().register(InitC2S.ID, InitC2S.CODEC);
        // Direction follows the name suffix: the eight V1 C2S records go to playC2S here, and the
        // six V1 S2C records go to playS2C below. A record left out of this method has a codec but
        // is not registered by it.
        PayloadTypeRegistry.playC2S().register(RequestC2S.ID, RequestC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestPreviewC2S.ID, RequestPreviewC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(UploadC2S.ID, UploadC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(UploadChunkC2S.ID, UploadChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(SaveC2S.ID, SaveC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(PageC2S.ID, PageC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(LockC2S.ID, LockC2S.CODEC);

        // V1 S2C
        PayloadTypeRegistry.playS2C().register(OpenBookS2C.ID, OpenBookS2C.CODEC);
        // Reading each record's ID and CODEC here triggers that record's static initialisation,
        // which runs id() and jsonCodec() for it.
        PayloadTypeRegistry.playS2C().register(BookDataS2C.ID, BookDataS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ImageDataS2C.ID, ImageDataS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ImagePreviewS2C.ID, ImagePreviewS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(UploadResultS2C.ID, UploadResultS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(InitResultS2C.ID, InitResultS2C.CODEC);

        // V2 C2S
        PayloadTypeRegistry.playC2S().register(V2InitC2S.ID, V2InitC2S.CODEC);
        // The V2 group repeats the same split with eight C2S records and five S2C records. It has
        // no counterpart to RequestPreviewC2S or OpenBookS2C.
        PayloadTypeRegistry.playC2S().register(V2RequestC2S.ID, V2RequestC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2SaveC2S.ID, V2SaveC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2SaveChunkC2S.ID, V2SaveChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2PageC2S.ID, V2PageC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2UploadC2S.ID, V2UploadC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2UploadChunkC2S.ID, V2UploadChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(V2LockC2S.ID, V2LockC2S.CODEC);

        // V2 S2C
        PayloadTypeRegistry.playS2C().register(V2BookDataS2C.ID, V2BookDataS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(V2ImageDataS2C.ID, V2ImageDataS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(V2ImagePreviewS2C.ID, V2ImagePreviewS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(V2InitResultS2C.ID, V2InitResultS2C.CODEC);
        // After this line all 27 records declared in the class are registered, each exactly once
        // and in the direction its suffix names.
        PayloadTypeRegistry.playS2C().register(V2UploadResultS2C.ID, V2UploadResultS2C.CODEC);
    }
}
