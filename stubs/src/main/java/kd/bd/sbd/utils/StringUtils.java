package kd.bd.sbd.utils;

/** Stand-in: the application's string helper the plug-ins call. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
