// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a key binding that counts presses; click(key) is the key
// press a test makes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        MAP.put(type.getOrCreate(keyCode), this);
    }

    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
