/*
 * Injects at the head of method_1812 on class_338, so each message passed to that method is added
 * to ChatMessageQueue as plain text before the method's own body runs.
 */
package com.prirera.dashboard.mixin;

import com.prirera.dashboard.web.ChatMessageQueue;

import net.minecraft.class_2561;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Передаёт каждую строку игрового чата в ChatMessageQueue для /api/chat.
 */
@Mixin(class_338.class)
public class ChatHudMixin {

    @Inject(method = "method_1812(Lnet/minecraft/class_2561;)V", at = @At("HEAD"))
    private void onAddMessage(class_2561 message, CallbackInfo ci) {
        ChatMessageQueue.getInstance().add(message.getString());
    }
}
