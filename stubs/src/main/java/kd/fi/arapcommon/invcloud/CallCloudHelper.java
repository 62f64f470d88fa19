package kd.fi.arapcommon.invcloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the parameters of the invoice-cloud viewer for the invoices (serial numbers) of bills: the bill
 * ids, the bill entity and the serial numbers; empty when there is no serial number to show.
 */
public class CallCloudHelper {
    public static Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entity, List<String> serialNos) {
        Map<String, Object> params = new LinkedHashMap<>();
        serialNos.removeIf(s -> s == null || s.isEmpty());
        if (serialNos.isEmpty()) return params;
        params.put("billIds", billIds);
        params.put("entityId", entity);
        params.put("serialNos", serialNos);
        return params;
    }
}
