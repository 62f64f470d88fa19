/*
 * Runs the shared print-and-attach audit check for sales outbound bills, which name the weighing
 * bill in cqhf_gbdh and print with the sd_weighingbill_cpgbd template.
 */
package cqhf.hzsw.scmc.im.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class SalePrtattachOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void auditAttachesThePrintedWeighingBillAndSetsTheFlag() throws Exception {
        List<Map<String, Object>> attachments = PrtattachOpTest.auditAndAttachments("im_saloutbill", "cqhf_gbdh", "sd_weighingbill_cpgbd");

        // The file name is W001 followed by the template id and .pdf.
        assertEquals("W001sd_weighingbill_cpgbd.pdf", attachments.get(0).get("name"));
    }
}
