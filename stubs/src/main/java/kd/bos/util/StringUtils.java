package kd.bos.util;

/** Stand-in: the platform's string helper the plug-ins call. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
