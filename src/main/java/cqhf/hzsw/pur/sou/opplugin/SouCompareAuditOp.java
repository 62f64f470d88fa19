/*
 * Sends official-account template messages to winning suppliers when a price comparison bill is
 * audited. onPreparePropertys asks for the fields read later, so they are loaded on the audited
 * entities. After the operation, each bill's number and first material name make up the message.
 * Each quote row marked adopted leads to supplier users found by partner name, then to their
 * openids in bas_immapping. Every openid gets its own message through WeChatCommon, and each send
 * result is logged.
 */
package cqhf.hzsw.pur.sou.opplugin;

import cqhf.hzsw.common.WeChatCommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.json.JSONObject;

public class SouCompareAuditOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(SouCompareAuditOp.class);

	// 获取表单字段
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);
		// Without these keys the fields below would not be loaded on the entities passed to
		// afterExecuteOperationTransaction.
		e.getFieldKeys().add("entrysupplier");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("isadopt");
	};

	// 操作后处理
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();

		if (datas == null || datas.length <= 0) {
			return;
		}

		for (DynamicObject data : datas) {
			// 比价单号
			String billno = data.getString("billno");
			// 物料，取第一行
			String materialName = "";
			DynamicObjectCollection materialentrys = data.getDynamicObjectCollection("materialentry");
			if (materialentrys.size() > 0) {
				DynamicObject material = materialentrys.get(0).getDynamicObject("material");
				// With no material rows the name stays empty, so the message shows only the suffix
				// added below.
				materialName = material.getString("name");
			}
			materialName += "等物料信息";
			DynamicObjectCollection quoentrys = data.getDynamicObjectCollection("quoentry");
			// 需要获奖供应商公众号
			for (DynamicObject quoentry : quoentrys) {
				// Only adopted quotes are notified. If the same supplier is adopted on two rows,
				// its users get two messages.
				boolean isadopt = quoentry.getBoolean("isadopt");
				if (isadopt) {
					DynamicObject entrysupplier = quoentry.getDynamicObject("entrysupplier");
					// Matches supplier users by partner name, not by id, so every partner with
					// that exact name matches.
					QFilter filter = new QFilter("bizpartner.name", "=", entrysupplier.getString("name"));
					DynamicObjectCollection supuserObjs = QueryServiceHelper.query("pur_supuser", "user.id  as userid",
							new QFilter[] { filter });
					for (DynamicObject supuserObj : supuserObjs) {
						// 供应商用户id
						long userid = supuserObj.getLong("userid");
						// 根据用户id获取公众号的openid
						QFilter imtypeFilter = new QFilter("imtype", "=", 1);
						// 根据人员id寻找
						imtypeFilter = imtypeFilter.and(new QFilter("userid", "=", userid));
						// Type 1 together with the user id picks the official-account mappings. A
						// user with no mapping gets no message, and a user with several gets one
						// message per openid.
						DynamicObjectCollection openidObjs = QueryServiceHelper.query("bas_immapping", "openid",
								new QFilter[] { imtypeFilter });
						for (DynamicObject openidObj : openidObjs) {
							// 获取公众号的openid
							String userOpenId = openidObj.getString("openid");
							// The message has the touser, template_id and data layout, and each
							// data entry wraps its text in a value object.
							JSONObject json = new JSONObject();
							// 用户公众号的openid
							json.put("touser", userOpenId);
							// 模板id
							json.put("template_id", "jGe-ERSlh-Ggc6qB-E3k1vITZRUNKnlxif4CYGfN9L0");

							JSONObject dataJson = new JSONObject();
							// 比价单号
							dataJson.put("character_string1", new JSONObject().put("value", billno));
							// 物料
							dataJson.put("thing2", new JSONObject().put("value", materialName));
							json.put("data", dataJson);

							// 获取token
							String token = WeChatCommon.getToken();
							// 发送公众号消息
							String sendResult = WeChatCommon.sendMessage(json.toString(), token);
							// The result is only logged, so a failed send does not stop the other
							// messages or affect the audit.
							logger.info("比价单单号为'" + billno + "'发送微信公众号结果为" + sendResult);
						}
					}

				}

			}

		}
	}

}
