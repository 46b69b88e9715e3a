// Stand-in for the game client of Minecraft 1.18.2 (intermediary class_310): the members the mod uses,
// a task queue run on the game thread, and the stand-in game's own tick and world join.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {

    private static class_310 instance;

    public final File field_1697;
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;
    private class_642 currentServerEntry;

    public class_310(File gameDir) {
        field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task on the game thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public boolean method_1496() {
        return field_1724 != null && currentServerEntry == null;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    /** Stand-in only: joins a world as this player; without a server entry it is a single-player world. */
    public void join(class_746 player, class_642 server) {
        networkHandler = new class_634();
        networkHandler.method_2880().add(new class_640(player.method_7334()));
        currentServerEntry = server;
        field_1724 = player;
    }

    /** Stand-in only: one game tick, the queued tasks and then START_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
    }
}
