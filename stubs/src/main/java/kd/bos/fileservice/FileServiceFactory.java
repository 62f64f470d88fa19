package kd.bos.fileservice;

/** Stand-in: gives the one in-memory attachment file service. */
public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
