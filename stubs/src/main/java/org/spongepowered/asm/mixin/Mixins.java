// Stand-in for Mixin's Mixins: reads a mixin config and remembers each @Inject handler under the
// name of its target method (intermediary method names are unique); the stand-in game classes call
// those handlers at the start of the method.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {

    private record Handler(Object mixin, Method method) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {
    }

    public static void addConfiguration(String configFile) {
        try (Reader in = new InputStreamReader(Mixins.class.getClassLoader().getResourceAsStream(configFile),
                StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(in).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String side : new String[] {"mixins", "client"}) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) {
                    Class<?> mixinClass = Class.forName(pkg + "." + name.getAsString());
                    Constructor<?> constructor = mixinClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    // Handlers run on an instance made here; real Mixin merges them into the
                    // target class.
                    Object mixin = constructor.newInstance();
                    for (Method method : mixinClass.getDeclaredMethods()) {
                        Inject inject = method.getAnnotation(Inject.class);
                        if (inject == null) continue;
                        method.setAccessible(true);
                        for (String target : inject.method()) {
                            // Targets are matched by name with any descriptor cut off, and @At is
                            // never read; real Mixin honours both.
                            HANDLERS.computeIfAbsent(target.split("\\(")[0], k -> new CopyOnWriteArrayList<>())
                                    .add(new Handler(mixin, method));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mixin config " + configFile + " could not be applied", e);
        }
    }

    /** Stand-in only: calls the handlers injected into this target method with its arguments. */
    public static void callHandlers(String targetMethod, Object... args) {
        for (Handler handler : HANDLERS.getOrDefault(targetMethod, List.of())) {
            Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
            // The CallbackInfo is never cancellable, whereas real Mixin makes it cancellable when
            // @Inject sets cancellable.
            handlerArgs[args.length] = new CallbackInfo(targetMethod, false);
            try {
                handler.method().invoke(handler.mixin(), handlerArgs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + handler.method() + " failed", e);
            }
        }
    }
}
