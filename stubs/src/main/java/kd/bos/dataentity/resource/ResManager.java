package kd.bos.dataentity.resource;

/** Stand-in: multi-language texts; the stand-in has one language, so it gives the text itself. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
