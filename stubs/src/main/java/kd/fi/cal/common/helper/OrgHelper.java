package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

/**
 * Stand-in: the accounting org of a user's org and the cost account of an accounting org, from the store:
 * the user's org ({@code bos_org}) or the nearest of its parents ({@code parent}) that is an accounting org
 * ({@code fisaccounting}), and the {@code cal_bd_costaccount} whose {@code calorg} it is.
 */
public class OrgHelper {
    public static Long getCalOrgByUserOrg(Long userId, Long userOrgId, String appNumber) {
        DynamicObject org = userOrgId == null ? null : Store.find("bos_org", userOrgId);
        while (org != null && !org.getBoolean("fisaccounting")) org = org.getDynamicObject("parent");
        return org == null ? null : org.getLong("id");
    }

    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter("calorg.id", "=", calOrgId).toArray());
    }
}
