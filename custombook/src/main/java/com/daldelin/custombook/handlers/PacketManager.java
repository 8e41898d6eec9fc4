/*
 * Connects the client to the server for two book formats. It serializes request objects to JSON,
 * wraps them in payloads and sends them, and it turns incoming JSON payloads back into objects for
 * consumers that other code sets. The constructor registers every receiver once; each receiver
 * copies the JSON off the payload and defers parsing and dispatch to the client thread. Images
 * that arrive in indexed parts are collected per book and page, or per book and block, until the
 * count matches the announced total, then joined in index order and delivered as one single-part
 * message. Previews are cached with timestamps and evicted after five minutes by a throttled
 * sweep, while outgoing images and large saves are split into fixed-size parts that pass through
 * one size-checking send method.
 */
package com.daldelin.custombook.handlers;

import com.google.gson.Gson;
import com.daldelin.custombook.DaldelinCustomBookMod;
import com.daldelin.custombook.data.V2SpreadData;
import com.daldelin.custombook.network.BookPayloads;
import com.daldelin.custombook.packets.C2S_InitBookV2;
import com.daldelin.custombook.packets.C2S_InitializeBook;
import com.daldelin.custombook.packets.C2S_RequestBookData;
import com.daldelin.custombook.packets.C2S_RequestBookV2;
import com.daldelin.custombook.packets.C2S_RequestPreview;
import com.daldelin.custombook.packets.C2S_SaveBookChunkV2;
import com.daldelin.custombook.packets.C2S_SaveBookData;
import com.daldelin.custombook.packets.C2S_SaveBookV2;
import com.daldelin.custombook.packets.C2S_SetPage;
import com.daldelin.custombook.packets.C2S_SetPageV2;
import com.daldelin.custombook.packets.C2S_ToggleLock;
import com.daldelin.custombook.packets.C2S_ToggleLockV2;
import com.daldelin.custombook.packets.C2S_UploadImage;
import com.daldelin.custombook.packets.C2S_UploadImageChunk;
import com.daldelin.custombook.packets.C2S_UploadImageChunkV2;
import com.daldelin.custombook.packets.C2S_UploadImageV2;
import com.daldelin.custombook.packets.S2C_BookData;
import com.daldelin.custombook.packets.S2C_BookDataV2;
import com.daldelin.custombook.packets.S2C_ImageData;
import com.daldelin.custombook.packets.S2C_ImageDataV2;
import com.daldelin.custombook.packets.S2C_InitBookResult;
import com.daldelin.custombook.packets.S2C_InitBookV2Result;
import com.daldelin.custombook.packets.S2C_OpenBook;
import com.daldelin.custombook.packets.S2C_UploadResult;
import com.daldelin.custombook.packets.S2C_UploadResultV2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/**
 * Handles all client-side packet sending and receiving (v1 and v2 book systems).
 */
public class PacketManager {

    /**
     * One Gson instance serves every parse in the receivers and every serialization in the
     * senders.
     */
    private final Gson gson;

    // Chunk size 20KB base64 → ~15KB raw
    private static final int CHUNK_SIZE = 20_000;

    private static final int MAX_DIRECT_SAVE       = 30_000;  // single send if the UTF-8 JSON fits
    private static final int MAX_PAYLOAD           = 32_000;  // packets larger than this are not sent
    /** Maximum number of chunks per save session. */
    private static final int MAX_SAVE_CHUNKS       = 128;

    // Reassembly keyed by "bookId_pageNum"
    private final Map<String, Map<Integer, String>> receivedImageChunks = new ConcurrentHashMap<>();
    /**
     * Shared by v1 and v2 reassembly. v2 keys carry a "_v2_" infix, so the two kinds of key do not
     * collide, and each entry's age decides when its chunk map is dropped.
     */
    private final Map<String, Long> chunkTimestamps = new ConcurrentHashMap<>();  // Track first chunk time
    private static final long CHUNK_TIMEOUT_MS = 30000;  // 30 seconds timeout for incomplete chunks

    // Cached preview data for page transitions (v1)
    private final Map<String, S2C_ImageData> cachedPreviews = new ConcurrentHashMap<>();
    
    // Cached preview data for v2 blocks
    private final Map<String, S2C_ImageDataV2> cachedV2Previews = new ConcurrentHashMap<>();

    /**
     * Each timestamp map mirrors its cache's keys. Eviction walks these maps, so a cache entry is
     * removed only when its key has a timestamp here.
     */
    private final Map<String, Long> previewTimestamps = new ConcurrentHashMap<>();
    private final Map<String, Long> v2PreviewTimestamps = new ConcurrentHashMap<>();
    private static final long PREVIEW_TTL_MS = 300_000; // 5 min
    /**
     * Time of the last eviction sweep; starting at zero lets the first sweep run on the first
     * preview.
     */
    private long lastCleanupMs = 0;

    // Handlers (v1)
    private Consumer<S2C_BookData> bookDataHandler;
    /**
     * Consumers are plain fields set from outside; when one is null, the matching receiver still
     * parses the message and then drops it.
     */
    private Consumer<S2C_UploadResult> uploadResultHandler;
    private Consumer<S2C_InitBookResult> initResultHandler;
    private Consumer<S2C_ImageData> imageDataHandler;

    // Handlers (v2)
    private Consumer<S2C_BookDataV2> bookDataV2Handler;
    private Consumer<S2C_InitBookV2Result> initResultV2Handler;
    private Consumer<S2C_UploadResultV2> uploadResultV2Handler;
    private Consumer<S2C_ImageDataV2> imageDataV2Handler;
    // v2 chunk assembly: bookId_v2_blockId → chunk map
    private final Map<String, Map<Integer, String>> receivedV2ImageChunks = new ConcurrentHashMap<>();

    /**
     * Receivers are registered in the constructor, so the instance must exist before book payloads
     * arrive; handlers can be attached afterwards.
     */
    public PacketManager() {
        this.gson = new Gson();
        registerReceivers();
    }

    /**
     * Every receiver follows one pattern. It reads the JSON string inside the networking callback,
     * then hands parsing and handler calls to the client thread through execute, so consumers run
     * on the client thread and exceptions stay inside safe or the handlers' own catch.
     */
    private void registerReceivers() {

        // ── v1 receivers ──────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.BookDataS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("BookData", () -> {
                S2C_BookData p = gson.fromJson(json, S2C_BookData.class);
                if (bookDataHandler != null) bookDataHandler.accept(p);
            }));
        });

        // The preview is cached before the handler runs, so later page changes can redraw from
        // getCachedPreviews. The key matches the chunk reassembly key; for example, book 7 page 3
        // gives "7_3".
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.ImagePreviewS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("Preview", () -> {
                S2C_ImageData p = gson.fromJson(json, S2C_ImageData.class);
                DaldelinCustomBookMod.LOGGER.info("⚡ Received PREVIEW for page {} (~{}KB)",
                    p.getPageNum(), p.getBase64Chunk().length() / 1024);
                String key = p.getBookId() + "_" + p.getPageNum();
                cachedPreviews.put(key, p);
                previewTimestamps.put(key, System.currentTimeMillis());
                // The sweep runs only when a new preview arrives, so stale entries stay while no
                // previews come in.
                cleanupStalePreviews();
                if (imageDataHandler != null) imageDataHandler.accept(p);
            }));
        });

        // Full-quality images arrive in parts and go through handleImageData, which uses its own
        // try/catch instead of safe.
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.ImageDataS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> handleImageData(json));
        });

        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.UploadResultS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("UploadResult", () -> {
                S2C_UploadResult p = gson.fromJson(json, S2C_UploadResult.class);
                if (uploadResultHandler != null) uploadResultHandler.accept(p);
            }));
        });

        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.InitResultS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("InitResult", () -> {
                S2C_InitBookResult p = gson.fromJson(json, S2C_InitBookResult.class);
                if (initResultHandler != null) initResultHandler.accept(p);
            }));
        });

        // ── v2 receivers ──────────────────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.V2BookDataS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("V2 BookData", () -> {
                S2C_BookDataV2 p = gson.fromJson(json, S2C_BookDataV2.class);
                if (bookDataV2Handler != null) bookDataV2Handler.accept(p);
            }));
        });

        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.V2InitResultS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("V2 InitResult", () -> {
                S2C_InitBookV2Result p = gson.fromJson(json, S2C_InitBookV2Result.class);
                if (initResultV2Handler != null) initResultV2Handler.accept(p);
            }));
        });

        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.V2UploadResultS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("V2 UploadResult", () -> {
                S2C_UploadResultV2 p = gson.fromJson(json, S2C_UploadResultV2.class);
                if (uploadResultV2Handler != null) uploadResultV2Handler.accept(p);
            }));
        });

        // v2 previews are cached under the block ID alone, without the book ID.
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.V2ImagePreviewS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("V2 Preview", () -> {
                S2C_ImageDataV2 p = gson.fromJson(json, S2C_ImageDataV2.class);
                DaldelinCustomBookMod.LOGGER.info("V2 preview received for block {}", p.getBlockId());
                cachedV2Previews.put(p.getBlockId(), p);
                v2PreviewTimestamps.put(p.getBlockId(), System.currentTimeMillis());
                cleanupStalePreviews();
                if (imageDataV2Handler != null) imageDataV2Handler.accept(p);
            }));
        });

        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.V2ImageDataS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> handleImageDataV2(json));
        });

        // No consumer field is used here: the book is opened directly through the mod's item-use
        // handler with the ID and type from the message.
        ClientPlayNetworking.registerGlobalReceiver(BookPayloads.OpenBookS2C.ID, (payload, ctx) -> {
            String json = payload.json();
            ctx.client().execute(() -> safe("OpenBook", () -> {
                S2C_OpenBook p = gson.fromJson(json, S2C_OpenBook.class);
                DaldelinCustomBookMod.getInstance().getItemUseHandler().openBookById(p.getBookId(), p.getBookType());
            }));
        });
    }

    /**
     * Runs at most once per 30 seconds. An entry is dropped once more than PREVIEW_TTL_MS has
     * passed since it was stored; stored at t=0, it survives a sweep at exactly t=300,000 ms
     * because the difference must be greater, and goes at the next sweep after that.
     */
    private void cleanupStalePreviews() {
        long now = System.currentTimeMillis();
        if (now - lastCleanupMs < 30_000) return;
        lastCleanupMs = now;
        // Deleting the cache entry inside the removeIf predicate keeps the timestamp map and the
        // cache in step in a single pass.
        previewTimestamps.entrySet().removeIf(e -> {
            if (now - e.getValue() <= PREVIEW_TTL_MS) return false;
            cachedPreviews.remove(e.getKey());
            return true;
        });
        v2PreviewTimestamps.entrySet().removeIf(e -> {
            if (now - e.getValue() <= PREVIEW_TTL_MS) return false;
            cachedV2Previews.remove(e.getKey());
            return true;
        });
    }

    /** Runs the work and logs any exception instead of propagating it. */
    private void safe(String label, Runnable r) {
        // Only Exception is caught, so Errors still propagate. The stack trace is logged and the
        // failure ends only this one task.
        try { r.run(); } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error processing {}: {}", label, e.getMessage(), e);
        }
    }

    // ── v1 image chunk assembly ───────────────────────────────────────
    private void handleImageData(String json) {
        // Any failure is caught and logged with its message only, without the stack trace that
        // safe records.
        try {
            S2C_ImageData packet = gson.fromJson(json, S2C_ImageData.class);
            String key = packet.getBookId() + "_" + packet.getPageNum();
            long now = System.currentTimeMillis();

            // Expiry is measured from each session's first chunk, so a transfer that takes more
            // than 30 seconds in total is discarded even while chunks are still arriving.
            // retainAll then drops every chunk map whose timestamp was just removed.
            chunkTimestamps.entrySet().removeIf(e -> now - e.getValue() > CHUNK_TIMEOUT_MS);
            receivedImageChunks.keySet().retainAll(chunkTimestamps.keySet());

            // putIfAbsent on both maps starts a session only for a new key, so later chunks keep
            // the original start time.
            receivedImageChunks.putIfAbsent(key, new ConcurrentHashMap<>());
            chunkTimestamps.putIfAbsent(key, now);

            Map<Integer, String> chunks = receivedImageChunks.get(key);
            // Storing by index means a repeated chunk overwrites itself instead of raising the
            // count. Out-of-order arrival works because assembly reads indices from 0 upward.
            chunks.put(packet.getChunkIndex(), packet.getBase64Chunk());

            // Only log first, last, and every 10th chunk
            if (packet.getChunkIndex() == 0 || (packet.getChunkIndex() + 1) % 10 == 0 || 
                packet.getChunkIndex() == packet.getTotalChunks() - 1) {
                // Logs index 0, indices 9, 19, 29 and so on (shown as 10, 20, 30), and the final
                // index.
                DaldelinCustomBookMod.LOGGER.info("Received FULL chunk {}/{} for page {}",
                    packet.getChunkIndex() + 1, packet.getTotalChunks(), packet.getPageNum());
            }

            // Completion is judged by count alone, against the total in the latest chunk. For
            // example, a 45,000-character image sent as 3 chunks completes once indices 0, 1 and 2
            // are all present, in any order.
            if (chunks.size() == packet.getTotalChunks()) {
                // Presizes the buffer to the largest possible length when each part is at most
                // CHUNK_SIZE characters.
                StringBuilder fullBase64 = new StringBuilder(packet.getTotalChunks() * CHUNK_SIZE);
                for (int i = 0; i < packet.getTotalChunks(); i++) {
                    fullBase64.append(chunks.get(i));
                }
                // Session state is removed before the handler runs, so a handler that throws does
                // not leave a finished session behind.
                receivedImageChunks.remove(key);
                chunkTimestamps.remove(key);

                DaldelinCustomBookMod.LOGGER.info("✓ FULL QUALITY assembled for page {}", packet.getPageNum());
                if (imageDataHandler != null) {
                    // The joined image is passed on as chunk 0 of 1, the same shape a preview has,
                    // so one handler serves both.
                    imageDataHandler.accept(new S2C_ImageData(
                        packet.getBookId(), packet.getPageNum(), fullBase64.toString(), 0, 1));
                }
            }
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error processing image data: {}", e.getMessage());
        }
    }

    // ── v2 image chunk assembly ───────────────────────────────────────
    private void handleImageDataV2(String json) {
        try {
            S2C_ImageDataV2 packet = gson.fromJson(json, S2C_ImageDataV2.class);
            // For example, book 7 with block "b1" gives the key "7_v2_b1".
            String key = packet.getBookId() + "_v2_" + packet.getBlockId();
            long now = System.currentTimeMillis();

            // chunkTimestamps is shared with the v1 path, so this sweep also expires v1 sessions,
            // and the v1 sweep expires v2 sessions.
            chunkTimestamps.entrySet().removeIf(e -> now - e.getValue() > CHUNK_TIMEOUT_MS);
            receivedV2ImageChunks.keySet().retainAll(chunkTimestamps.keySet());

            receivedV2ImageChunks.putIfAbsent(key, new ConcurrentHashMap<>());
            chunkTimestamps.putIfAbsent(key, now);

            Map<Integer, String> chunks = receivedV2ImageChunks.get(key);
            chunks.put(packet.getChunkIndex(), packet.getBase64Chunk());

            // Uses the same count-based completion as v1, but logs no progress on this path.
            if (chunks.size() == packet.getTotalChunks()) {
                StringBuilder fullBase64 = new StringBuilder(packet.getTotalChunks() * CHUNK_SIZE);
                for (int i = 0; i < packet.getTotalChunks(); i++) {
                    fullBase64.append(chunks.get(i));
                }
                receivedV2ImageChunks.remove(key);
                chunkTimestamps.remove(key);

                S2C_ImageDataV2 fullImage = new S2C_ImageDataV2(
                    packet.getBookId(), packet.getBlockId(), fullBase64.toString(), 0, 1);
                // The full image replaces the block's preview in the cache and refreshes its
                // timestamp, so later lookups get full quality; no sweep runs here.
                cachedV2Previews.put(packet.getBlockId(), fullImage);
                v2PreviewTimestamps.put(packet.getBlockId(), System.currentTimeMillis());
                if (imageDataV2Handler != null) imageDataV2Handler.accept(fullImage);
            }
        } catch (Exception e) {
            DaldelinCustomBookMod.LOGGER.error("Error processing V2 image data: {}", e.getMessage());
        }
    }

    // ── v1 senders ────────────────────────────────────────────────────

    public void sendInitBook() {
        // Like most senders here, this discards send's result, so a packet that is not sent is
        // only logged.
        send(new BookPayloads.InitC2S(gson.toJson(new C2S_InitializeBook())));
    }

    public void sendRequestPreview(int bookId) {
        send(new BookPayloads.RequestPreviewC2S(gson.toJson(new C2S_RequestPreview(bookId))));
        DaldelinCustomBookMod.LOGGER.info("⚡ Requesting previews for book #{}", bookId);
    }

    public void sendRequestBook(int bookId) {
        send(new BookPayloads.RequestC2S(gson.toJson(new C2S_RequestBookData(bookId))));
    }

    public void sendUploadImage(int bookId, int pageNum, String base64Data, boolean isLeft) {
        // The threshold counts characters of the base64 string. For example, 50,001 characters
        // become ceil(50001/20000) = 3 chunks covering [0,20000), [20000,40000) and [40000,50001).
        if (base64Data.length() <= CHUNK_SIZE) {
            send(new BookPayloads.UploadC2S(gson.toJson(new C2S_UploadImage(bookId, pageNum, base64Data, isLeft))));
        } else {
            // Math.ceil on floating division rounds up, so a final partial chunk is counted.
            int totalChunks = (int) Math.ceil((double) base64Data.length() / CHUNK_SIZE);
            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                int end = Math.min(start + CHUNK_SIZE, base64Data.length());
                C2S_UploadImageChunk chunkPacket = new C2S_UploadImageChunk(
                    bookId, pageNum, base64Data.substring(start, end), i, totalChunks, isLeft);
                // Each part is sent as soon as it is built. A failed send is not noticed, so the
                // later parts still go out.
                send(new BookPayloads.UploadChunkC2S(gson.toJson(chunkPacket)));
                DaldelinCustomBookMod.LOGGER.info("Sent chunk {}/{}", i + 1, totalChunks);
            }
        }
    }

    public void sendSaveBook(C2S_SaveBookData packet) {
        send(new BookPayloads.SaveC2S(gson.toJson(packet)));
    }

    public void sendSetPage(int bookId, int pageNum) {
        send(new BookPayloads.PageC2S(gson.toJson(new C2S_SetPage(bookId, pageNum))));
    }

    // ── v2 senders ────────────────────────────────────────────────────

    public void sendSetPageV2(int bookId, int spreadNum) {
        send(new BookPayloads.V2PageC2S(gson.toJson(new C2S_SetPageV2(bookId, spreadNum))));
    }

    public void sendToggleLock(int bookId, boolean locked) {
        send(new BookPayloads.LockC2S(gson.toJson(new C2S_ToggleLock(bookId, locked))));
    }

    public void sendInitBookV2() {
        send(new BookPayloads.V2InitC2S(gson.toJson(new C2S_InitBookV2())));
    }

    public void sendRequestBookV2(int bookId) {
        send(new BookPayloads.V2RequestC2S(gson.toJson(new C2S_RequestBookV2(bookId))));
    }

    /**
     * Save all spreads: direct v2save when UTF-8 JSON fits MAX_DIRECT_SAVE,
     * otherwise base64 in v2savechunk parts.
     */
    public boolean sendSaveBookV2(int bookId, List<V2SpreadData> spreads) {
        // The size test uses UTF-8 bytes rather than string length, because non-ASCII text takes
        // more than one byte per character; send measures payloads the same way.
        String json = gson.toJson(new C2S_SaveBookV2(bookId, spreads));
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        // Any JSON at or under this size also passes the MAX_PAYLOAD check in send.
        if (raw.length <= MAX_DIRECT_SAVE) {
            return send(new BookPayloads.V2SaveC2S(json));
        }
        // Encoding the raw UTF-8 bytes keeps the exact bytes recoverable, at a 4/3 size cost. For
        // example, 90,000 B of JSON becomes 120,000 characters, which is 6 chunks.
        String base64 = Base64.getEncoder().encodeToString(raw);
        // A fresh random identifier groups all the parts of this one save.
        String sessionId = UUID.randomUUID().toString();
        int totalChunks = (int) Math.ceil((double) base64.length() / CHUNK_SIZE);
        // The limit is checked before anything is sent. 128 chunks of 20,000 characters cap a
        // chunked save at 2,560,000 base64 characters, about 1,920,000 bytes of JSON.
        if (totalChunks > MAX_SAVE_CHUNKS) {
            DaldelinCustomBookMod.LOGGER.error(
                "Save book #{}: {} chunks > limit {} — not sent",
                bookId, totalChunks, MAX_SAVE_CHUNKS);
            return false;
        }
        // Checked before the first part, so a server without the chunk channel receives no partial
        // save.
        if (!ClientPlayNetworking.canSend(BookPayloads.V2SaveChunkC2S.ID)) {
            DaldelinCustomBookMod.LOGGER.error(
                "Save book #{}: server does not accept v2savechunk — not sent (update plugin)", bookId);
            return false;
        }
        DaldelinCustomBookMod.LOGGER.info(
            "Large save book #{}: {} B JSON -> {} chunks (session {})",
            bookId, raw.length, totalChunks, sessionId);
        for (int i = 0; i < totalChunks; i++) {
            int start = i * CHUNK_SIZE;
            int end = Math.min(start + CHUNK_SIZE, base64.length());
            C2S_SaveBookChunkV2 chunkPacket = new C2S_SaveBookChunkV2(
                bookId, sessionId, base64.substring(start, end), i, totalChunks);
            // Stops at the first refused part and returns false; parts already sent are not
            // recalled.
            if (!send(new BookPayloads.V2SaveChunkC2S(gson.toJson(chunkPacket)))) {
                return false;
            }
        }
        return true;
    }

    public void sendToggleLockV2(int bookId, boolean locked) {
        send(new BookPayloads.V2LockC2S(gson.toJson(new C2S_ToggleLockV2(bookId, locked))));
    }

    /**
     * Splits the same way as sendUploadImage, but logs nothing per chunk and returns no result.
     */
    public void sendUploadImageV2(int bookId, int spreadNum, String pageSide, String blockId, String base64Data) {
        if (base64Data.length() <= CHUNK_SIZE) {
            send(new BookPayloads.V2UploadC2S(gson.toJson(
                new C2S_UploadImageV2(bookId, spreadNum, pageSide, blockId, base64Data))));
        } else {
            int totalChunks = (int) Math.ceil((double) base64Data.length() / CHUNK_SIZE);
            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                int end = Math.min(start + CHUNK_SIZE, base64Data.length());
                C2S_UploadImageChunkV2 chunkPacket = new C2S_UploadImageChunkV2(
                    bookId, spreadNum, pageSide, blockId, base64Data.substring(start, end), i, totalChunks);
                send(new BookPayloads.V2UploadChunkC2S(gson.toJson(chunkPacket)));
            }
        }
    }

    /**
     * Returns whether the payload was handed to Fabric networking. It returns false when
     * class_310.method_1551().method_1562() yields null, or when a JSON payload is over
     * MAX_PAYLOAD.
     */
    private boolean send(class_8710 payload) {
        if (class_310.method_1551().method_1562() == null) {
            DaldelinCustomBookMod.LOGGER.warn("Cannot send packet — not connected to server");
            return false;
        }
        // Only payloads that implement BookPayloads.JsonHolder are size-checked, counting UTF-8
        // bytes. For example, 16,000 two-byte characters make 32,000 B and pass, while 16,001 make
        // 32,002 B and are refused.
        if (payload instanceof BookPayloads.JsonHolder holder) {
            int bytes = holder.json().getBytes(StandardCharsets.UTF_8).length;
            if (bytes > MAX_PAYLOAD) {
                DaldelinCustomBookMod.LOGGER.error(
                    "Packet {} = {} B > limit {} — not sent (would kick)",
                    payload.getClass().getSimpleName(), bytes, MAX_PAYLOAD);
                return false;
            }
        }
        ClientPlayNetworking.send(payload);
        return true;
    }

    // ── Handler setters ───────────────────────────────────────────────
    public void setBookDataHandler(Consumer<S2C_BookData> handler)   { this.bookDataHandler = handler; }
    /**
     * Each setter replaces the previous consumer. Null stops dispatch for that message type, while
     * parsing still happens.
     */
    public void setUploadResultHandler(Consumer<S2C_UploadResult> h) { this.uploadResultHandler = h; }
    public void setInitResultHandler(Consumer<S2C_InitBookResult> h) { this.initResultHandler = h; }
    public void setImageDataHandler(Consumer<S2C_ImageData> h)       { this.imageDataHandler = h; }

    public void setBookDataV2Handler(Consumer<S2C_BookDataV2> h)        { this.bookDataV2Handler = h; }
    public void setInitResultV2Handler(Consumer<S2C_InitBookV2Result> h){ this.initResultV2Handler = h; }
    public void setUploadResultV2Handler(Consumer<S2C_UploadResultV2> h){ this.uploadResultV2Handler = h; }
    public void setImageDataV2Handler(Consumer<S2C_ImageDataV2> h)      { this.imageDataV2Handler = h; }

    // ── v1 cache getters ──────────────────────────────────────────────
    public Map<String, S2C_ImageData> getCachedPreviews() { return new HashMap<>(cachedPreviews); }
    /**
     * Clears only the cache; previewTimestamps keeps its entries until the sweep ages them out.
     */
    public void clearCachedPreviews() {
        DaldelinCustomBookMod.LOGGER.info("Clearing {} cached previews", cachedPreviews.size());
        cachedPreviews.clear();
    }

    // ── v2 cache getters ──────────────────────────────────────────────
    public Map<String, S2C_ImageDataV2> getCachedV2Previews() { return new HashMap<>(cachedV2Previews); }
    /**
     * Also removes the full images that handleImageDataV2 stored in this cache.
     */
    public void clearCachedV2Previews() { cachedV2Previews.clear(); }
    /**
     * Drops every unfinished v1 and v2 transfer together with all session start times. It does
     * nothing when neither chunk map holds a session.
     */
    public void clearPendingChunks() {
        if (!receivedImageChunks.isEmpty() || !receivedV2ImageChunks.isEmpty()) {
            DaldelinCustomBookMod.LOGGER.info("Clearing {} pending V1 chunks + {} V2 chunks",
                receivedImageChunks.size(), receivedV2ImageChunks.size());
            receivedImageChunks.clear();
            receivedV2ImageChunks.clear();
            chunkTimestamps.clear();
        }
    }
}
