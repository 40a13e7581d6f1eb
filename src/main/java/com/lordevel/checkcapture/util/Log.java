package com.lordevel.checkcapture.util;

public class Log {

    /**
     * Public and mutable, and true by default. Nothing prints until some code sets it to false.
     */
    public static boolean quiet = true;

    public Log() {
    }

    /**
     * Always returns 0, whether or not it printed anything.
     */
    public static int d(String tag, String msg) {

        if (!quiet) System.out.println(tag + ": " + msg);

        return 0;
    }

    public static int i(String tag, String msg) {

        if (!quiet) System.out.println(tag + ": " + msg);

        return 0;
    }

    public static int w(String tag, String msg) {

        if (!quiet) System.out.println(tag + ": " + msg);

        return 0;
    }

    public static int e(String tag, String msg) {

        if (!quiet) System.out.println(tag + ": " + msg);

        return 0;

    }

    /**
     * Appends only the exception's message, not its stack trace. The same holds for the Exception
     * overload below.
     */
    public static void w(String tag, String msg, RuntimeException r) {

        if (!quiet) System.out.println(tag + ": " + msg + " " + r.getMessage());
    }

    public static void e(String tag, String msg, Exception e) {

        if (!quiet) System.out.println(tag + ": " + msg + " " + e.getMessage());

    }

}
