/*
 * Checks that the inbound bill list returns its rows sorted by bill number.
 */
package cqhf.hzsw.scmc.pm.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Data;
import standin.Lists;
import standin.Store;

class PurinbillListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theListComesBackOrderedByBillno() {
        // Saved out of order, so a correct result cannot come from insertion order.
        for (String no : new String[]{"RK3", "RK1", "RK2"}) Data.save("im_purinbill", "billno", no);

        List<String> listed = Lists.open("im_purinbill", null).rows().stream().map(b -> b.getString("billno")).collect(Collectors.toList());

        assertEquals(List.of("RK1", "RK2", "RK3"), listed);
    }
}
