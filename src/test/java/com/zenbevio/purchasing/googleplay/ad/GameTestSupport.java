package com.zenbevio.purchasing.googleplay.ad;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;

/** What the game-side tests share: reaching a singleton's field, and counting lines of the log. */
public class GameTestSupport {

    /**
     * Used to clear private static singleton fields so each test starts fresh.
     */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** How often text stands in the managers' log and the messages the game receives, read as one. */
    public static int count(String text) {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines from these two tags are counted.
            if (item.tag.equals("AdApi") || item.tag.equals("UnityPlayer")) {
                log.append(item.msg).append('\n');
            }
        }
        // Pattern.quote makes the text match literally. Limit -1 keeps trailing empty pieces, so
        // "a\na\n" split on "a\n" gives 3 pieces and a count of 2.
        return log.toString().split(Pattern.quote(text), -1).length - 1;
    }
}
