package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

/** Stand-in: the print service helper; merging PDFs is done by PDFBox. */
public class PrintServiceHelper {
    public static byte[] mergeMultiPdf(List<byte[]> pdfs) {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (byte[] pdf : pdfs) merger.addSource(new RandomAccessReadBuffer(pdf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        try {
            merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
