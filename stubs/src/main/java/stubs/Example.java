package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;

/**
 * The host's part, standing in for the game and Fabric Loader: starts the mod as the loader does, joins the
 * book server stand-in, puts a Daldelin writable book in the player's hand, opens it with the use key, types
 * into it, closes it (which saves), opens it again and prints what the server stored and what the book draws.
 * Arguments: the book type (static or dynamic) and the text to type.
 */
public final class Example {
    private static boolean started;

    private Example() { }

    public static void main(String[] args) throws Exception {
        String type = args.length > 0 ? args[0] : "static";
        String text = args.length > 1 ? args[1] : "Hello, book!";
        startMod();
        class_310 client = class_310.method_1551();
        BookServer server = new BookServer();
        server.connect(client, "Steve");
        class_1799 book = writableBook(type);
        client.field_1724.method_6122(class_1268.field_5808, book);

        class_437 screen = use(client);
        click(screen, 300, 150, 0); // into the left page
        type(screen, text);
        screen.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        client.method_1574();

        class_437 reopened = use(client);
        int bookId = book.method_57824(class_9334.field_49628).method_57461().method_10550("DaldelinBookId");
        System.out.println("Book id in the item: " + bookId);
        System.out.println("Stored by the server: " + server.book(bookId).content);
        System.out.println("The reopened book draws: " + String.join(" | ", frame(reopened, 0, 0).texts));
        reopened.method_25419();
    }

    /** Creates the client entrypoint that fabric.mod.json names and starts it, once, as Fabric Loader does. */
    public static synchronized void startMod() throws IOException, ReflectiveOperationException {
        if (started) return;
        try (Reader in = new InputStreamReader(Example.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            // Only the first client entrypoint is run, and only if it is a plain class name;
            // Fabric Loader runs every listed entrypoint and also accepts object entries with an
            // adapter.
            String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        started = true;
    }

    /** A writable book marked as a Daldelin book of the given type. */
    public static class_1799 writableBook(String type) {
        class_2487 nbt = new class_2487();
        nbt.method_10567("DaldelinBook", (byte) 1);
        nbt.method_10582("DaldelinBookType", type);
        class_1799 stack = new class_1799(1);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    /** Presses the use key and ticks until the screen changes (20 ticks at most), then releases it. */
    public static class_437 use(class_310 client) {
        class_437 before = client.field_1755;
        client.field_1690.field_1904.method_23481(true);
        for (int i = 0; i < 20 && client.field_1755 == before; i++) client.method_1574();
        client.field_1690.field_1904.method_23481(false);
        client.method_1574();
        return client.field_1755;
    }

    /** Renders one frame of the screen with the mouse at x, y. */
    public static class_332 frame(class_437 screen, int mouseX, int mouseY) {
        class_332 context = new class_332();
        screen.method_25394(context, mouseX, mouseY, 0);
        return context;
    }

    /** Moves the mouse to x, y (one frame) and clicks there. */
    public static boolean click(class_437 screen, int x, int y, int button) {
        frame(screen, x, y);
        return screen.method_25402(x, y, button);
    }

    /** Types the text as the game hands it to a screen: Enter for a new line, characters for the rest. */
    public static void type(class_437 screen, String text) {
        for (char c : text.toCharArray()) {
            if (c == '\n') screen.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
            else screen.method_25400(c, 0);
        }
    }
}
