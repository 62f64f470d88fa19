/*
 * Tests that saving a financial asset card copies every attachment from the attachment panel of
 * its linked physical card into its own panel, including the file contents.
 */
package cqhf.hzsw.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class CardOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void saveCopiesThePhysicalCardsAttachmentsToTheFinancialCard() throws Exception {
        DynamicObject realCard = Data.save("fa_card_real", "number", "R001");
        byte[] photo = "photo of the lathe".getBytes(StandardCharsets.UTF_8);
        // Puts the file bytes where the attachment metadata's url points, so the copy can read
        // them.
        FileServiceFactory.getAttachmentFileService().standinPut("/fa/R001/photo.jpg", photo);
        // Registers the file on the physical card's attachmentpanel with name, url, size and
        // status.
        AttachmentServiceHelper.upload("fa_card_real", realCard.getPkValue(), "attachmentpanel",
                List.of(Map.of("name", "photo.jpg", "url", "/fa/R001/photo.jpg", "size", photo.length, "status", "success")));
        // The financial card links to the physical card through realcard, which the save follows.
        DynamicObject finCard = Data.save("fa_card_fin", "number", "F001", "realcard", realCard);

        // The save is what triggers the copy.
        assertTrue(OperationServiceHelper.executeOperate("save", "fa_card_fin", new DynamicObject[]{finCard}, OperateOption.create()).isSuccess());

        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments("fa_card_fin", finCard.getPkValue(), "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("photo.jpg", copied.get(0).get("name"));
        // The copy is read back from its relativeUrl, and its bytes must match the original photo.
        assertArrayEquals(photo, FileServiceFactory.getAttachmentFileService().getInputStream((String) copied.get(0).get("relativeUrl")).readAllBytes());
    }
}
