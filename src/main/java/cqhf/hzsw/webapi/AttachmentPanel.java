/*
 * Web API entry point that attaches uploaded files to existing bills. It reads the entity and app
 * codes from "params", the lookup field and value from "billData", and the attachment payload from
 * "allAttachmentsData". It then loads every bill of that entity whose lookup field equals the
 * value. The attachments are saved as temporary attachments against each matched bill's id, and
 * the outcome is returned as an ApiResult.
 */
package cqhf.hzsw.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentPanel implements IBillWebApiPlugin {

    /**
     * 初始化日志对象
     */
    private static final Log logger = LogFactory.getLog(AttachmentPanel.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
    	logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> 上进入到传附件接口中 <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    	//返回对象
    	Map<String, Object> resultInfo = new HashMap<>();
    	//单据信息
        @SuppressWarnings("unchecked")
		Map<String, Object> bizObject = (Map<String, Object>) params.get("billData");
    	logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>单据数据源为<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<: "+ bizObject.toString());
    	@SuppressWarnings("unchecked")//附件信息
		Map<String, Object> attachmentInfo = (Map<String, Object>) params.get("allAttachmentsData");
    	@SuppressWarnings("unchecked")//实体编码、应用编码
		Map<String, Object> paramMap = (Map<String, Object>) params.get("params");
    	// Both entityName and appId must be present, since calling toString on a missing key
    	// throws a NullPointerException before any lookup.
    	String entityNumber = paramMap.get("entityName").toString();//实体编码
    	String appId = paramMap.get("appId").toString();//应用编码
        logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> 上传附件接口中 <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // fieldKey names the field to match. With fieldKey "billno" and billno "A001", the filter
        // becomes billno = A001.
        String billno = bizObject.get("billno").toString();
        String fieldKey = bizObject.get("fieldKey").toString();
        //Find the bills by billno and save the attachments to their temporary attachment storage.
        QFilter filter = new QFilter(fieldKey, "=", billno);
        // Only the id is loaded, because that is all the attachment save needs.
        DynamicObject[] dyamicObjects = BusinessDataServiceHelper.load(entityNumber, "id", filter.toArray());
        if (dyamicObjects.length>0) {
			for (DynamicObject dyamicObject : dyamicObjects) {
				String pkId = dyamicObject.getString("id");
				DynamicObjectCollection dynamicObjects = AttachmentServiceHelper.saveTempAttachments(entityNumber,
						pkId,appId, attachmentInfo);
				// The first bill whose save returns null or nothing ends the request with a
				// failure, and attachments already saved for earlier bills in the loop remain.
				if (null == dynamicObjects||dynamicObjects.size()==0) {
					return ApiResult.fail(String.valueOf(dynamicObjects));// 错误提示
				}
				// The same key is overwritten on each pass, so with several matching bills only
				// the last bill's saved attachments are returned.
				resultInfo.put("message", dynamicObjects);
			}
			return ApiResult.success(resultInfo);
        }else{
        	// Reached when no bill has the given field value.
        	return ApiResult.fail("苍穹中没有此单据信息请检查");// 错误提示
        }
    }
}
