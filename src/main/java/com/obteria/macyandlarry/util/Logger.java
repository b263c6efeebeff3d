/*
 * Static logging facade over android.util.Log. Every static call is dropped unless enabled is
 * true; otherwise it goes to the single instance, which checks logLevel and prefixes the message
 * with the caller's file and line. All output uses one tag, "unxin" unless setTag changes it.
 */
package com.obteria.macyandlarry.util;

import android.util.Log;

/**
 * 
 * @Title: Logger.java
 */
public class Logger {
    /**
     * Off by default; while it is false nothing is logged, whatever logLevel is.
     */
    public static boolean enabled = false;
    /** 日志打印等级 */
    private static int logLevel = Log.VERBOSE;

    static private Logger instance = new Logger();

    private String tag = "unxin";

    private Logger() {
    }

    static public Logger getInstance() {
        return instance;
    }

    static public void logException(Exception e) {
        if (Logger.enabled) {
            instance.printException(e);
        }
    }

    static public void info(Object message) {
        if (Logger.enabled) {
            instance.printInfo(message);
        }
    }

    static public void warn(Object message) {
        if (Logger.enabled) {
            instance.printWarn(message);
        }
    }

    static public void error(Object message) {
        if (Logger.enabled) {
            instance.printError(message);
        }
    }

    static public void debug(Object message) {
        if (Logger.enabled) {
            instance.printDebug(message);
        }
    }

    static public void verbose(Object message) {
        if (Logger.enabled) {
            instance.printVerbose(message);
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The level check compares Log priorities, so at VERBOSE every print method passes; raising
     * logLevel to Log.WARN would leave only warn, error and exception output. A typical line reads
     * "[Foo.java:42] - message".
     */
    private void printInfo(Object message) {
        if (logLevel <= Log.INFO) {
            String str = getCallerLocation();
            if (str != null) {
                str = str + " - " + message;
            } else {
                str = message.toString();
            }
            Log.i(tag, str);
        }
    }

    private void printVerbose(Object message) {
        if (logLevel <= Log.VERBOSE) {
            String str = getCallerLocation();
            if (str != null) {
                str = str + " - " + message;
            } else {
                str = message.toString();
            }
            Log.v(tag, str);
        }
    }

    private void printWarn(Object message) {
        if (logLevel <= Log.WARN) {
            String str = getCallerLocation();
            if (str != null) {
                str = str + " - " + message;
            } else {
                str = message.toString();
            }
            Log.w(tag, str);
        }
    }

    private void printError(Object message) {
        if (logLevel <= Log.ERROR) {
            String str = getCallerLocation();
            if (str != null) {
                str = str + " - " + message;
            } else {
                str = message.toString();
            }
            Log.e(tag, str);
        }
    }

    private void printDebug(Object message) {
        if (logLevel <= Log.DEBUG) {
            String str = getCallerLocation();
            if (str != null) {
                str = str + " - " + message;
            } else {
                str = message.toString();
            }
            Log.d(tag, str);
        }
    }

    /**
     * Builds one entry: the caller location and exception text first, then one "[ File:line ]"
     * line per stack frame, joined with \r\n and logged at error priority.
     */
    private void printException(Exception e) {
        if (logLevel <= Log.ERROR) {
            StringBuffer sb = new StringBuffer();
            String info = getCallerLocation();
            StackTraceElement[] list = e.getStackTrace();
            if (info != null)
                sb.append(info + " - " + e + "\r\n");
            else
                sb.append(e + "\r\n");
            if (list != null && list.length > 0) {
                for (StackTraceElement element : list) {
                    if (element != null) {
                        String s = "[ " + element.getFileName() + ":" + element.getLineNumber() + " ]";
                        sb.append(s + "\r\n");
                    }
                }
            }
            Log.e(tag, sb.toString());
        }
    }

    /**
     * Walks the current stack from the top and returns the first frame that is not native and
     * belongs neither to Thread nor to Logger, which is the code that called the static method;
     * returns null only when no such frame exists.
     */
    private String getCallerLocation() {
        StackTraceElement stack[] = Thread.currentThread().getStackTrace();
        if (stack != null) {
            for (StackTraceElement sf : stack) {
                if (!sf.isNativeMethod()) {
                    if (!sf.getClassName().equals(Thread.class.getName())) {
                        if (!sf.getClassName().equals(getClass().getName())) {
                            return "[" + sf.getFileName() + ":" + sf.getLineNumber() + "]";
                        }
                    }
                }
            }
        }
        return null;
    }

}
