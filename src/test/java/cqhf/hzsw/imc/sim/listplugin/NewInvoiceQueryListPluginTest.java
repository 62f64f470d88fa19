/*
 * Tests the cqhf_newelecprint list button on VAT invoices. Each selected invoice's PDF is taken
 * from its stored pdffileurl or fetched from the invoice cloud. The PDFs are merged into one file
 * ordered by seller, uploaded under the user's name and opened through the file server's view URL.
 * A refusal from the cloud throws, and an invoice of a non-electronic type stops the print with a
 * tip.
 */
package cqhf.hzsw.imc.sim.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Data;
import standin.Forms;
import standin.Http;
import standin.InvoiceCloudServer;
import standin.ListForm;
import standin.Lists;
import standin.Store;

class NewInvoiceQueryListPluginTest {
    /**
     * Local invoice-cloud server whose parameters point the plugin at it; tearDown closes it after
     * each test.
     */
    private final InvoiceCloudServer cloud = new InvoiceCloudServer();

    @BeforeEach
    void setUp() {
        Store.reset();
        Map<String, Object> parameters = cloud.parameters();
        // Adds the file server preview setting to the public parameters taken from the cloud
        // server.
        parameters.put("bos_fileserverconfig", Map.of("previewbuttongroup", "1"));
        SystemParamServiceHelper.standinSetPublicParameters(parameters);
        // A fresh request context per test, whose user name u1 shows up in the upload path.
        RequestContext.set(new RequestContext());
        RequestContext.get().setUserName("u1");
        RequestContext.get().setGlobalSessionId("s1");
    }

    @AfterEach
    void tearDown() {
        cloud.close();
    }

    @Test
    void thePdfsOfTheSelectedInvoicesAreMergedBySellerUploadedAndOpened() throws Exception {
        // No pdffileurl, so its PDF must come from the cloud server.
        DynamicObject issued = Data.save("sim_vatinvoice", "salername", "B", "invoiceno", "00000002", "orderno", "O2", "invoicetype", "026", "ofdstatus", "1");
        // Its PDF is already stored at pdffileurl, so no fetch is needed.
        DynamicObject allE = Data.save("sim_vatinvoice", "salername", "A", "invoiceno", "24000000000000000001", "orderno", "O1", "invoicetype", "82", "ofdstatus", "1", "pdffileurl", "/imc/O1.pdf");
        FileServiceFactory.getAttachmentFileService().standinPut("/imc/O1.pdf", InvoiceCloudServer.pdf(allE));
        ListForm list = Lists.open("sim_vatinvoice", Forms.selection(null, issued, allE));

        list.itemClick("cqhf_newelecprint");

        // The merged file is uploaded under the current user name with a _preview suffix.
        String path = "/imc/elecInvoicePrint/u1_preview.pdf";
        assertEquals(cloud.url() + "/attachment/view.do?path=" + path, list.view().urls().get(0));
        // Loads the uploaded merged PDF back from the attachment file service.
        try (PDDocument pdf = Loader.loadPDF(FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes())) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper text = new PDFTextStripper();
            text.setEndPage(1);
            assertTrue(text.getText(pdf).contains("24000000000000000001"));
            // Page 1 holds seller A's invoice and page 2 seller B's, though B was selected first.
            text.setStartPage(2);
            text.setEndPage(2);
            assertTrue(text.getText(pdf).contains("00000002"));
        }
    }

    @Test
    void aPdfTheCloudRefusesStopsThePrint() {
        DynamicObject issued = Data.save("sim_vatinvoice", "invoiceno", "00000002", "orderno", "O2", "invoicetype", "026", "ofdstatus", "1");
        // An HTTP server whose /api route always answers with an error code; try-with-resources
        // closes it.
        try (Http refusing = new Http() {{ route("/api", x -> "{\"errorCode\":\"9999\"}"); }}) {
            Map<String, Object> parameters = cloud.parameters();
            // Points the invoice cloud URL at the refusing server for this test only.
            parameters.put("invoice_cloud", Map.of("url", refusing.url() + "/api"));
            SystemParamServiceHelper.standinSetPublicParameters(parameters);
            ListForm list = Lists.open("sim_vatinvoice", Forms.selection(null, issued));

            // The refused fetch surfaces as a KDBizException and no URL is opened.
            assertThrows(KDBizException.class, () -> list.itemClick("cqhf_newelecprint"));
            assertTrue(list.view().urls().isEmpty());
        }
    }

    @Test
    void aPaperInvoiceStopsThePrintWithATip() {
        // invoicetype 004 is refused before any PDF is fetched.
        DynamicObject paper = Data.save("sim_vatinvoice", "invoicecode", "C1", "invoiceno", "N1", "orderno", "O1", "invoicetype", "004", "ofdstatus", "1");
        ListForm list = Lists.open("sim_vatinvoice", Forms.selection(null, paper));

        list.itemClick("cqhf_newelecprint");

        // The tip names the invoice code and number of the refused invoice.
        assertEquals("发票代码：C1，发票号码：N1非电票不能电票打印", list.view().tips().get(0));
        assertTrue(list.view().urls().isEmpty());
    }
}
