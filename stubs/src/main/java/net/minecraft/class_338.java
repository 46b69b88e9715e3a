// Stand-in for the game's chat HUD (intermediary class_338): runs the mixin handlers injected into
// method_1812, then shows the line on the console.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_338 {

    public void method_1812(class_2561 message) {
        Mixins.callHandlers("method_1812", message);
        System.out.println("[CHAT] " + message.getString());
    }
}
