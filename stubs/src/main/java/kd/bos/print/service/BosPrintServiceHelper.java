package kd.bos.print.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;
import standin.Values;

/**
 * Stand-in: the print service. Templates are registered by whoever sets up the data; printing writes a real PDF
 * (PDFBox), one page per bill listing the bill's header fields, into the attachment file service. Characters the
 * standard PDF font cannot show are printed as '?'.
 */
public class BosPrintServiceHelper {
    private static final Map<String, String> TEMPLATES = new HashMap<>();

    /** Registers a print template by its number and gives its id. */
    public static synchronized String standinRegisterTpl(String number) {
        String id = String.valueOf(Store.newId());
        TEMPLATES.put(number, id);
        return id;
    }

    public static synchronized String getTplIdByNum(String number) {
        return TEMPLATES.get(number);
    }

    /**
     * The output is always a PDF drawn by this stub, one page of header fields per bill, whatever
     * the export type. The export type only becomes the file name's extension, and the work's
     * language and each task's print type are ignored. The platform's print service instead lays
     * out the bills by the template in the requested format.
     */
    public static PrtAttach doPrint(PrintWork work) {
        List<String> tplNumbers = new ArrayList<>();
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (PrintTask task : work.getTaskList()) {
                String tplNumber = templateNumber(task.getTplId());
                tplNumbers.add(tplNumber);
                for (Object pk : task.getPkIds()) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, task.getFormId());
                    if (bill != null) page(doc, tplNumber, bill);
                }
            }
            doc.save(out);
            String name = String.join("_", tplNumbers) + "." + work.getExpType();
            String path = "/print/" + UUID.randomUUID() + "/" + name;
            FileServiceFactory.getAttachmentFileService().standinPut(path, out.toByteArray());
            PrtAttach attach = new PrtAttach();
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(name, work.getExpType(), path));
            return attach;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized String templateNumber(String tplId) {
        for (Map.Entry<String, String> t : TEMPLATES.entrySet()) {
            if (t.getValue().equals(tplId)) return t.getKey();
        }
        throw new KDBizException("print template not found: " + tplId);
    }

    private static void page(PDDocument doc, String tplNumber, DynamicObject bill) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(tplNumber);
        for (Map.Entry<String, Object> e : bill.standinValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) continue;
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getString("number");
            lines.add(e.getKey() + ": " + (v == null ? "" : Values.text(v)));
        }
        PDPage page = new PDPage();
        doc.addPage(page);
        try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
            s.beginText();
            s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
            s.setLeading(14);
            s.newLineAtOffset(50, 740);
            for (String line : lines) {
                s.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                s.newLine();
            }
            s.endText();
        }
    }
}
