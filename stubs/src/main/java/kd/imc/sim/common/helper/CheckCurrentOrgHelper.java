package kd.imc.sim.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Stand-in: checks before an invoice action. Permissions are not kept by the stand-in (sign-in services are not
 * rebuilt), so the user holds the item; every invoice must belong to the current org ({@code orgid}), else a
 * KDBizException.
 */
public class CheckCurrentOrgHelper {
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] invoices) {
        long org = RequestContext.get().getOrgId();
        for (DynamicObject invoice : invoices) {
            if (DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")) != org) {
                throw new KDBizException("发票号码" + invoice.getString("invoiceno") + "不属于当前组织");
            }
        }
    }
}
