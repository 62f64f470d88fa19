package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * Stand-in of the invoice cloud on a free localhost port, answering from the invoices in the store
 * ({@code sim_vatinvoice}).
 * <ul>
 * <li>{@code POST /api}, {@code {"requestId", "businessType", "data"}}: {@code SimDownloadPdf} with
 * {@code data = [{"orderNo", "SimDownloadOnlyPdf"}]} answers the PDF of the invoice with that order number,
 * Base64-encoded, in {@code respData}; "3" for a paper invoice. Replies {@code {"errorCode", "errorMsg",
 * "respData"}}; an unknown order number or business type gives an error code.</li>
 * <li>{@code GET /attachment/preview.do?path=&kd_cs_ticket=&access_token=}: the preview of a file of the
 * attachment file service, when the ticket is the CSRF token of the session named by the access token:
 * {@code {"url": <the viewer page of the file>}} (the viewer itself, a renderer, is not served).</li>
 * </ul>
 * An invoice's PDF is one page written with PDFBox: its invoice code, number and amount.
 */
public class InvoiceCloudServer extends Http {
    public InvoiceCloudServer() {
        route("/api", exchange -> {
            JSONObject request = JSONObject.parseObject(body(exchange));
            if (!"SimDownloadPdf".equals(request.getString("businessType"))) return answer("9999", "unknown business type", null);
            JSONObject order = request.getJSONArray("data").getJSONObject(0);
            if (!order.containsKey("SimDownloadOnlyPdf")) return answer("9999", "only the PDF is served", null);
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("orderno", "=", order.getString("orderNo")).toArray());
            if (invoice == null) return answer("9999", "no invoice with order number " + order.getString("orderNo"), null);
            if (!InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype"))) return answer(ErrorType.SUCCESS.getCode(), "", "3");
            return answer(ErrorType.SUCCESS.getCode(), "", Base64.getEncoder().encodeToString(pdf(invoice)));
        });
        route("/attachment/preview.do", exchange -> {
            Map<String, String> q = query(exchange);
            if (!SessionManager.getCSRFTokenValue(q.get("access_token")).equals(q.get("kd_cs_ticket"))) throw new IllegalArgumentException("invalid ticket");
            FileServiceFactory.getAttachmentFileService().getInputStream(q.get("path"));
            JSONObject reply = new JSONObject();
            reply.put("url", url() + "/attachment/view.do?path=" + q.get("path"));
            return reply.toJSONString();
        });
    }

    private static String answer(String errorCode, String errorMsg, String respData) {
        JSONObject reply = new JSONObject();
        reply.put("errorCode", errorCode);
        reply.put("errorMsg", errorMsg);
        reply.put("respData", respData);
        return reply.toJSONString();
    }

    /** The invoice's PDF: one page with its invoice code, number and amount. */
    public static byte[] pdf(DynamicObject invoice) {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.newLineAtOffset(50, 700);
                text.showText("Invoice " + invoice.getString("invoicecode") + " " + invoice.getString("invoiceno") + " " + invoice.getBigDecimal("invoiceamount").toPlainString());
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The public parameters that point the invoice cloud's code at this server: invoice_cloud.url, preview_invoice.url. */
    public Map<String, Object> parameters() {
        Map<String, Object> p = new HashMap<>();
        p.put("invoice_cloud", Map.of("url", url() + "/api"));
        p.put("preview_invoice", Map.of("url", url()));
        return p;
    }
}
