/*
 * Filters each message by the init settings, then by the configured level and mute lists, and
 * writes it to the platform log tagged with the calling class. All settings are static and shared;
 * init and write lock the same class monitor, so a write sees either the old or the new settings,
 * never a mix.
 */
package ch.zalvorio.log;

import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Writes to android.util.Log with the calling class as tag. Until init everything is written.
 * init reads the properties showLogs, logClassSimpleName and dateFormat (an empty format adds no
 * date to the message).
 */
public class Log {
    private static boolean showLogs = true;
    private static boolean logClassSimpleName = false;
    private static SimpleDateFormat dateFormat = null;
    private static LogConfig config = null;

    public static synchronized void init(Reader properties, LogConfig logConfig) {
        Properties p = new Properties();
        try {
            p.load(properties);
        } catch (IOException e) {
            android.util.Log.e("Log", "cannot read log properties: " + e.getMessage());
        }
        // Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "yes"
        // turns logging off.
        showLogs = Boolean.parseBoolean(p.getProperty("showLogs", "true"));
        logClassSimpleName = Boolean.parseBoolean(p.getProperty("logClassSimpleName", "false"));
        String format = p.getProperty("dateFormat", "").trim();
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException out of init.
        dateFormat = format.isEmpty() ? null : new SimpleDateFormat(format);
        config = logConfig;
    }

    public static void v(String message) {
        write(android.util.Log.VERBOSE, 0, message);
    }

    public static void d(String message) {
        write(android.util.Log.DEBUG, 1, message);
    }

    public static void i(String message) {
        write(android.util.Log.INFO, 2, message);
    }

    public static void w(String message) {
        write(android.util.Log.WARN, 3, message);
    }

    public static void e(String message) {
        write(android.util.Log.ERROR, 4, message);
    }

    private static synchronized void write(int priority, int level, String message) {
        // Level numbers run from v 0 to e 4; with getLogLevel 2, v and d are dropped while i, w
        // and e pass.
        if (!showLogs || (config != null && level < config.getLogLevel())) {
            return;
        }
        // [0] is write, [1] the level method, [2] its caller.
        String className = new Throwable().getStackTrace()[2].getClassName();
        // Muting is checked only with a config, so before init no class or package is muted.
        if (config != null && isMuted(className)) {
            return;
        }
        // For "a.b.Foo" the simple form is "Foo"; a name without a dot gives lastIndexOf -1 and is
        // kept whole.
        String tag = logClassSimpleName ? className.substring(className.lastIndexOf('.') + 1) : className;
        if (dateFormat != null) {
            message = dateFormat.format(new Date()) + " " + message;
        }
        android.util.Log.println(priority, tag, message);
    }

    private static boolean isMuted(String className) {
        if (config.getClassesToMute() != null) {
            for (Class<?> c : config.getClassesToMute()) {
                if (c.getName().equals(className)) {
                    return true;
                }
            }
        }
        if (config.getPackagesToMute() != null) {
            for (String p : config.getPackagesToMute()) {
                // The appended dot keeps package "a.b" from muting "a.bc.X", while "a.b.c.X" in a
                // subpackage is still muted.
                if (className.startsWith(p + ".")) {
                    return true;
                }
            }
        }
        return false;
    }
}
