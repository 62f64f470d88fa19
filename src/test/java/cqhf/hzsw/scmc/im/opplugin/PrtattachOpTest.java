/*
 * Checks that auditing a bill prints the weighing bill named in one of its fields and attaches the
 * PDF. The shared helper also runs for sales outbound bills from another test class. It registers
 * a print template, saves weighing bill W001 and a bill that points to it, audits, then checks the
 * upload flag, the single attachment and the PDF text.
 */
package cqhf.hzsw.scmc.im.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class PrtattachOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** Audits a bill of the entity that names weighing bill W001 in the field; gives the bill's attachments. */
    static List<Map<String, Object>> auditAndAttachments(String entity, String weighField, String template) throws Exception {
        // The template must be registered before audit, because the printed PDF is expected to
        // contain its name.
        BosPrintServiceHelper.standinRegisterTpl(template);
        // The net weight of 31.5 is read back from the PDF text, which proves the weighing bill's
        // own data was printed.
        Data.save("sd_weighingbill", "billno", "W001", "cqhf_netweight", 31.5);
        // The link to the weighing bill is by bill number held in the given field, and the bill
        // uses inventory scheme 210.
        DynamicObject bill = Data.save(entity, "billno", "B001", weighField, "W001", "invscheme", Data.save("im_invscheme", "number", "210"));

        assertTrue(OperationServiceHelper.executeOperate("audit", entity, new DynamicObject[]{bill}, OperateOption.create()).isSuccess());

        // The flag must be saved on the stored bill, so it is reloaded rather than read from the
        // in-hand object.
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity).getBoolean("cqhf_isupload"));
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, bill.getPkValue(), "attachmentpanel");
        assertEquals(1, attachments.size());
        // The attachment's relativeUrl is resolved through the attachment file service and the
        // bytes are parsed as a PDF.
        try (PDDocument pdf = Loader.loadPDF(FileServiceFactory.getAttachmentFileService()
                .getInputStream((String) attachments.get(0).get("relativeUrl")).readAllBytes())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains(template) && text.contains("W001") && text.contains("31.5"), text);
        }
        return attachments;
    }

    @Test
    void auditAttachesThePrintedWeighingBillAndSetsTheFlag() throws Exception {
        List<Map<String, Object>> attachments = auditAndAttachments("im_purinbill", "cqhf_textfield6", "sd_weighingbill_yljsd");

        // The name joins the weighing bill number and the template id: W001 +
        // sd_weighingbill_yljsd + .pdf.
        assertEquals("W001sd_weighingbill_yljsd.pdf", attachments.get(0).get("name"));
    }
}
