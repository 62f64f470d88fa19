package kd.imc.bdm.common.constant;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the invoice cloud's issuing devices. Which issue sources are devices that lay out invoices as OFD
 * is device metadata, registered by whoever sets up the data; none are registered at first.
 */
public class EquipmentConstant {
    private static final Set<String> OFD_DEVICES = ConcurrentHashMap.newKeySet();

    public static boolean isOfdDevice(String issueSource) {
        return issueSource != null && OFD_DEVICES.contains(issueSource);
    }

    /** Registers an issue source as an OFD device. */
    public static void standinOfdDevice(String issueSource) {
        OFD_DEVICES.add(issueSource);
    }
}
