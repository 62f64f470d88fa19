package kd.imc.bdm.common.util;

import java.util.Set;

/**
 * Stand-in: invoice-type rules. Invoice types are the tax authority's type codes: 026 (ordinary) and 028
 * (special) are electronic VAT invoices, 81 (special) and 82 (ordinary) are fully electronic invoices, which are
 * electronic too; every other type is a paper invoice.
 */
public class InvoiceUtils {
    private static final Set<String> ALL_ELECTRONIC = Set.of("81", "82");
    private static final Set<String> ELECTRONIC = Set.of("026", "028", "81", "82");

    public static boolean isEtcInvoice(String invoiceType) {
        return invoiceType != null && ELECTRONIC.contains(invoiceType);
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return invoiceType != null && ALL_ELECTRONIC.contains(invoiceType);
    }
}
