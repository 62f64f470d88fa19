/*
 * Notifies the inquiry person when a quote bill is audited. onPreparePropertys asks for the
 * supplier, audit date and person fields. After the operation, each quote with an inquiry person
 * looks up that person's openid through WeChatCommon. If the openid is not empty, it sends one
 * template message with the supplier name, bill number and audit time, then logs the result.
 */
package cqhf.hzsw.pur.sou.opplugin;

import cqhf.hzsw.common.WeChatCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.json.JSONObject;

public class SouQuoteAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Formats the audit date down to the second for the time10 field.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final Log logger = LogFactory.getLog(SouQuoteAuditOp.class);

	// 获取表单字段
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		super.onPreparePropertys(e);
		// These keys load the supplier, audit date and person fields onto the entities used after
		// the operation.
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("cqhf_shenqinrenyuan");
		e.getFieldKeys().add("cqhf_inquiryperson");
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
			// 供应商
			DynamicObject supplier = data.getDynamicObject("supplier");
			// 报价单号
			String billno = data.getString("billno");
			// 审核日期
			Date auditdate = data.getDate("auditdate");
			// 询价人员
			DynamicObject inquiryperson = data.getDynamicObject("cqhf_inquiryperson");
			// A quote with no inquiry person sends nothing.
			if (inquiryperson != null) {

				String userOpenId = WeChatCommon.getUserOpenId(inquiryperson.getLong("id"));

				// An empty openid means no message is sent for this quote.
				if (!"".equals(userOpenId)) {
					/**
					 * {{first.DATA}} 供应商名称：{{thing5.DATA}} 询价单号：{{character_string14.DATA}}
					 * 审核时间：{{time10.DATA}} {{remark.DATA}}
					 */

					JSONObject json = new JSONObject();
					// 用户公众号的openid
					json.put("touser", userOpenId);
					// 模板id
					json.put("template_id", "pAHtae2_e2MYQEaEcNW2ncx9k6KrPZdR6v3uvCo_7t4");

					// The keys follow the template placeholders listed above; the supplier's name
					// fills thing5.
					JSONObject dataJson = new JSONObject();
					// 供应商名称
					dataJson.put("thing5", new JSONObject().put("value", supplier.getString("name")));

					// 询价单号
					dataJson.put("character_string14", new JSONObject().put("value", billno));
					// 审核时间
					dataJson.put("time10", new JSONObject().put("value", sdf.format(auditdate)));
					json.put("data", dataJson);

					// 获取token
					String token = WeChatCommon.getToken();
					// 发送公众号消息
					String sendResult = WeChatCommon.sendMessage(json.toString(), token);
					// Each quote sends at most one message, and its result is only logged.
					logger.info("报价单单号为'" + billno + "'发送微信公众号结果为" + sendResult);

				}

			}
		}
	}

}
