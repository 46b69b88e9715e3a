// Stand-in for the game's client network handler (intermediary class_634): the online player list.
package net.minecraft;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {

    private final Collection<class_640> playerList = new CopyOnWriteArrayList<>();

    public Collection<class_640> method_2880() {
        return playerList;
    }
}
