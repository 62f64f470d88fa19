package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: what a print produced: the files, each in the attachment file service. */
public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One printed file: its name, type and path in the attachment file service. */
    public static class AttachDetail {
        private final String fileName;
        private final String fileType;
        private final String filePath;

        public AttachDetail(String fileName, String fileType, String filePath) {
            this.fileName = fileName;
            this.fileType = fileType;
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
