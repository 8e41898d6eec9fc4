package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's PlayerEntity (class_1657): the stacks in hand and the chat messages sent to the player. */
public abstract class class_1657 {
    private class_1799 mainHand = new class_1799(0);
    private class_1799 offHand = new class_1799(0);
    public final List<String> messages = new ArrayList<>();

    /** getMainHandStack */
    public class_1799 method_6047() { return mainHand; }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? mainHand : offHand;
    }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) mainHand = stack; else offHand = stack;
    }

    /** sendMessage */
    public void method_7353(class_2561 message, boolean overlay) {
        // The overlay flag is ignored; in Minecraft an overlay message shows above the hotbar, not
        // in chat.
        messages.add(message.getString());
    }
}
