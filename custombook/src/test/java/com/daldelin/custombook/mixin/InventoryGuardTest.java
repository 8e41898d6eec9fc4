/*
 * Exercises the inventory screen and writable book mixins by calling their private handlers
 * through reflection with hand-built callback objects. It then reads the cancel flag, the return
 * value and the strings a later render draws. A cancelled middle click or clone on a book from
 * Example.writableBook leaves a warning on that screen instance, and the next render call draws
 * it, so rendered must run after the click handler on the same object. An ordinary stack passes
 * every handler untouched, and using a writable book from the hand is cancelled with a result
 * holding that same stack.
 */
package com.daldelin.custombook.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stubs.Example;

/** Fabric Loader weaves these handlers into Minecraft's classes; here they are called as the woven code calls them. */
class InventoryGuardTest {

    /**
     * Matches by name only, so with overloads the first declared method found is invoked. The
     * arguments must fit its parameters, or invoke throws.
     */
    private static Object call(Object mixin, String name, Object... args) throws Exception {
        for (Method method : mixin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The strings drawn after the inventory screen's render. */
    private static List<String> rendered(HandledScreenMixin screen) throws Exception {
        class_332 context = new class_332();
        // The render callback is built as not cancellable, and the mouse position and delta passed
        // are fixed.
        call(screen, "renderDupeWarning", context, 50, 60, 0f, new CallbackInfo("render", false));
        return context.texts;
    }

    private static HandledScreenMixin screenFocusedOn(class_1799 stack) {
        HandledScreenMixin screen = new HandledScreenMixin();
        // The slot set into field_2787 is the one the middle-click handler inspects.
        screen.field_2787 = new class_1735(stack);
        return screen;
    }

    @Test
    void middleClickOnADaldelinBookIsCancelledAndWarned() throws Exception {
        HandledScreenMixin screen = screenFocusedOn(Example.writableBook("static"));
        CallbackInfoReturnable<Boolean> click = new CallbackInfoReturnable<>("mouseClicked", true);
        // Button 2 is the middle button; the callback is cancellable, so the handler can cancel it
        // and set a return value.
        call(screen, "preventDaldelinBookMiddleClick", 50.0, 60.0, 2, click);
        assertTrue(click.isCancelled());
        // The click is reported as handled with true, and the two-line warning is drawn on the
        // next render.
        assertTrue(click.getReturnValue());
        assertEquals(List.of("§cКниги из этой системы нельзя", "§cдюпать через креативный режим!"), rendered(screen));

        HandledScreenMixin leftClick = screenFocusedOn(Example.writableBook("static"));
        CallbackInfoReturnable<Boolean> left = new CallbackInfoReturnable<>("mouseClicked", true);
        // The same book clicked with button 0 is neither cancelled nor warned about.
        call(leftClick, "preventDaldelinBookMiddleClick", 50.0, 60.0, 0, left);
        assertFalse(left.isCancelled());
        assertEquals(List.of(), rendered(leftClick));
    }

    @Test
    void cloneOfADaldelinBookIsCancelledAndWarned() throws Exception {
        HandledScreenMixin screen = new HandledScreenMixin();
        CallbackInfo clone = new CallbackInfo("onMouseClick", true);
        // A dynamic book is guarded as well: with action field_7796 and button 2, the handler
        // cancels and leaves the warning.
        call(screen, "preventDaldelinBookClone", new class_1735(Example.writableBook("dynamic")), 3, 2, class_1713.field_7796, clone);
        assertTrue(clone.isCancelled());
        assertEquals(2, rendered(screen).size());

        CallbackInfo pickup = new CallbackInfo("onMouseClick", true);
        // With action field_7790 and button 0, the same handler lets the click through.
        call(screen, "preventDaldelinBookClone", new class_1735(Example.writableBook("dynamic")), 3, 0, class_1713.field_7790, pickup);
        assertFalse(pickup.isCancelled());
    }

    @Test
    void anOrdinaryItemIsLeftAlone() throws Exception {
        // A stack built with only a count carries no components, so none of the handlers treats it
        // as a book.
        class_1799 ordinary = new class_1799(1);
        HandledScreenMixin screen = screenFocusedOn(ordinary);
        CallbackInfoReturnable<Boolean> click = new CallbackInfoReturnable<>("mouseClicked", true);
        call(screen, "preventDaldelinBookMiddleClick", 50.0, 60.0, 2, click);
        CallbackInfo clone = new CallbackInfo("onMouseClick", true);
        call(screen, "preventDaldelinBookClone", new class_1735(ordinary), 3, 2, class_1713.field_7796, clone);
        assertFalse(click.isCancelled());
        assertFalse(clone.isCancelled());
        assertEquals(List.of(), rendered(screen));
    }

    @Test
    void usingADaldelinWritableBookSkipsTheVanillaScreen() throws Exception {
        class_746 player = new class_746();
        class_1799 book = Example.writableBook("static");
        player.method_6122(class_1268.field_5808, book);
        CallbackInfoReturnable<class_1271<class_1799>> use = new CallbackInfoReturnable<>("use", true);
        // The hand passed must match the hand holding the book, since the handler checks that
        // stack.
        call(new WritableBookMixin(), "cancelDaldelinBookVanillaGui", new class_638(), player, class_1268.field_5808, use);
        assertTrue(use.isCancelled());
        // The cancelled use returns a result holding the very stack in hand, not a copy.
        assertSame(book, use.getReturnValue().method_5466());

        player.method_6122(class_1268.field_5810, new class_1799(1));
        CallbackInfoReturnable<class_1271<class_1799>> vanilla = new CallbackInfoReturnable<>("use", true);
        call(new WritableBookMixin(), "cancelDaldelinBookVanillaGui", new class_638(), player, class_1268.field_5810, vanilla);
        assertFalse(vanilla.isCancelled());
        // When the stack is left alone, no return value is set and the game's own use code runs.
        assertNull(vanilla.getReturnValue());
    }
}
