package com.daldelin.custombook.mixin;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1840;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts class_1840.use before its body runs and, for stacks whose custom data has
 * DaldelinBook equal to 1, returns early so none of the item's own use logic runs.
 */
@Mixin(class_1840.class)
public class WritableBookMixin {

    /**
     * Отменяет использование writable_book с DaldelinBook NBT,
     * не давая открыть ванильный экран книги.
     * Книгу открывает ItemUseHandler.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void cancelDaldelinBookVanillaGui(class_1937 world, class_1657 user, class_1268 hand,
                                             CallbackInfoReturnable<class_1271<class_1799>> cir) {
        class_1799 stack = user.method_5998(hand);
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom != null) {
            class_2487 nbt = custom.method_57461();
            if (nbt.method_10545("DaldelinBook") && nbt.method_10571("DaldelinBook") == 1) {
                // The result wraps the same stack with world.method_8608(), and setting it on the
                // cancellable HEAD injection returns it immediately; stacks without the marker, or
                // with a value other than 1, leave use unchanged.
                cir.setReturnValue(class_1271.method_29237(stack, world.method_8608()));
            }
        }
    }
}
