/*
 * Drives the static book screen through clicks, key presses, typing, file drops, resizing and
 * closing, then checks what the game server stored and what a reopened screen draws. Each test
 * opens a fresh book from Example.writableBook. Content is read back per spread from the server's
 * book by pageNum: each entry holds the left text, a ###PAGEBREAK### marker and the right text, or
 * a page type with images kept by side. Game.SERVER.received is sized before an action, so that
 * sentSince lists only the channels sent after it.
 */
package com.daldelin.custombook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import stubs.Example;

/** The static book screen, driven as the game drives it. Coordinates are those of an 854 x 480 window. */
class StaticBookTest {
    /**
     * Click points for the two page text areas, the page-turn arrows, the three toolbar buttons,
     * and the left and right choices offered after a picture is dropped.
     */
    private static final int[] LEFT_PAGE = {300, 150};
    private static final int[] RIGHT_PAGE = {500, 200};
    private static final int[] PREV = {500, 340};
    private static final int[] NEXT = {535, 340};
    private static final int[] LOCK = {536, 109};
    private static final int[] FORMAT = {560, 109};
    private static final int[] HELP = {584, 109};
    private static final int[] DROP_LEFT = {380, 250};
    private static final int[] DROP_RIGHT = {470, 250};

    /**
     * Forwards a GLFW key code and modifier bits to the screen's method_25404, with 0 as the
     * middle argument.
     */
    private static void key(class_437 screen, int key, int modifiers) {
        screen.method_25404(key, 0, modifiers);
    }

    /**
     * Scans the server's stored entries for the book in order and returns the first whose pageNum
     * matches, or null when none does.
     */
    private static JsonObject page(int bookId, int pageNum) {
        for (JsonElement page : Game.SERVER.book(bookId).content) {
            if (page.getAsJsonObject().get("pageNum").getAsInt() == pageNum) return page.getAsJsonObject();
        }
        return null;
    }

    @Test
    void textTypedOnBothPagesIsSavedOnCloseAndDrawnWhenReopened() {
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        Example.type(screen, "Hello\nworld");
        // Backspace drops the final d, and two Left presses put the caret between the o and r of
        // worl, so X gives woXrl. Up keeps column 3 and moves to the first line, so Y lands after
        // Hel.
        key(screen, GLFW.GLFW_KEY_BACKSPACE, 0);
        key(screen, GLFW.GLFW_KEY_LEFT, 0);
        key(screen, GLFW.GLFW_KEY_LEFT, 0);
        Example.type(screen, "X");
        key(screen, GLFW.GLFW_KEY_UP, 0);
        Example.type(screen, "Y");
        // With nothing selected, Ctrl+C copies the whole left page, as the text pasted on the
        // right page below shows.
        key(screen, GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
        Game.click(screen, RIGHT_PAGE);
        Example.type(screen, "R ");
        key(screen, GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        // the window is resized, which runs init again
        screen.method_25423(Game.CLIENT, 854, 480);
        Game.close(screen);

        int id = Game.bookId(book);
        // The whole spread is one entry with pageNum 0: the left text, the marker, then "R "
        // followed by the pasted copy of the left page.
        assertEquals("HelYlo\nwoXrl###PAGEBREAK###R HelYlo\nwoXrl", page(id, 0).get("content").getAsString());
        assertNull(Game.CLIENT.field_1755);
        List<String> drawn = Example.frame(Game.open(book), 0, 0).texts;
        // Each line is drawn as its own string, so the right page shows up as R HelYlo and woXrl.
        assertTrue(drawn.containsAll(List.of("HelYlo", "woXrl", "R HelYlo")), drawn.toString());
        Game.close(Game.CLIENT.field_1755);
    }

    @Test
    void aPastedLongLineIsWrappedOverTheLinesItNeeds() {
        String digits = "0123456789".repeat(10);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(digits), null);
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        Game.click(screen, LEFT_PAGE);
        key(screen, GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        Game.close(screen);
        // 24 characters fit on a line of the page
        assertEquals(digits.replaceAll("(.{24})", "$1\n") + "###PAGEBREAK###", page(Game.bookId(book), 0).get("content").getAsString());
    }

    @Test
    void aFullPageRefusesACharacterAndANewLineInItsMiddle() {
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        // 18 lines, all but the last full with 24 characters
        String text = ("x".repeat(24) + "\n").repeat(17) + "x";
        // No page is clicked first, so the typing goes to the left page, as the saved content
        // shows.
        Example.type(screen, text);
        // Up puts the caret inside a full 24-character line. Both the y and the newline must be
        // refused, so the saved text comes back unchanged.
        key(screen, GLFW.GLFW_KEY_UP, 0);
        Example.type(screen, "y\n");
        Game.close(screen);
        assertEquals(text + "###PAGEBREAK###", page(Game.bookId(book), 0).get("content").getAsString());
    }

    @Test
    void eachPageKeepsItsTextAndTheBookReopensOnTheLastPage() {
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        Example.type(screen, "first page");
        // NEXT turns to the next spread, so this text is stored in the entry with pageNum 1.
        Game.click(screen, NEXT);
        Example.type(screen, "second page");
        Game.click(screen, PREV);
        String first = Game.drawn(screen);
        assertTrue(first.contains("first page") && !first.contains("second page"), first);
        Game.click(screen, NEXT);
        Game.close(screen);

        int id = Game.bookId(book);
        // The last message on the page channel carries pageNum 1, the spread the book was left on,
        // so reopening starts there and draws its number 2.
        assertEquals("{\"bookId\":" + id + ",\"pageNum\":1}", Game.last("page"));
        assertEquals("second page###PAGEBREAK###", page(id, 1).get("content").getAsString());
        List<String> reopened = Example.frame(Game.open(book), 0, 0).texts;
        assertTrue(reopened.contains("second page") && reopened.contains("2"), reopened.toString());
        Game.close(Game.CLIENT.field_1755);
    }

    @Test
    void aLockedBookAndABookOfAnotherPlayerOpenReadOnly() {
        class_1799 unlocked = Example.writableBook("static");
        // This book is opened and closed by the default player, Steve, before Alex opens it later
        // in this test.
        Game.open(unlocked).method_25419();
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        Example.type(screen, "sealed");
        Game.click(screen, LOCK);
        Game.close(screen);
        int id = Game.bookId(book);
        // Clicking LOCK sends a lock message with locked true for this book id.
        assertEquals("{\"bookId\":" + id + ",\"locked\":true}", Game.last("lock"));

        int from = Game.SERVER.received.size();
        screen = Game.open(book);
        Example.type(screen, "more");
        // The locked book draws [X], and the text typed into it is not kept.
        assertTrue(Game.drawn(screen).contains("[X]"));
        Game.close(screen);
        // A read-only screen sends only these three channels and no save, so the stored content
        // stays sealed.
        assertEquals(List.of("requestpreview", "request", "page"), Game.sentSince(from));
        assertEquals("sealed###PAGEBREAK###", page(id, 0).get("content").getAsString());

        Game.SERVER.connect(Game.CLIENT, "Alex");
        try {
            from = Game.SERVER.received.size();
            screen = Game.open(unlocked);
            Example.click(screen, LEFT_PAGE[0], LEFT_PAGE[1], 0);
            Example.type(screen, "not mine");
            List<String> drawn = Example.frame(screen, 0, 0).texts;
            // For another player's book, i is still drawn but {} and [ ] are not, and the same
            // three read-only messages are the only ones sent.
            assertTrue(drawn.contains("i") && !drawn.contains("{}") && !drawn.contains("[ ]"), drawn.toString());
            Game.close(screen);
            assertEquals(List.of("requestpreview", "request", "page"), Game.sentSince(from));
        } finally {
            // Restores the default player name, so that later tests open books as Steve.
            Game.SERVER.connect(Game.CLIENT, "Steve");
        }
    }

    @Test
    void theFormatButtonSwitchesFormattingAndTheHelpButtonOpensTheTutorial() {
        class_437 screen = Game.open(Example.writableBook("static"));
        Example.type(screen, "###Title\n|||Middle\n###|||Both\n&cRed");
        // With formatting on, the ### and ||| prefixes are not drawn and &c turns into the §
        // colour code. Each FORMAT click toggles between this and the raw text.
        List<String> formatted = Example.frame(screen, 0, 0).texts;
        assertTrue(formatted.containsAll(List.of("Title", "Middle", "Both", "§cRed")), formatted.toString());
        assertFalse(formatted.contains("###Title"));
        Game.click(screen, FORMAT);
        List<String> plain = Example.frame(screen, 0, 0).texts;
        assertTrue(plain.containsAll(List.of("###Title", "|||Middle", "###|||Both", "&cRed")), plain.toString());
        Game.click(screen, FORMAT);
        assertTrue(Example.frame(screen, 0, 0).texts.contains("Title"));

        Game.click(screen, HELP);
        assertTrue(Game.drawn(screen).contains("Редактор книги"));
        // A left click at 400, 345 closes the tutorial, so its heading is no longer drawn.
        Example.click(screen, 400, 345, 0);
        assertFalse(Game.drawn(screen).contains("Редактор книги"));
        Game.close(screen);
    }

    @Test
    void droppedPicturesAreInsertedUploadedAndShownWhenReopened() throws Exception {
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        int from = Game.SERVER.received.size();
        Game.drop(Game.picture(40, 30, "png"));
        // The dropped png goes onto the left page of spread 0, so the right page stays free for
        // text.
        Game.click(screen, DROP_LEFT);
        Game.click(screen, RIGHT_PAGE);
        Example.type(screen, "beside");
        Path photo = Game.picture(300, 300, "jpg");
        Game.drop(photo);
        Game.click(screen, DROP_RIGHT);
        // The jpg dropped onto the right page is refused, because that page already holds text,
        // and it is kept for the next spread.
        assertTrue(Game.drawn(screen).contains("Нельзя вставить! Есть текст справа. Удалите текст сначала."));

        Game.click(screen, NEXT);
        Game.drop(Game.picture(50, 40, "png"));
        Game.click(screen, DROP_LEFT);
        Game.drop(photo);
        Game.click(screen, DROP_RIGHT);
        Game.close(screen);

        List<String> sent = Game.sentSince(from);
        assertEquals("upload", sent.get(0));
        // The first message sent is upload, followed by at least two uploadchunk messages.
        assertTrue(sent.indexOf("uploadchunk") > 0 && sent.lastIndexOf("uploadchunk") > sent.indexOf("uploadchunk"), sent.toString());
        int id = Game.bookId(book);
        // Image keys count page sides: spread 0 left is 0, spread 1 left is 2 and spread 1 right
        // is 3. Key 1 is absent because the refused drop was never stored.
        assertEquals(Set.of("0", "2", "3"), Game.SERVER.book(id).images.keySet());
        // The jpg is stored as the Base64 encoding of the dropped file's own bytes.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(photo)), Game.SERVER.book(id).images.get("3"));
        assertEquals("IMAGE_LEFT", page(id, 0).get("type").getAsString());
        assertEquals("beside", page(id, 0).get("textContent").getAsString());
        assertEquals("IMAGE_BOTH", page(id, 1).get("type").getAsString());

        class_437 reopened = Game.open(book);
        // The book reopens on its last spread, so PREV is needed to get back to spread 0.
        Game.click(reopened, PREV);
        class_332 first = Example.frame(reopened, 0, 0);
        assertTrue(first.texts.contains("beside"));
        // Texture ids are built from the book id and the image key.
        assertTrue(first.textures.contains(class_2960.method_60655("votivecustombook", "dynamic_page_" + id + "_0")));
        Game.click(reopened, NEXT);
        assertTrue(Example.frame(reopened, 0, 0).textures.containsAll(List.of(
            class_2960.method_60655("votivecustombook", "dynamic_page_" + id + "_2"),
            class_2960.method_60655("votivecustombook", "dynamic_page_" + id + "_3"))));
        Game.close(reopened);
    }

    @Test
    void aPictureIsDeletedThroughTheContextMenu() throws Exception {
        class_1799 book = Example.writableBook("static");
        class_437 screen = Game.open(book);
        Game.drop(Game.picture(40, 30, "png"));
        Game.click(screen, DROP_LEFT);
        Game.click(screen, RIGHT_PAGE);
        Example.type(screen, "keep");
        // A right click (button 1) on the left picture opens a context menu, and the left click
        // just inside it chooses the delete entry.
        Example.click(screen, 300, 200, 1);
        assertTrue(Game.drawn(screen).contains("Удалить картинку"));
        Example.click(screen, 310, 210, 0);
        Game.close(screen);

        JsonObject page = page(Game.bookId(book), 0);
        assertEquals("TEXT", page.get("type").getAsString());
        // With its picture deleted, the entry falls back to TEXT with an empty left side before
        // the marker.
        assertEquals("###PAGEBREAK###keep", page.get("content").getAsString());
    }

    @Test
    void filesThatAreNoSmallPngOrJpgPictureAndPicturesOverTextAreRefused() throws Exception {
        class_437 screen = Game.open(Example.writableBook("static"));
        // The first refused file is a gif by extension that holds png bytes. The second is a png
        // larger than 2 MiB, and the third is a jpg-named file of plain text.
        Path gif = Files.createTempFile("picture", ".gif");
        Files.write(gif, Files.readAllBytes(Game.picture(10, 10, "png")));
        Path large = Game.picture(1000, 1000, "png");
        assertTrue(Files.size(large) > 2 * 1024 * 1024);
        Path text = Files.createTempFile("notes", ".jpg");
        Files.writeString(text, "not a picture");
        for (Path file : List.of(gif, large, text)) {
            Game.drop(file);
            // A refused file never brings up the prompt asking where to insert.
            assertFalse(Game.drawn(screen).contains("Куда вставить?"), file.toString());
        }

        Example.type(screen, "words");
        int from = Game.SERVER.received.size();
        // A valid small png does bring up the prompt, but the left page now holds text.
        Game.drop(Game.picture(10, 10, "png"));
        assertTrue(Game.drawn(screen).contains("Куда вставить?"));
        Game.click(screen, DROP_LEFT);
        assertTrue(Game.drawn(screen).contains("Нельзя вставить! Есть текст слева. Удалите текст сначала."));
        // Nothing is uploaded when the insert is refused.
        assertEquals(List.of(), Game.sentSince(from));
        Game.close(screen);
    }

    @Test
    void aSaveOver32000BytesIsNotSent() {
        class_437 screen = Game.open(Example.writableBook("static"));
        for (int pageNum = 0; pageNum < 7; pageNum++) {
            Game.click(screen, LEFT_PAGE);
            // 432 is 18 lines of 24, a full page, so seven spreads hold 14 full pages, or 6048
            // characters.
            Example.type(screen, "<".repeat(432));
            Game.click(screen, RIGHT_PAGE);
            Example.type(screen, "<".repeat(432));
            Game.click(screen, NEXT);
        }
        int from = Game.SERVER.received.size();
        Game.close(screen);
        // On close only the page message goes out; the save, which is over 32000 bytes, is not
        // sent.
        assertEquals(List.of("page"), Game.sentSince(from));
    }
}
