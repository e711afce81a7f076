// Stand-in of the logging toolkit's factory: its loggers hand on to java.util.logging.
package com.ibm.tivoli.cyn.logging.util;

import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Arrays;
import java.util.logging.Logger;

public class LogUtil {

    public static IExtendedLogger getTraceLogger(String component) {
        return new JulLogger(Logger.getLogger(component));
    }

    /** A logger whose message keys are looked up in the named resource bundle. */
    public static IExtendedLogger getMessageLogger(String component, String bundle) {
        return new JulLogger(Logger.getLogger(component, bundle));
    }

    static class JulLogger implements IExtendedLogger {
        private final Logger logger;

        JulLogger(Logger logger) {
            this.logger = logger;
        }

        private static String name(Object source) {
            return source instanceof String ? (String) source : source.getClass().getName();
        }

        public boolean isLogging(LogLevel level) {
            return logger.isLoggable(level.level);
        }

        public void entry(LogLevel level, Object source, String method) {
            logger.logp(level.level, name(source), method, "ENTRY");
        }

        public void exit(LogLevel level, Object source, String method) {
            logger.logp(level.level, name(source), method, "RETURN");
        }

        public void exit(LogLevel level, Object source, String method, Object result) {
            String text = result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
            logger.logp(level.level, name(source), method, "RETURN " + text);
        }

        public void log(LogLevel level, Object source, String method, String text) {
            logger.logp(level.level, name(source), method, text);
        }

        public void exception(LogLevel level, Object source, String method, Throwable t) {
            logger.logp(level.level, name(source), method, "THROW", t);
        }

        public void message(LogLevel level, Object source, String method, String key) {
            logger.logp(level.level, name(source), method, key);
        }

        public void message(LogLevel level, Object source, String method, String key, Object param) {
            logger.logp(level.level, name(source), method, key, param);
        }
    }
}
