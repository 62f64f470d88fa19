/*
 * Two hooks on supplier operations. Before an audit's transaction, it asks an external service
 * through Common to create a business-partner user when the supplier's partner has none yet. After
 * save, updatebank or audit, it copies the default bank row's account, bank number and bank name
 * into header fields and saves again. onPreparePropertys lists the entry and header fields both
 * hooks read or write, so they are loaded into the data entities.
 */
package cqhf.hzsw.bamp.basedata.opplugin;

import cqhf.hzsw.common.Common;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplierOP extends AbstractOperationServicePlugIn {
    /**
     * Records the partner-user service response for each supplier that gets a creation request.
     */
    private static final Log log = LogFactory.getLog(SupplierOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("isdefault_bank");
        e.getFieldKeys().add("bankaccount");
        e.getFieldKeys().add("bank");
        e.getFieldKeys().add("cqhf_bankaccount");
        e.getFieldKeys().add("cqhf_banknum");
        e.getFieldKeys().add("cqhf_bankname");
        e.getFieldKeys().add("contactperson");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("bizpartner");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        if ("audit".equals(operationKey)){
            //自动创建商务伙伴用户
            DynamicObject[] datas = e.getDataEntities();
            if (datas!=null&&datas.length>0){
                for (DynamicObject data : datas) {
                    DynamicObject bizpartner = data.getDynamicObject("bizpartner");
                    if (bizpartner!=null){
                        // Looks up existing partner users by the partner's number. queryOne
                        // returns null when none exists, and only then is a user requested.
                        QFilter numberQtr = new QFilter("bizpartner.number","=",bizpartner.getString("number"));
                        DynamicObject partneruserObj = QueryServiceHelper.queryOne("bos_bizpartneruser", "id",
                                numberQtr.toArray());
                        if (partneruserObj==null){
                            DynamicObjectCollection linkmans = data.getDynamicObjectCollection("entry_linkman");
                            // Only the first contact row is used. Its name and phone must both be
                            // non-empty, otherwise no request is sent and nothing is logged.
                            if (linkmans.size()>0){
                                String contactperson = linkmans.get(0).getString("contactperson");
                                String phone = linkmans.get(0).getString("phone");
                                if (!StringUtils.isEmpty(contactperson)&&!StringUtils.isEmpty(phone)){
                                    // The payload has the shape {"data":[{...}]} with one user
                                    // object. The user is marked admin, takes the contact person
                                    // as username and has an empty full name and email.
                                    JSONObject rootObject = new JSONObject();
                                    JSONArray dataArray = new JSONArray();

                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("bizpartner_number",bizpartner.getString("number"));
                                    dataObject.put("userfullname","");
                                    dataObject.put("isadmin",true);
                                    dataObject.put("phone",phone);
                                    dataObject.put("org_number","HZJT");
                                    String tenantId = RequestContext.get().getTenantId();
                                    // The user type code depends on the tenant: "3" for the tenant
                                    // hzsw-sit and "PT03" for any other.
                                    if ("hzsw-sit".equals(tenantId)){
                                        dataObject.put("type","3");
                                    }else {
                                        dataObject.put("type","PT03");
                                    }
                                    dataObject.put("email","");
                                    dataObject.put("username",contactperson);
                                    dataArray.put(dataObject);
                                    rootObject.put("data",dataArray);
                                    // Three calls run in order: an app token, then an access token
                                    // obtained from it, then the save request with the payload.
                                    // The returned string is only logged, and the audit continues
                                    // whatever it contains.
                                    String appToken = Common.getAppToken();
                                    String accessToken = Common.getAccessToken(appToken);
                                    String retunJsonString = Common.bizpartnerUserSave(accessToken,rootObject.toString());

                                    log.info("供应商为'"+data.getString("number")+"'调用商务伙伴保存接口返回结果为"+retunJsonString);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // Operation keys other than these three leave the header bank fields untouched.
        if ("save".equals(operationKey) || "updatebank".equals(operationKey) || "audit".equals(operationKey)){
            DynamicObject[] datas = e.getDataEntities();
            if (datas!=null && datas.length>0){
                for (DynamicObject data : datas) {
                    DynamicObjectCollection bankEntrys = data.getDynamicObjectCollection("entry_bank");
                    if (bankEntrys.size()>0){
                        // Every row flagged as default is handled. If two rows are flagged, the
                        // later row's values are written last and the supplier is saved once per
                        // flagged row.
                        for (DynamicObject bankEntry : bankEntrys) {
                            boolean isdefaultBank = bankEntry.getBoolean("isdefault_bank");
                            if (isdefaultBank){
                                String bankaccount = bankEntry.getString("bankaccount");
                                data.set("cqhf_bankaccount",bankaccount);
                                // When the bank is null, only the account is updated, and
                                // cqhf_banknum and cqhf_bankname keep their earlier values.
                                DynamicObject bank = bankEntry.getDynamicObject("bank");
                                if (bank!=null){
                                    String bankNum = bank.getString("number");
                                    data.set("cqhf_banknum",bankNum);
                                    String bankName = bank.getString("name");
                                    data.set("cqhf_bankname",bankName);
                                }
                                // This save runs inside the row loop, after the operation's own
                                // transaction.
                                SaveServiceHelper.save(new DynamicObject[]{data});
                            }
                        }
                    }
                }
            }
        }
    }
}
