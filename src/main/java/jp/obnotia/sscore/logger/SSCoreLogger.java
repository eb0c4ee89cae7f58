/*
 * Defines a tagged logger that filters messages by level and hands each surviving message to a
 * replaceable listener. The default listener writes to Android Logcat. Each debug, warn or error
 * call first checks the level. It then reads the caller's class, method, line and thread from the
 * stack, and formats a prefixed text line. Finally it builds a metadata map with level, tag,
 * message, a local timestamp and the exception text, and passes the text and the map to the
 * listener. The level and listener are plain public fields that callers may change at any time.
 */
package jp.obnotia.sscore.logger;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SSCoreLogger {
    // The default logger instance. 
    public static final SSCoreLogger DEFAULT = new SSCoreLogger("SSCore");

    // The development logger instance. 
    public static final SSCoreLogger DEVELOPMENT = new SSCoreLogger("SSCore-Dev", true);

    /**
     * The log levels.
     */
    public enum LogLevel {
        /**
         * Declaration order is the severity order: isLoggable compares ordinals, so DEBUG(0) <
         * WARN(1) < ERROR(2) < OFF(3), and OFF must stay last to silence everything.
         */
        DEBUG,
        WARN,
        ERROR,
        OFF 
    }

    /**
     * An interface which listens the log dispatch.
     */
    public interface OnLogListener {
        /**
         * Called when a log is dispatched.
         */
        void onLog(LogLevel level, String tag, String text, Throwable e,
                Map<String, String> extra);
    }

    public final boolean isDevelopment;
    public final String tag;
    /**
     * Threshold: a message passes only when its level's ordinal is at least this one's.
     */
    public LogLevel level;
    /**
     * Receives every message that passes the level check; assigning another listener replaces the
     * Logcat output rather than adding to it.
     */
    public OnLogListener listener;
    
    /**
     * Constructor.
     */
    public SSCoreLogger(String tag) {
        this(tag, false);
    }
    
    /**
     * Constructor.
     */
    public SSCoreLogger(String tag, boolean isDevelopment) {
        // Starts at OFF, so a new logger, including DEFAULT and DEVELOPMENT, emits nothing until
        // level is lowered.
        this.level = LogLevel.OFF;
        // Maps each level to the matching android.util.Log call; OFF falls to default and prints
        // nothing, and the extra map is ignored here.
        this.listener = (level, logTag, text, e, extra) -> {
            switch (level) {
                case DEBUG:
                    Log.d(logTag, text, e);
                    break;
                case WARN:
                    Log.w(logTag, text, e);
                    break;
                case ERROR:
                    Log.e(logTag, text, e);
                    break;
                default:
                    break;
            }
        };

        this.tag = tag;
        this.isDevelopment = isDevelopment;
    }

    /**
     * Get information of the log caller.
     */
    public static HashMap<String, String> getCallerInfo() {
        // Index 4 is read as the code that called debug/warn/error; this relies on how many frames
        // sit above getCallerInfo, so calling it from anywhere other than directly inside those
        // methods reads the wrong frame.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // With five frames or fewer there is no index 4, so every field but the thread name
        // becomes "unknown".
        if (elements.length <= 4) {
            // Fall back
            HashMap<String, String> values = new HashMap<>();
            values.put("className", "unknown");
            values.put("methodName", "unknown");
            values.put("lineNumber", "unknown");
            values.put("threadName", Thread.currentThread().getName());
            return values;
        }

        StackTraceElement caller = elements[4];

        String className = caller.getClassName();
        // Drops the package; lastIndexOf gives -1 when there is no dot, so substring(0) keeps the
        // whole name. Example: "a.b.MainActivity" becomes "MainActivity", and a nested
        // "a.b.Outer$Inner" becomes "Outer$Inner".
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = caller.getMethodName();
        // StackTraceElement reports a negative number when the line is unknown, and it is stored
        // as that text.
        int lineNumber = caller.getLineNumber();

        HashMap<String, String> values = new HashMap<>();
        values.put("className", className);
        values.put("methodName", methodName);
        values.put("lineNumber", lineNumber + "");
        values.put("threadName", Thread.currentThread().getName());

        return values;
    }

    /**
     * Builds the log metadata.
     */
    public final HashMap<String, String> buildEntry(LogLevel level, Object message,
            Throwable e, HashMap<String, String> values) {
        // Copies the caller-info map so the caller's map is not changed; level, tag, message,
        // timestamp and exception are then added, overwriting any same-named keys.
        HashMap<String, String> entry = new HashMap<>(values);
        entry.put("level", level.name());
        entry.put("tag", tag);
        entry.put("message", ((message == null) ? "" : message.toString()));

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January (0) is stored as 1.
        int month  = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milliSecond = calendar.get(Calendar.MILLISECOND);
        // Uses local time in the default time zone with zero padding; for example hour 9, minute
        // 5, second 7, millisecond 42 gives "09:05:07.042".
        String timestampText = String.format(Locale.getDefault(),
                "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                year, month, day, hour, minute, second, milliSecond);
        entry.put("timestamp", timestampText);

        // An empty string, not null, when no throwable is given, so the map never holds a null
        // value for this key.
        String exceptionText = (e != null) ? e.toString() : "";
        entry.put("exception", exceptionText);

        return entry;
    }
    
    /**
     * Format a log message.
     */
    public static String formatMessage(Object message, HashMap<String, String> values) {
        String className = values.get("className");
        String methodName = values.get("methodName");
        String lineNumber = values.get("lineNumber");
        String threadName = values.get("threadName");

        // Missing keys print as "null". Example: MainActivity, onCreate, "42", thread "main",
        // message "hi" gives "[MainActivity#onCreate:42][main] hi".
        return String.format(Locale.getDefault(),
                "[%s#%s:%s][%s] %s", className, methodName, lineNumber,
                threadName, (message != null) ? message.toString() : "");
    }

    /**
     * Returns true if the message is loggable, otherwise false.
     */
    public final boolean isLoggable(LogLevel level) {
        // Example: with level WARN, isLoggable(DEBUG) is 0 >= 1, false, and isLoggable(ERROR) is 2
        // >= 1, true.
        return level.ordinal() >= this.level.ordinal();
    }

    /**
     * Log a message and exception at debug level.
     */
    public void debug(Object message, Throwable e) {
        LogLevel level = LogLevel.DEBUG;
        // Checked before any stack walk or formatting, so filtered messages cost only this
        // comparison.
        if (!isLoggable(level)) {
            return;
        }

        // Must be called directly here, not through a helper, so that frame index 4 in
        // getCallerInfo is the caller of debug.
        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, e, values);
        listener.onLog(level, tag, text, e, extra);
    }

    /**
     * Log a message at debug level.
     */
    public void debug(Object message) {
        LogLevel level = LogLevel.DEBUG;
        if (!isLoggable(level)) {
            return;
        }

        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, null, values);

        // A null throwable is passed on, so the Logcat call prints no stack trace and the map's
        // exception entry is empty.
        listener.onLog(level, tag, text, null, extra);
    }

    /**
     * Log a message at warning level.
     */
    public void warn(Object message) {
        LogLevel level = LogLevel.WARN;
        // Same flow as debug: filter, read caller frame, format, build the map, then notify the
        // listener.
        if (!isLoggable(level)) {
            return;
        }

        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, null, values);

        listener.onLog(level, tag, text, null, extra);
    }

    /**
     * Log a message and exception at warning level.
     */
    public void warn(Object message, Throwable e) {
        LogLevel level = LogLevel.WARN;
        if (!isLoggable(level)) {
            return;
        }

        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, e, values);

        // The throwable goes to the listener both as an argument and, as its toString text, in the
        // map.
        listener.onLog(level, tag, text, e, extra);
    }

    /**
     * Log a message at error level.
     */
    public void error(Object message) {
        LogLevel level = LogLevel.ERROR;
        if (!isLoggable(level)) {
            return;
        }

        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, null, values);

        listener.onLog(level, tag, text, null, extra);
    }

    /**
     * Log a message and exception at error level.
     */
    public void error(Object message, Throwable e) {
        LogLevel level = LogLevel.ERROR;
        // ERROR is the highest real level, so only OFF suppresses these messages.
        if (!isLoggable(level)) {
            return;
        }

        HashMap<String, String> values = SSCoreLogger.getCallerInfo();
        String text = SSCoreLogger.formatMessage(message, values);
        Map<String, String> extra = buildEntry(level, message, e, values);

        listener.onLog(level, tag, text, e, extra);
    }
}
