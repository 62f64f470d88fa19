package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in: the invoice cloud's upload helper. A file goes into the in-memory attachment file service under
 * its path from the file server's root ({@code "/" + path}); the answer is the path as given, the file's url.
 */
public class FileUploadUtils {
    public static String upload(String path, String name, InputStream in) {
        try (InputStream i = in) {
            FileServiceFactory.getAttachmentFileService().standinPut("/" + path, i.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The directory of the invoice files of this kind. */
    public static String getInvoiceDir(String dir) {
        return "imc/" + dir;
    }
}
