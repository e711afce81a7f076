// Stand-in of the logging toolkit's levels, handed on to java.util.logging.
package com.ibm.tivoli.logging.jflt;

import java.util.logging.Level;

public enum LogLevel {
    DEBUG_MIN(Level.FINER), INFO(Level.INFO), ERROR(Level.SEVERE);

    public final Level level;

    LogLevel(Level level) {
        this.level = level;
    }
}
