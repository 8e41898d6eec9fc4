package net.minecraft;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310): one client with a real hidden window,
 * a task queue that a tick runs, and a connection to a server stand-in.
 */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();

    private final class_1041 window = new class_1041(854, 480);
    private final class_1060 textureManager = new class_1060();
    private final class_3300 resourceManager = id -> Optional
        .ofNullable(class_310.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path()))
        .map(class_3298::new);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;

    /** getInstance */
    public static synchronized class_310 method_1551() {
        // The first call builds the client and its hidden window, so it throws where GLFW cannot
        // start; Minecraft's only returns the instance.
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** setScreen: sets the screen and initialises it with the window's size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.width, window.height);
    }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    /** getResourceManager: reads assets/&lt;namespace&gt;/&lt;path&gt; from the class path. */
    public class_3300 method_1478() { return resourceManager; }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getNetworkHandler: non-null while connected. */
    public class_634 method_1562() { return networkHandler; }

    public void execute(Runnable task) { tasks.add(task); }

    /** tick: runs the queued tasks, then the end-of-tick listeners. */
    public void method_1574() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Joins a world on a server: the player, the world and the connection that hands payloads to the server. */
    public class_634 connect(BiConsumer<class_2960, byte[]> server) {
        field_1724 = new class_746();
        field_1687 = new class_638();
        return networkHandler = new class_634(server);
    }
}
