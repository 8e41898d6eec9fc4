/*
 * Adds checks to class_465 screens that stop any stack whose custom data has a DaldelinBook key
 * from being taken by a middle click or by a slot action of type field_7796. Each block sets a
 * shared deadline two seconds ahead, and the render injection draws a red two-line warning beside
 * the cursor until that time passes.
 */
package com.daldelin.custombook.mixin;

import java.util.List;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_465.class)
public class HandledScreenMixin {

    @Shadow
    protected class_1735 field_2787;

    @Unique
    private long daldelinBook$warningUntil = 0;

    @Unique
    private static boolean isDaldelinBook(class_1799 stack) {
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom == null) return false;
        class_2487 nbt = custom.method_57461();
        // Only the key's presence is checked, unlike the equals-1 checks in the other two files,
        // so a DaldelinBook value of 0 is blocked here too.
        return nbt.method_10545("DaldelinBook");
    }

    // Блокируем middle-click в инвентаре
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void preventDaldelinBookMiddleClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button == 2 && this.field_2787 != null && this.field_2787.method_7681()) {
            class_1799 stack = this.field_2787.method_7677();
            if (isDaldelinBook(stack)) {
                daldelinBook$warningUntil = System.currentTimeMillis() + 2000;
                // Setting a return value on this cancellable HEAD injection ends mouseClicked at
                // once with true, so none of its own handling runs for the book.
                cir.setReturnValue(true);
            }
        }
    }

    // Блокируем также через onMouseClick с actionType CLONE
    @Inject(method = "onMouseClick(Lnet/minecraft/screen/slot/Slot;IILnet/minecraft/screen/slot/SlotActionType;)V",
            at = @At("HEAD"), cancellable = true)
    private void preventDaldelinBookClone(class_1735 slot, int slotId, int button, class_1713 actionType, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole slot action for book stacks; every other action type
        // passes through unchanged.
        if (actionType == class_1713.field_7796) {
            if (slot != null && slot.method_7681()) {
                class_1799 stack = slot.method_7677();
                if (isDaldelinBook(stack)) {
                    daldelinBook$warningUntil = System.currentTimeMillis() + 2000;
                    ci.cancel();
                }
            }
        }
    }

    // Показываем предупреждение
    @Inject(method = "render", at = @At("TAIL"))
    private void renderDupeWarning(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (System.currentTimeMillis() < daldelinBook$warningUntil) {
            List<class_2561> lines = List.of(
                class_2561.method_30163("§cКниги из этой системы нельзя"),
                class_2561.method_30163("§cдюпать через креативный режим!")
            );
            // Drawn at TAIL, after the screen itself, 30 pixels above the cursor.
            context.method_51434(class_310.method_1551().field_1772, lines, mouseX, mouseY - 30);
        }
    }
}
