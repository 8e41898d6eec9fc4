package com.daldelin.custombook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import stubs.Example;

/** The dynamic book screen, driven as the game drives it. Coordinates are those of an 854 x 480 window. */
class DynamicBookTest {
    /**
     * Points inside the two pages that place the text cursor; the left page runs from 264 to 425,
     * 161 px wide, as the later tests rely on.
     */
    private static final int[] LEFT_PAGE = {300, 200};
    private static final int[] RIGHT_PAGE = {480, 250};
    /**
     * The previous and next spread buttons below the pages.
     */
    private static final int[] PREV = {498, 341};
    private static final int[] NEXT = {533, 341};
    /**
     * Lock, format and help sit in one row at y 107, 22 px apart.
     */
    private static final int[] LOCK = {580, 107};
    private static final int[] FORMAT = {558, 107};
    private static final int[] HELP = {536, 107};
    /**
     * Where the click after a drop lands decides which page the dropped picture goes to.
     */
    private static final int[] DROP_LEFT = {380, 250};
    private static final int[] DROP_RIGHT = {470, 250};

    /**
     * Hands a GLFW key code to the screen with 0 for the other two arguments, the same call
     * Game.close makes for Escape.
     */
    private static void key(class_437 screen, int key) {
        screen.method_25404(key, 0, 0);
    }

    /** Drops a picture and inserts it on a side; the upload's answer is handled on the tick. */
    private static void insert(class_437 screen, Path picture, int[] side) {
        // The click must come after the drop, since it places the picture the drop left pending;
        // without the tick that follows, the upload's answer would not be handled before the next
        // step.
        Game.drop(picture);
        Game.click(screen, side);
        Game.CLIENT.method_1574();
    }

    /** Drags with the left button from one point to another, as the game hands a press, a drag and a release. */
    private static void drag(class_437 screen, int fromX, int fromY, int toX, int toY) {
        // The press goes through Example.click with button 0, and the drag is one step carrying
        // the whole distance as its delta, so the screen sees a single move from start to end.
        Example.click(screen, fromX, fromY, 0);
        screen.method_25403(toX, toY, 0, toX - fromX, toY - fromY);
        screen.method_25406(toX, toY, 0);
    }

    /** The blocks the server stored for a side ("leftBlocks" or "rightBlocks") of a spread. */
    private static JsonArray stored(class_1799 book, int spreadNum, String side) {
        // Scans every spread the server holds for this book; when no spread has the number, null
        // comes back and the callers' get fails.
        for (JsonElement spread : Game.SERVER.book(Game.bookId(book)).content) {
            if (spread.getAsJsonObject().get("spreadNum").getAsInt() == spreadNum) return spread.getAsJsonObject().getAsJsonArray(side);
        }
        return null;
    }

    private static JsonObject storedBlock(class_1799 book, String side) {
        // The first block of the given side on spread 0, the spread a new book opens on.
        return stored(book, 0, side).get(0).getAsJsonObject();
    }

    @Test
    void textTypedIntoBlocksOnBothPagesIsSavedOnCloseAndDrawnWhenReopened() {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "Hello\nworld");
        key(screen, GLFW.GLFW_KEY_BACKSPACE);
        key(screen, GLFW.GLFW_KEY_LEFT);
        key(screen, GLFW.GLFW_KEY_LEFT);
        Example.type(screen, "X");
        key(screen, GLFW.GLFW_KEY_HOME);
        key(screen, GLFW.GLFW_KEY_DELETE);
        Example.type(screen, "J");
        key(screen, GLFW.GLFW_KEY_END);
        key(screen, GLFW.GLFW_KEY_RIGHT);
        Example.type(screen, "!");
        Game.click(screen, RIGHT_PAGE);
        Example.type(screen, "right side");
        int from = Game.SERVER.received.size();
        Game.close(screen);

        // Closing sends the page position first and then the whole book in one payload, as this
        // small book fits in one.
        assertEquals(List.of("v2page", "v2save"), Game.sentSince(from));
        assertEquals("Jello\nwoXrl!", storedBlock(book, "leftBlocks").get("content").getAsString());
        assertEquals("right side", storedBlock(book, "rightBlocks").get("content").getAsString());
        // The two lines of the left block are drawn as separate strings, so each is looked for on
        // its own.
        List<String> drawn = Example.frame(Game.open(book), 0, 0).texts;
        assertTrue(drawn.containsAll(List.of("Jello", "woXrl!", "right side")), drawn.toString());
        Game.close(Game.CLIENT.field_1755);
    }

    @Test
    void spreadsTurnAndTheBookReopensOnTheLastSpread() {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "one");
        Game.click(screen, NEXT);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "two");
        Game.click(screen, PREV);
        String first = Game.drawn(screen);
        assertTrue(first.contains("one") && !first.contains("two"), first);
        Game.click(screen, NEXT);
        Game.close(screen);

        // NEXT was clicked before closing, so the position sent on close is spread 1, and the book
        // reopens there.
        assertEquals("{\"bookId\":" + Game.bookId(book) + ",\"spreadNum\":1}", Game.last("v2page"));
        List<String> reopened = Example.frame(Game.open(book), 0, 0).texts;
        assertTrue(reopened.contains("two") && reopened.contains("2"), reopened.toString());
        Game.close(Game.CLIENT.field_1755);
    }

    @Test
    void droppedPicturesBecomeImageBlocksWithTheServersNameAndAspect() throws Exception {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        int from = Game.SERVER.received.size();
        insert(screen, Game.picture(40, 30, "png"), DROP_LEFT);
        // the server's answer names the picture and gives its aspect, here another than the picture's own
        JsonObject answer = new JsonObject();
        // The block id comes from the client's own upload request, so the answer matches the block
        // the screen created.
        String leftId = JsonParser.parseString(Game.last("v2upload")).getAsJsonObject().get("blockId").getAsString();
        answer.addProperty("success", true);
        answer.addProperty("blockId", leftId);
        answer.addProperty("message", leftId + ".png|1.25");
        // 1.25 differs from the picture's own 30 / 40, so the stored value proves the answer
        // replaced it.
        Game.SERVER.send("v2uploadresult", answer);
        insert(screen, Game.picture(150, 300, "png"), DROP_RIGHT);
        Game.close(screen);

        List<String> sent = Game.sentSince(from);
        assertEquals("v2upload", sent.get(0));
        // A later v2uploadchunk than the first shows the picture went up in at least two chunks.
        assertTrue(sent.lastIndexOf("v2uploadchunk") > sent.indexOf("v2uploadchunk"), sent.toString());
        JsonObject left = storedBlock(book, "leftBlocks");
        JsonObject right = storedBlock(book, "rightBlocks");
        assertEquals("IMAGE", left.get("type").getAsString());
        assertEquals(left.get("blockId").getAsString() + ".png", left.get("content").getAsString());
        assertEquals(1.25f, left.get("aspectRatio").getAsFloat());
        assertEquals(right.get("blockId").getAsString() + ".png", right.get("content").getAsString());
        // 300 / 150 = 2.0: the aspect stored without an answer is height over width.
        assertEquals(2.0f, right.get("aspectRatio").getAsFloat());

        List<class_2960> textures = Example.frame(Game.open(book), 0, 0).textures;
        for (JsonObject block : List.of(left, right)) {
            // The texture name joins the book id with the first 16 characters of the block id once
            // its dashes are removed, in the votivecustombook namespace.
            String texture = "v2_block_" + Game.bookId(book) + "_" + block.get("blockId").getAsString().replace("-", "").substring(0, 16);
            assertTrue(textures.contains(class_2960.method_60655("votivecustombook", texture)), texture);
        }
        Game.close(Game.CLIENT.field_1755);
    }

    @Test
    void theToolbarAndTheContextMenuSetLayoutsAndDeleteImageBlocks() throws Exception {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        // a 100 x 100 picture: a block of 80 x 80 at 304, 133, its toolbar B L R X below it from 313, 215
        insert(screen, Game.picture(100, 100, "png"), DROP_LEFT);
        Example.click(screen, 336, 221, 0);
        // float left: the picture now starts at the page's edge, 264
        Example.click(screen, 270, 170, 1);
        assertTrue(Game.drawn(screen).contains("Float Право"));
        // The menu entry chosen here floats the picture right, as the next comment's positions
        // show.
        Example.click(screen, 280, 223, 0);
        // float right: the picture now ends at the page's right edge, from 345; B of its toolbar at 354
        Example.click(screen, 361, 221, 0);
        Game.close(screen);
        assertEquals("BLOCK", storedBlock(book, "leftBlocks").get("layout").getAsString());

        screen = Game.open(book);
        insert(screen, Game.picture(100, 100, "png"), DROP_LEFT);
        // the second picture stands below the first, from 217: X of its toolbar at 361, 299
        Example.click(screen, 368, 305, 0);
        Example.click(screen, 344, 170, 1);
        Example.click(screen, 354, 243, 0);
        Game.close(screen);
        assertEquals(0, stored(book, 0, "leftBlocks").size());
    }

    @Test
    void imageBlocksAreResizedWithinBoundsDraggedAndCarriedToTheOtherPage() throws Exception {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        insert(screen, Game.picture(100, 100, "png"), DROP_LEFT);
        // the bottom right corner of the 80 x 80 block at 304, 133, dragged far to the left
        drag(screen, 380, 209, 280, 209);
        // now 40 x 40 at 324, 133
        drag(screen, 344, 153, 354, 173);
        Game.close(screen);
        JsonObject block = storedBlock(book, "leftBlocks");
        assertEquals(0.25f, block.get("widthRatio").getAsFloat());
        assertEquals(10f, block.get("offsetX").getAsFloat());
        assertEquals(20f, block.get("offsetY").getAsFloat());

        screen = Game.open(book);
        drag(screen, 354, 173, 460, 173);
        Game.close(screen);
        assertEquals(0, stored(book, 0, "leftBlocks").size());
        assertEquals(block.get("blockId"), storedBlock(book, "rightBlocks").get("blockId"));
    }

    /** A new dynamic book with one 80 x 80 picture block at 304, 133 on the left page, dragged once: the block stored on close. */
    private static JsonObject draggedImageBlock(int fromX, int fromY, int toX, int toY) throws Exception {
        // Every call builds a new book, so each corner or move case starts from the same 80 x 80
        // block at width ratio 0.5.
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        insert(screen, Game.picture(100, 100, "png"), DROP_LEFT);
        drag(screen, fromX, fromY, toX, toY);
        Game.close(screen);
        return storedBlock(book, "leftBlocks");
    }

    @Test
    void anImageBlockResizedFromALeftCornerWidensOutwards() throws Exception {
        // its top left corner dragged 30 px to the left on the 161 px page
        assertEquals(0.5f + 30f / 161, draggedImageBlock(306, 135, 276, 135).get("widthRatio").getAsFloat());
    }

    @Test
    void anImageBlockDraggedFarDownStaysHalfOnThePage() throws Exception {
        // the page's bottom at 359: at most half of the block below it
        assertEquals(359 - 40 - 133, draggedImageBlock(344, 173, 344, 473).get("offsetY").getAsFloat());
    }

    @Test
    void typingStaysInItsBlockWhenAnEarlierPictureIsCarriedToTheOtherPage() throws Exception {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        insert(screen, Game.picture(100, 100, "png"), DROP_LEFT);
        // below the 80 x 80 picture at 304, 133: a new text block after it
        Example.click(screen, 300, 300, 0);
        Example.type(screen, "before ");
        drag(screen, 344, 173, 460, 173);
        Example.type(screen, "after");
        Game.close(screen);
        // With the picture carried off, the text block is the left page's first block and holds
        // both typed parts.
        assertEquals("before after", storedBlock(book, "leftBlocks").get("content").getAsString());
    }

    @Test
    void aClickOnACentredLinePutsTheCursorWhereTheLineIsDrawn() {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "|||Middle");
        // "Middle" is drawn centred on the left page (264 to 425), from 326: a click on its "M"
        Example.click(screen, 328, 137, 0);
        Example.type(screen, "X");
        Game.close(screen);
        assertEquals("|||XMiddle", storedBlock(book, "leftBlocks").get("content").getAsString());
    }

    @Test
    void lockFormatAndHelpButtons() throws Exception {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "###Head");
        List<String> formatted = Example.frame(screen, 0, 0).texts;
        assertTrue(formatted.contains("Head") && !formatted.contains("###Head"), formatted.toString());
        Game.click(screen, FORMAT);
        assertTrue(Example.frame(screen, 0, 0).texts.contains("###Head"));

        Game.click(screen, HELP);
        assertTrue(Game.drawn(screen).contains("Редактор книги V2"));
        Example.click(screen, 400, 355, 0);
        assertFalse(Game.drawn(screen).contains("Редактор книги V2"));
        Game.click(screen, HELP);
        key(screen, GLFW.GLFW_KEY_ESCAPE);
        assertFalse(Game.drawn(screen).contains("Редактор книги V2"));
        assertEquals(screen, Game.CLIENT.field_1755);

        Game.click(screen, LOCK);
        assertEquals("{\"bookId\":" + Game.bookId(book) + ",\"locked\":true}", Game.last("v2lock"));
        Game.close(screen);
        screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "more");
        String drawn = Game.drawn(screen);
        assertTrue(drawn.contains("[X]") && !drawn.contains("Перетащите PNG/JPG"), drawn);
        // unlocked again, the open book takes dropped pictures
        Game.click(screen, LOCK);
        int from = Game.SERVER.received.size();
        insert(screen, Game.picture(20, 20, "png"), DROP_RIGHT);
        assertEquals(List.of("v2upload"), Game.sentSince(from));
        Game.close(screen);
        // "more" was typed into the locked book, so the content stored on close is still the first
        // text alone.
        assertEquals("###Head", storedBlock(book, "leftBlocks").get("content").getAsString());
    }

    @Test
    void aLargeBookIsSavedInChunksAndOneOver128ChunksIsRefusedInChat() {
        class_1799 book = Example.writableBook("dynamic");
        class_437 screen = Game.open(book);
        String page = ("<".repeat(25) + "\n").repeat(384);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, page);
        int from = Game.SERVER.received.size();
        Game.close(screen);
        // 9,600 '<' that Gson writes as \u003c: about 58 KB of JSON, 78,000 base64 characters
        assertEquals(List.of("v2page", "v2savechunk", "v2savechunk", "v2savechunk", "v2savechunk"), Game.sentSince(from));
        assertEquals(page, storedBlock(book, "leftBlocks").get("content").getAsString());

        screen = Game.open(book);
        for (int spread = 0; spread < 17; spread++) {
            if (spread > 0) {
                Game.click(screen, LEFT_PAGE);
                Example.type(screen, page);
            }
            Game.click(screen, RIGHT_PAGE);
            Example.type(screen, page);
            Game.click(screen, NEXT);
        }
        from = Game.SERVER.received.size();
        Game.close(screen);
        assertEquals(List.of("v2page"), Game.sentSince(from));
        assertEquals("§cКнига слишком большая — не сохранена. Сократите текст.", Game.CLIENT.field_1724.messages.get(Game.CLIENT.field_1724.messages.size() - 1));
        // The received list spans every test run so far, so this holds the whole session's
        // payloads to 32,000 UTF-8 bytes each.
        assertTrue(Game.SERVER.received.stream().allMatch(r -> r.json().getBytes(StandardCharsets.UTF_8).length <= 32_000));
    }

    @Test
    void filesThatAreNoSmallPngOrJpgPictureAndAFourthPictureOnAPageAreRefused() throws Exception {
        class_437 screen = Game.open(Example.writableBook("dynamic"));
        Path gif = Files.createTempFile("picture", ".gif");
        Path large = Files.createTempFile("large", ".png");
        Files.write(large, new byte[2 * 1024 * 1024 + 1]);
        Path text = Files.createTempFile("notes", ".jpg");
        Files.writeString(text, "not a picture");
        Game.drop(gif);
        assertTrue(Game.drawn(screen).contains("Только PNG/JPG"));
        Game.drop(large);
        assertTrue(Game.drawn(screen).contains("Файл > 2 МБ"));
        Game.drop(text);
        assertTrue(Game.drawn(screen).contains("Неверный формат"));

        for (int i = 0; i < 3; i++) insert(screen, Game.picture(20, 20, "jpg"), DROP_LEFT);
        int from = Game.SERVER.received.size();
        insert(screen, Game.picture(20, 20, "jpg"), DROP_LEFT);
        assertTrue(Game.drawn(screen).contains("Максимум 3 картинки на странице"));
        assertEquals(List.of(), Game.sentSince(from));
        Game.close(screen);
    }
}
