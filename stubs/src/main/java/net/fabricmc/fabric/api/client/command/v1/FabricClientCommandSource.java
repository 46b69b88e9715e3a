// Stand-in for Fabric API's client command source (command API v1).
package net.fabricmc.fabric.api.client.command.v1;

import net.minecraft.class_2561;

public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);
}
