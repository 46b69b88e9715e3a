// Stand-in for the game's start class (net.minecraft.client.main.Main) together with what the Fabric
// loader does at a start: it reads every fabric.mod.json on the class path, adds their mixin configs,
// runs each client entrypoint, joins a world and ticks 20 times a second. Console lines are game input.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v1.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v1.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_2585;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_746;
import org.spongepowered.asm.mixin.Mixins;

public class Main {

    private static volatile boolean running;
    private static Thread game;

    /** Options: --gameDir (default .), --username (default Player), --server (without it a single-player world). */
    public static void main(String[] args) throws Exception {
        class_310 client = start(args);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String input = line;
                    client.execute(() -> console(client, input));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        game.join();
        System.exit(0);
    }

    /** Starts the game with the mods on the class path and its tick thread; also the way tests start it. */
    public static class_310 start(String[] args) throws Exception {
        class_310 client = new class_310(new File(option(args, "--gameDir", ".")));
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            // Only string entries are read; Fabric also accepts objects with config and
            // environment fields.
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                // Only class names with a no-argument constructor work; Fabric also takes object
                // entries and Class::member references.
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);

        // The stub joins a world at once, single-player without --server; the real game opens its
        // title screen when --server is absent and connects to that server otherwise.
        String server = option(args, "--server", null);
        client.join(new class_746(profile(option(args, "--username", "Player"))),
                server == null ? null : new class_642(server));

        running = true;
        game = new Thread(() -> {
            while (running) {
                client.tick();
                try {
                    // Sleeping a fixed 50 ms after each tick keeps the rate under 20 per second;
                    // the real client paces ticks by elapsed time.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        }, "Render thread");
        game.setDaemon(true);
        game.start();
        return client;
    }

    /** One console line, run on the game thread; after quit the game stops at the end of this tick. */
    public static void console(class_310 client, String line) {
        FabricClientCommandSource source = message -> client.field_1705.method_1743().method_1812(message);
        if (line.startsWith("/")) {
            try {
                ClientCommandManager.DISPATCHER.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                client.field_1724.method_3142(line);
            }
        } else if (line.startsWith("key ")) {
            if (!class_304.press(line.substring(4).trim())) System.out.println("No key binding " + line.substring(4));
        } else if (line.startsWith("join ")) {
            client.method_1562().method_2880().add(new class_640(profile(line.substring(5).trim())));
        } else if (line.startsWith("leave ")) {
            String name = line.substring(6).trim();
            client.method_1562().method_2880().removeIf(entry -> entry.method_2966().getName().equals(name));
        } else if (line.equals("quit")) {
            running = false;
        } else {
            client.field_1705.method_1743().method_1812(new class_2585(line));
        }
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }
}
