/*
 * Sends log messages to a native logger, tagging each one with the calling frame and its source
 * line, both read from the current stack trace. Levels run from 0 (verbose) to 4 (error), both for
 * messages and for the threshold set through setLogLevel.
 */
package com.brabevel.core.nativecore.wrappers;

public class Plog {
    static {
        // Native LOG and setLoggerLevel resolve against this library, which loads when the class
        // is first used.
        System.loadLibrary("multiplatform");
    }
    public static void e(String msg) {
        internalGeneralLogger(msg,4);
    }

    public static void v(String msg) {
        internalGeneralLogger(msg,0);
    }

    public static void d(String msg) {
        internalGeneralLogger(msg,1);
    }

    public static void w(String msg) {
        internalGeneralLogger(msg,3);
    }

    public static void i(String msg) {
        internalGeneralLogger(msg,2);
    }

    private static native void LOG(String tag, int lineNumber, String msg, int platformFlag);

    private static void internalGeneralLogger(String message, int logLevel) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 is taken as the caller of e, v, d, w or i. Because it counts the frames above
        // it, those methods must call this one directly.
        String callerFrame = stackTrace[4].toString();
        String[] frameParts = callerFrame.split("\\.");
        // For the frame "a.b.Foo.run(Foo.java:42)", the dot split ends in "Foo", "run(Foo",
        // "java:42)", so the tag is "Foo.run(Foo.java:42)".
        String tag = frameParts[frameParts.length - 3] + "." + frameParts[frameParts.length - 2] + "." + frameParts[frameParts.length - 1];
        String[] lineParts = callerFrame.split("(java|kt):");
        int lineNumber;

        if (lineParts.length > 1) {
            // Drops the closing parenthesis, so "42)" becomes 42.
            lineNumber = Integer.valueOf(lineParts[1].substring(0, lineParts[1].length() -1));
            LOG(tag, lineNumber, message, logLevel);
        } else {
            lineParts = callerFrame.split("SourceFile:");
            if (lineParts.length > 1) {
                lineNumber = Integer.valueOf(lineParts[1].substring(0, lineParts[1].length() - 1));
                // "a.b.Foo.run(SourceFile:42)" has one dot fewer at the end, so two parts give
                // "Foo.run(SourceFile:42)".
                tag = frameParts[frameParts.length - 2] + "." + frameParts[frameParts.length - 1];
                LOG(tag, lineNumber, message, logLevel);
            } else {
                LOG(tag, -1, message, logLevel);
            }
        }
    }

    /**
     * A null level throws NullPointerException at the switch.
     */
    public static void setLogLevel(LogLevel logLevel) {
        switch (logLevel) {
        case VERBOSE:
                setLoggerLevel(0);
            break;
            case DEBUG:
                setLoggerLevel(1);
                break;
            case INFO:
                setLoggerLevel(2);
                break;
            case WARNING:
                setLoggerLevel(3);
                break;
            case ERROR:
                setLoggerLevel(4);
                break;
        }
    }

    private static native void setLoggerLevel(int logLevel);

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
