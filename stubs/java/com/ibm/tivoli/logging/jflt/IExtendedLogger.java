// Stand-in of the logging toolkit's logger: only the members the probe calls.
// The source is an object or its class name.
package com.ibm.tivoli.logging.jflt;

public interface IExtendedLogger {

    boolean isLogging(LogLevel level);

    void entry(LogLevel level, Object source, String method);

    void exit(LogLevel level, Object source, String method);

    void exit(LogLevel level, Object source, String method, Object result);

    void log(LogLevel level, Object source, String method, String text);

    void exception(LogLevel level, Object source, String method, Throwable t);

    /** Logs the text that key names in the message logger's bundle. */
    void message(LogLevel level, Object source, String method, String key);

    void message(LogLevel level, Object source, String method, String key, Object param);
}
