package stubs;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Stand-in for the game server's book plugin, which is not to be had here: books kept in memory.
 * It reads the JSON of each payload the mod sends on namespace "votivebook" and answers with the
 * payloads the mod waits for, computed from what it stored.
 * A static book's pictures are kept by key: page * 2, + 1 for the right side (the key the book screen reads);
 * a dynamic book's pictures by block id.
 */
public class BookServer {
    private static final String NS = "votivebook";
    private static final int CHUNK_SIZE = 20_000;
    private static final int PREVIEW_SIZE = 256;

    /** A payload the server received: its channel path and JSON. */
    public record Received(String channel, String json) { }

    /** A stored book. */
    public static class Book {
        public final int id;
        public final String type;
        public final String owner;
        public boolean locked;
        /** the last page (static) or spread (dynamic) open */
        public int last;
        /** static: pages; dynamic: spreads */
        public JsonArray content = new JsonArray();
        public final Map<String, String> images = new HashMap<>();

        Book(int id, String type, String owner) {
            this.id = id;
            this.type = type;
            this.owner = owner;
        }
    }

    private final Gson gson = new Gson();
    private final Map<Integer, Book> books = new HashMap<>();
    private final Map<String, TreeMap<Integer, String>> chunks = new HashMap<>();
    public final List<Received> received = new ArrayList<>();
    private int nextId = 1;
    private String player;
    private class_634 connection;

    /** The player joins the server with this client. */
    public void connect(class_310 client, String player) {
        this.player = player;
        this.connection = client.connect(this::receive);
    }

    public Book book(int id) {
        return books.get(id);
    }

    /** Opens a book on the client, as when the player uses a lectern that holds it. */
    public void openBook(int bookId) {
        JsonObject msg = new JsonObject();
        msg.addProperty("bookId", bookId);
        msg.addProperty("bookType", books.get(bookId).type);
        send("openbook", msg);
    }

    /** Sends a payload to the client. */
    public void send(String channel, JsonObject message) {
        connection.receive(class_2960.method_60655(NS, channel), gson.toJson(message).getBytes(StandardCharsets.UTF_8));
    }

    private void receive(class_2960 channel, byte[] body) {
        String json = new String(body, StandardCharsets.UTF_8);
        received.add(new Received(channel.path(), json));
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        Book book = msg.has("bookId") ? books.get(msg.get("bookId").getAsInt()) : null;
        switch (channel.path()) {
            case "init" -> initResult("initresult", createBook("static"));
            case "v2init" -> initResult("v2initresult", createBook("dynamic"));
            case "requestpreview" -> sendPreviews(book);
            case "request" -> sendBookData(book);
            case "v2request" -> sendBookDataV2(book);
            case "save" -> book.content = msg.getAsJsonArray("pages");
            case "v2save" -> book.content = msg.getAsJsonArray("spreads");
            case "page" -> book.last = msg.get("pageNum").getAsInt();
            case "v2page" -> book.last = msg.get("spreadNum").getAsInt();
            case "lock", "v2lock" -> book.locked = msg.get("locked").getAsBoolean();
            case "upload" -> storeImage(book, imageKey(msg), msg.get("base64Data").getAsString());
            case "v2upload" -> storeImageV2(book, msg.get("blockId").getAsString(), msg.get("base64Data").getAsString());
            case "uploadchunk" -> {
                String key = imageKey(msg);
                String image = join(book.id + "_" + key, msg);
                if (image != null) storeImage(book, key, image);
            }
            case "v2uploadchunk" -> {
                String blockId = msg.get("blockId").getAsString();
                String image = join(book.id + "_" + blockId, msg);
                if (image != null) storeImageV2(book, blockId, image);
            }
            case "v2savechunk" -> {
                String save = join(msg.get("sessionId").getAsString(), msg);
                if (save != null) {
                    String saveJson = new String(Base64.getDecoder().decode(save), StandardCharsets.UTF_8);
                    book.content = JsonParser.parseString(saveJson).getAsJsonObject().getAsJsonArray("spreads");
                }
            }
            default -> throw new IllegalArgumentException("unknown channel " + channel);
        }
    }

    private Book createBook(String type) {
        Book book = new Book(nextId++, type, player);
        books.put(book.id, book);
        return book;
    }

    private void initResult(String channel, Book book) {
        JsonObject msg = new JsonObject();
        msg.addProperty("success", true);
        msg.addProperty("bookId", book.id);
        msg.addProperty("message", "Book #" + book.id + " created");
        send(channel, msg);
    }

    private static String imageKey(JsonObject msg) {
        return String.valueOf(msg.get("pageNum").getAsInt() * 2 + (msg.get("isLeft").getAsBoolean() ? 0 : 1));
    }

    /** Adds one chunk; the joined data once every chunk of the set has come, else null. */
    private String join(String key, JsonObject msg) {
        TreeMap<Integer, String> parts = chunks.computeIfAbsent(key, k -> new TreeMap<>());
        parts.put(msg.get("chunkIndex").getAsInt(), msg.get("chunkData").getAsString());
        if (parts.size() < msg.get("totalChunks").getAsInt()) return null;
        chunks.remove(key);
        return String.join("", parts.values());
    }

    private void storeImage(Book book, String key, String base64) {
        boolean ok = readImage(base64) != null;
        if (ok) book.images.put(key, base64);
        JsonObject msg = new JsonObject();
        msg.addProperty("success", ok);
        msg.addProperty("message", ok ? "Image saved" : "Not an image");
        send("uploadresult", msg);
    }

    private void storeImageV2(Book book, String blockId, String base64) {
        BufferedImage image = readImage(base64);
        if (image != null) book.images.put(blockId, base64);
        JsonObject msg = new JsonObject();
        msg.addProperty("success", image != null);
        msg.addProperty("blockId", blockId);
        msg.addProperty("message", image != null
            ? blockId + ".png|" + (float) image.getHeight() / image.getWidth() : "Not an image");
        send("v2uploadresult", msg);
    }

    private void sendPreviews(Book book) {
        book.images.forEach((key, base64) -> {
            JsonObject msg = new JsonObject();
            msg.addProperty("bookId", book.id);
            msg.addProperty("pageNum", Integer.parseInt(key));
            msg.addProperty("base64Chunk", preview(base64));
            msg.addProperty("chunkIndex", 0);
            msg.addProperty("totalChunks", 1);
            send("imagepreview", msg);
        });
    }

    /** The picture scaled down to fit PREVIEW_SIZE, as PNG base64 (a small picture is sent as it is). */
    private static String preview(String base64) {
        BufferedImage image = readImage(base64);
        float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(image.getWidth(), image.getHeight()));
        if (scale == 1f) return base64;
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage readImage(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** bookdata: the pages with the pictures of image pages inline, where the book screen reads them. */
    private void sendBookData(Book book) {
        JsonArray pages = new JsonArray();
        for (JsonElement element : book.content) {
            JsonObject page = element.getAsJsonObject().deepCopy();
            int left = page.get("pageNum").getAsInt() * 2;
            switch (page.get("type").getAsString()) {
                case "IMAGE_LEFT" -> page.addProperty("content", book.images.getOrDefault(String.valueOf(left), ""));
                case "IMAGE_RIGHT" -> page.addProperty("content", book.images.getOrDefault(String.valueOf(left + 1), ""));
                case "IMAGE_BOTH" -> {
                    page.addProperty("content", book.images.getOrDefault(String.valueOf(left), ""));
                    page.addProperty("textContent", book.images.getOrDefault(String.valueOf(left + 1), ""));
                }
                default -> { }
            }
            pages.add(page);
        }
        JsonObject msg = bookState(book);
        msg.add("pages", pages);
        msg.addProperty("lastPage", book.last);
        send("bookdata", msg);
    }

    /** v2bookdata, then the picture of each image block in v2imagedata chunks. */
    private void sendBookDataV2(Book book) {
        JsonObject msg = bookState(book);
        msg.add("spreads", book.content);
        msg.addProperty("lastSpread", book.last);
        send("v2bookdata", msg);
        for (JsonElement spread : book.content) {
            for (String side : new String[]{"leftBlocks", "rightBlocks"}) {
                for (JsonElement block : spread.getAsJsonObject().getAsJsonArray(side)) {
                    String blockId = block.getAsJsonObject().get("blockId").getAsString();
                    String image = book.images.get(blockId);
                    if (image != null) sendImageV2(book.id, blockId, image);
                }
            }
        }
    }

    private void sendImageV2(int bookId, String blockId, String base64) {
        int total = (base64.length() + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < total; i++) {
            JsonObject msg = new JsonObject();
            msg.addProperty("bookId", bookId);
            msg.addProperty("blockId", blockId);
            msg.addProperty("base64Chunk", base64.substring(i * CHUNK_SIZE, Math.min(base64.length(), (i + 1) * CHUNK_SIZE)));
            msg.addProperty("chunkIndex", i);
            msg.addProperty("totalChunks", total);
            send("v2imagedata", msg);
        }
    }

    private JsonObject bookState(Book book) {
        JsonObject msg = new JsonObject();
        msg.addProperty("bookId", book.id);
        msg.addProperty("canEdit", book.owner.equals(player));
        msg.addProperty("locked", book.locked);
        return msg;
    }
}
