/*
 * Tells suppliers about an audited inquiry bill through official-account template messages. The
 * fields it needs are requested in onPreparePropertys. After the operation, only bills whose
 * supplier scope is "2" are handled. For each supplier row it finds users by partner name, looks
 * up each user's openid, and sends the inquiry number, first material name, inquiry date and quote
 * deadline. Each send result is logged.
 */
package cqhf.hzsw.pur.sou.opplugin;

import cqhf.hzsw.common.WeChatCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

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

public class SouInquiryAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Prints only year, month and day with a trailing space, so the inquiry date is sent without a
	 * time part.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
	/**
	 * Prints the quote deadline down to the second.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final Log logger = LogFactory.getLog(SouInquiryAuditOp.class);

	// 获取表单字段
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);

		// These keys make the date, material, scope and supplier fields load on the entities read
		// after the operation.
		e.getFieldKeys().add("billdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("supscope");
		e.getFieldKeys().add("supplier");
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
			// The scope is compared as the string "2"; any other value, including empty, sends
			// nothing.
			String supscope = data.getString("supscope");
			// 供应商范围为特定供应商时才调用
			if ("2".equals(supscope)) {
				// 询价日期
				Date billdate = data.getDate("billdate");
				// 询价单号
				String billno = data.getString("billno");
				// 截止报价日期
				Date enddate = data.getDate("enddate");
				// 物料，取第一行
				String materialName = "";
				DynamicObjectCollection materialentrys = data.getDynamicObjectCollection("materialentry");
				if (materialentrys.size() > 0) {
					DynamicObject material = materialentrys.get(0).getDynamicObject("material");
					materialName = material.getString("name");
				}
				// The suffix is always added, so a bill with no material rows sends only the
				// suffix.
				materialName += "等物料信息";
				// Unlike the comparison bill, every supplier row is notified, with no adopted flag
				// to check.
				DynamicObjectCollection entryentitys = data.getDynamicObjectCollection("entryentity");
				// 需要供应商公众号
				for (DynamicObject entryentity : entryentitys) {

					DynamicObject supplier = entryentity.getDynamicObject("supplier");
					// Users are matched by partner name, so a supplier appearing on two rows, or
					// partners sharing a name, lead to repeat messages.
					QFilter filter = new QFilter("bizpartner.name", "=", supplier.getString("name"));
					DynamicObjectCollection supuserObjs = QueryServiceHelper.query("pur_supuser", "user.id  as userid",
							new QFilter[] { filter });
					for (DynamicObject supuserObj : supuserObjs) {
						// 供应商用户id
						long userid = supuserObj.getLong("userid");
						// 根据用户id获取公众号的openid
						QFilter imtypeFilter = new QFilter("imtype", "=", 1);
						// 根据人员id寻找
						imtypeFilter = imtypeFilter.and(new QFilter("userid", "=", userid));
						// Type 1 plus the user id picks the official-account openid; users without
						// a mapping are skipped because the loop finds no rows.
						DynamicObjectCollection openidObjs = QueryServiceHelper.query("bas_immapping", "openid",
								new QFilter[] { imtypeFilter });
						for (DynamicObject openidObj : openidObjs) {
							// 获取公众号的openid
							String userOpenId = openidObj.getString("openid");
							JSONObject json = new JSONObject();
							// 用户公众号的openid
							json.put("touser", userOpenId);
							// 模板id
							json.put("template_id", "fozex5uU1TLngZHtivZ9243MLfgMFGA-CN3TR78Pg3s");

							// The data keys must match the template's placeholders; the two dates
							// use the two formats set up in the fields.
							JSONObject dataJson = new JSONObject();
							// 询价单号
							dataJson.put("character_string2", new JSONObject().put("value", billno));
							// 物料
							dataJson.put("thing3", new JSONObject().put("value", materialName));
							// 询价日期
							dataJson.put("time4", new JSONObject().put("value", dateFormat.format(billdate)));
							// 截止报价日期
							dataJson.put("time6", new JSONObject().put("value", sdf.format(enddate)));

							json.put("data", dataJson);

							// 获取token
							String token = WeChatCommon.getToken();
							// 发送公众号消息
							String sendResult = WeChatCommon.sendMessage(json.toString(), token);
							// The result is only logged, with no retry and no effect on the
							// audited bill.
							logger.info("询价单单号为'" + billno + "'发送微信公众号结果为" + sendResult);
						}
					}

				}

			}
		}
	}

}
