package com.daldelin.custombook;

import com.daldelin.custombook.handlers.PacketManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_9334;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryUtil;

import stubs.BookServer;
import stubs.Example;

/** The game the tests play in: one client with the mod started, joined to one book server stand-in as Steve. */
public final class Game {
    public static final class_310 CLIENT = class_310.method_1551();
    public static final BookServer SERVER = new BookServer();

    static {
        // A failed start makes Game's class initialisation fail, so every test that touches Game
        // fails, not only the first.
        try {
            Example.startMod();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Tests that reconnect, as another player or to other handlers, must reconnect here as
        // Steve afterwards so that later tests use this server again.
        SERVER.connect(CLIENT, "Steve");
    }

    private Game() { }

    /** Puts the stack in the main hand and uses it: the screen that opens, or null. */
    public static class_437 open(class_1799 stack) {
        CLIENT.field_1724.method_6122(class_1268.field_5808, stack);
        return Example.use(CLIENT);
    }

    /** The started mod's packet manager. */
    public static PacketManager packets() {
        return DaldelinCustomBookMod.getInstance().getPacketManager();
    }

    /** Clicks with the left button at {x, y}, the mouse moved there first. */
    public static void click(class_437 screen, int[] at) {
        Example.click(screen, at[0], at[1], 0);
    }

    /** Escape, as the player closes a book, and the tick after it. */
    public static void close(class_437 screen) {
        screen.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        CLIENT.method_1574();
    }

    public static int bookId(class_1799 stack) {
        return stack.method_57824(class_9334.field_49628).method_57461().method_10550("DaldelinBookId");
    }

    /** The channels of the payloads the server received from index on. */
    public static List<String> sentSince(int from) {
        // from must not exceed the list size. Tests read the size before acting, so only what was
        // sent since is listed.
        return SERVER.received.subList(from, SERVER.received.size()).stream().map(BookServer.Received::channel).toList();
    }

    /** The JSON of the last payload the server received on the channel. */
    public static String last(String channel) {
        List<BookServer.Received> all = SERVER.received;
        // Searching from the end makes the newest payload win. The result is null when nothing
        // came on that channel.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).channel().equals(channel)) return all.get(i).json();
        return null;
    }

    /** The strings a frame of the screen draws, the mouse at 0, 0. */
    public static String drawn(class_437 screen) {
        // Texts that contain "|" themselves blur in the joined string. Tests that need exact
        // entries read the frame's texts instead.
        return String.join("|", Example.frame(screen, 0, 0).texts);
    }

    /** Drops the file on the window through the callback the screen registered, then ticks. */
    public static void drop(Path file) {
        long window = CLIENT.method_22683().method_4490();
        // GLFW returns the previous callback when a new one is set, so setting null reads the
        // screen's callback and the next line restores it. If the screen registered none, callback
        // is null and invoke fails.
        GLFWDropCallback callback = GLFW.glfwSetDropCallback(window, null);
        GLFW.glfwSetDropCallback(window, callback);
        // Both native buffers must outlive invoke, because names holds the address of name. The
        // finally frees them even when the callback throws.
        ByteBuffer name = MemoryUtil.memUTF8(file.toString());
        PointerBuffer names = MemoryUtil.memAllocPointer(1).put(0, name);
        try {
            callback.invoke(window, 1, names.address());
            CLIENT.method_1574();
        } finally {
            MemoryUtil.memFree(names);
            MemoryUtil.memFree(name);
        }
    }

    /** A picture of random pixels, written as a file of the format (png or jpg). */
    public static Path picture(int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The seed comes from the size, so the same size always gives the same pixels: 300 x 200
        // seeds 9500. Random pixels barely compress, so the file size follows the pixel count.
        Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        Path file = Files.createTempFile("picture", "." + format);
        // ImageIO names its JPEG writer "jpeg". The file still ends in .jpg.
        ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, file.toFile());
        return file;
    }
}
