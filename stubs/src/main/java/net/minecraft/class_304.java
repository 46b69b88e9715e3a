// Stand-in for the game's key binding (intermediary class_304): counts the presses of the key.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {

    private static final Map<String, class_304> BY_TRANSLATION_KEY = new ConcurrentHashMap<>();

    private final AtomicInteger timesPressed = new AtomicInteger();

    public class_304(String translationKey, int code, String category) {
        // The code is ignored here; the game also maps bindings by code.
        BY_TRANSLATION_KEY.put(translationKey, this);
    }

    /** True once for each press not yet taken. */
    public boolean method_1436() {
        return timesPressed.getAndUpdate(n -> Math.max(n - 1, 0)) > 0;
    }

    /** Stand-in only: one press of the key binding with this translation key; false when there is none. */
    public static boolean press(String translationKey) {
        class_304 key = BY_TRANSLATION_KEY.get(translationKey);
        if (key == null) return false;
        key.timesPressed.incrementAndGet();
        return true;
    }
}
