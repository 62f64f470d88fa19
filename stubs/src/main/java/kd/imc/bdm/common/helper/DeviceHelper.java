package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.constant.EquipmentConstant;

/** Stand-in: the invoice cloud's device helper; an issue source is an OFD device as {@link EquipmentConstant} holds. */
public class DeviceHelper {
    public static boolean isOfdDevice(String issueSource) {
        return EquipmentConstant.isOfdDevice(issueSource);
    }
}
