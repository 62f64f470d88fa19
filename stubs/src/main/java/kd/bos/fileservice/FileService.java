package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/** Stand-in: a file service that keeps its files in memory by path. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) throw new KDException("file not found: " + path);
        return new ByteArrayInputStream(bytes);
    }

    /** Stores a file under the path (for the stand-in services and drivers). */
    public void standinPut(String path, byte[] bytes) {
        files.put(path, bytes);
    }
}
