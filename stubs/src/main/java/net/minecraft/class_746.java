// Stand-in for the game's client player (intermediary class_746): a sent chat line or command is
// printed as what the server would receive.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 {

    private final GameProfile profile;

    public class_746(GameProfile profile) {
        this.profile = profile;
    }

    public void method_3142(String message) {
        System.out.println("[SEND] " + message);
    }

    public GameProfile method_7334() {
        return profile;
    }
}
