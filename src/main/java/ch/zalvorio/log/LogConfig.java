package ch.zalvorio.log;

import java.util.HashSet;

/**
 * Log levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error. A null set mutes nothing.
 */
public interface LogConfig {
    byte getLogLevel();

    HashSet<Class<?>> getClassesToMute();

    HashSet<String> getPackagesToMute();
}
