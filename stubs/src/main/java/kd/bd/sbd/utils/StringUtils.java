package kd.bd.sbd.utils;

/** Stand-in: the supply-chain base-data string helper the plug-ins call (null or "" is empty). */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
