package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: the temp-file cache; keeps the files in memory by the URL it hands out (the timeout is not kept). */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "/tempfile/" + UUID.randomUUID() + "/" + name;
        try (InputStream i = in) {
            files.put(url, i.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The bytes of a temp file, or null (for the stand-in attachment service). */
    public byte[] standinBytes(String url) {
        return files.get(url);
    }
}
