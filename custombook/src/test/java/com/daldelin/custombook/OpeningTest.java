package com.daldelin.custombook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.custombook.data.BookPage;
import com.daldelin.custombook.data.V2ContentBlock;
import com.daldelin.custombook.data.V2SpreadData;
import com.daldelin.custombook.gui.CustomBookScreen;
import com.daldelin.custombook.gui.CustomBookV2Screen;
import com.daldelin.custombook.handlers.PacketManager;
import com.daldelin.custombook.packets.C2S_SaveBookData;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1043;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

import stubs.Example;

class OpeningTest {

    private static final PacketManager PACKETS = Game.packets();

    private static String base64(Path file) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }

    /**
     * Sends one chunk of a picture from the server on the given channel; the pageNum field carries
     * the texture key, not the page number.
     */
    private static JsonObject image(String channel, int bookId, int key, String base64, int index, int total) {
        JsonObject msg = new JsonObject();
        msg.addProperty("bookId", bookId);
        msg.addProperty("pageNum", key);
        msg.addProperty("base64Chunk", base64);
        msg.addProperty("chunkIndex", index);
        msg.addProperty("totalChunks", total);
        Game.SERVER.send(channel, msg);
        return msg;
    }

    /** The width of the picture registered as the book's texture for the key, or -1 when there is none. */
    private static int textureWidth(String name) {
        // Looks the name up in the votivecustombook namespace and reads the picture's width, so a
        // test can tell a preview from a full picture by size.
        class_1043 texture = (class_1043) Game.CLIENT.method_1531().method_4619(class_2960.method_60655("votivecustombook", name));
        return texture == null ? -1 : texture.method_4525().method_4307();
    }

    /**
     * Only id, type and layout are set; ratios, offsets and order stay at the no-argument
     * constructor's zero.
     */
    private static V2ContentBlock imageBlock(String blockId) {
        V2ContentBlock block = new V2ContentBlock();
        block.setBlockId(blockId);
        block.setType(V2ContentBlock.BlockType.IMAGE);
        block.setLayout(V2ContentBlock.LayoutMode.BLOCK);
        return block;
    }

    @Test
    void aNewStaticBookIsCreatedOnTheServerAndOpened() {
        int from = Game.SERVER.received.size();
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);

        assertInstanceOf(CustomBookScreen.class, screen);
        assertEquals(List.of("init", "requestpreview", "request"), Game.sentSince(from));
        int id = Game.bookId(book);
        assertEquals("static", Game.SERVER.book(id).type);
        assertEquals("{\"bookId\":" + id + "}", Game.last("request"));
        screen.method_25419();
    }

    @Test
    void previewsBeforeTheScreenAndFullImagesInChunksReachAnExistingStaticBook() throws Exception {
        class_1799 book = Example.writableBook("static");
        Game.open(book).method_25419();
        int id = Game.bookId(book);
        // the picture of page 1 is on the server; that of page 0 is still on its way there
        PACKETS.sendUploadImage(id, 1, base64(Game.picture(300, 200, "png")), false);
        PACKETS.sendSaveBook(new C2S_SaveBookData(id, List.of(
            new BookPage(0, BookPage.PageType.IMAGE_LEFT, "", "beside"),
            new BookPage(1, BookPage.PageType.IMAGE_RIGHT, "", ""))));
        image("imagepreview", id, 0, base64(Game.picture(64, 48, "png")), 0, 1);

        class_437 screen = Game.open(book);
        assertTrue(Game.drawn(screen).contains("beside"));
        assertTrue(Example.frame(screen, 0, 0).textures.contains(class_2960.method_60655("votivecustombook", "dynamic_page_" + id + "_0")));
        assertEquals(64, textureWidth("dynamic_page_" + id + "_0"));
        assertEquals(300, textureWidth("dynamic_page_" + id + "_3"));

        String full = base64(Game.picture(300, 300, "png"));
        image("imagedata", id, 0, full.substring(20_000), 1, 2);
        image("imagedata", id, 0, full.substring(0, 20_000), 0, 2);
        image("imagedata", id, 1, base64(Game.picture(50, 50, "png")), 0, 2);
        // Two ticks give the client time to handle the queued chunk payloads before the widths are
        // read.
        Game.CLIENT.method_1574();
        Game.CLIENT.method_1574();
        assertEquals(300, textureWidth("dynamic_page_" + id + "_0"));
        assertEquals(-1, textureWidth("dynamic_page_" + id + "_1"));
        screen.method_25419();
    }

    @Test
    void newAndExistingDynamicBooksOpenWithTheirPictures() throws Exception {
        int from = Game.SERVER.received.size();
        class_1799 book = Example.writableBook("dynamic");
        assertInstanceOf(CustomBookV2Screen.class, Game.open(book));
        assertEquals(List.of("v2init", "v2request"), Game.sentSince(from));
        Game.CLIENT.field_1755.method_25419();

        int id = Game.bookId(book);
        String blockId = UUID.randomUUID().toString();
        V2ContentBlock block = imageBlock(blockId);
        PACKETS.sendUploadImageV2(id, 0, "LEFT", blockId, base64(Game.picture(120, 90, "png")));
        PACKETS.sendSaveBookV2(id, List.of(new V2SpreadData(0, new ArrayList<>(List.of(block)), new ArrayList<>())));
        Game.CLIENT.method_1574();

        class_437 screen = Game.open(book);
        assertInstanceOf(CustomBookV2Screen.class, screen);
        String texture = "v2_block_" + id + "_" + blockId.replace("-", "").substring(0, 16);
        assertEquals(120, textureWidth(texture));
        assertTrue(Example.frame(screen, 0, 0).textures.contains(class_2960.method_60655("votivecustombook", texture)));
        screen.method_25419();
    }

    @Test
    void allPicturesOfABookWithMoreThanFiftyStayLoadedWhileItIsOpen() throws Exception {
        String picture = base64(Game.picture(8, 8, "png"));
        List<String> textures = new ArrayList<>();
        // a static book of 26 spreads with a picture on each side
        class_1799 staticBook = Example.writableBook("static");
        Game.open(staticBook).method_25419();
        int id = Game.bookId(staticBook);
        List<BookPage> pages = new ArrayList<>();
        for (int page = 0; page < 26; page++) {
            PACKETS.sendUploadImage(id, page, picture, true);
            PACKETS.sendUploadImage(id, page, picture, false);
            pages.add(new BookPage(page, BookPage.PageType.IMAGE_BOTH, "", ""));
            textures.addAll(List.of("dynamic_page_" + id + "_" + page * 2, "dynamic_page_" + id + "_" + (page * 2 + 1)));
        }
        PACKETS.sendSaveBook(new C2S_SaveBookData(id, pages));
        class_437 screen = Game.open(staticBook);
        Game.CLIENT.method_1574();
        for (String texture : textures) assertEquals(8, textureWidth(texture), texture);
        screen.method_25419();

        // a dynamic book of 9 spreads with three picture blocks on each page
        textures.clear();
        class_1799 dynamicBook = Example.writableBook("dynamic");
        Game.open(dynamicBook).method_25419();
        id = Game.bookId(dynamicBook);
        List<V2SpreadData> spreads = new ArrayList<>();
        for (int spread = 0; spread < 9; spread++) {
            List<V2ContentBlock> left = new ArrayList<>();
            List<V2ContentBlock> right = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                String blockId = UUID.randomUUID().toString();
                PACKETS.sendUploadImageV2(id, spread, i < 3 ? "LEFT" : "RIGHT", blockId, picture);
                (i < 3 ? left : right).add(imageBlock(blockId));
                textures.add("v2_block_" + id + "_" + blockId.replace("-", "").substring(0, 16));
            }
            spreads.add(new V2SpreadData(spread, left, right));
        }
        PACKETS.sendSaveBookV2(id, spreads);
        screen = Game.open(dynamicBook);
        Game.CLIENT.method_1574();
        for (String texture : textures) assertEquals(8, textureWidth(texture), texture);
        screen.method_25419();
    }

    @Test
    void theServerOpensStaticAndDynamicBooks() {
        class_1799 staticBook = Example.writableBook("static");
        Game.open(staticBook).method_25419();
        class_1799 dynamicBook = Example.writableBook("dynamic");
        Game.open(dynamicBook).method_25419();

        Game.SERVER.openBook(Game.bookId(staticBook));
        Game.CLIENT.method_1574();
        assertInstanceOf(CustomBookScreen.class, Game.CLIENT.field_1755);
        Game.CLIENT.field_1755.method_25419();

        Game.SERVER.openBook(Game.bookId(dynamicBook));
        Game.CLIENT.method_1574();
        assertInstanceOf(CustomBookV2Screen.class, Game.CLIENT.field_1755);
        Game.CLIENT.field_1755.method_25419();
    }

    @Test
    void aRefusedInitOpensNothingAndLeavesTheItemWithoutAnId() {
        AtomicReference<class_634> connection = new AtomicReference<>();
        connection.set(Game.CLIENT.connect((channel, body) -> connection.get().receive(
            class_2960.method_60655("votivebook", "initresult"),
            "{\"success\":false,\"bookId\":0,\"message\":\"No more books\"}".getBytes(StandardCharsets.UTF_8))));
        try {
            class_1799 book = Example.writableBook("static");
            assertNull(Game.open(book));
            assertFalse(book.method_57824(class_9334.field_49628).method_57461().method_10545("DaldelinBookId"));
        } finally {
            Game.SERVER.connect(Game.CLIENT, "Steve");
        }
    }

    @Test
    void anItemThatIsNoDaldelinBookOfAKnownTypeOpensNothing() {
        int from = Game.SERVER.received.size();
        assertNull(Game.open(new class_1799(1)));
        assertNull(Game.open(Example.writableBook("novel")));
        assertEquals(List.of(), Game.sentSince(from));
    }
}
