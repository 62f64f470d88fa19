/*
 * Message handler whose to-do callbacks do nothing and whose sendMessage adds a push after the
 * default sending. It reads token and template settings from the cached public system parameters
 * and requests an access token. It then posts one template message per recipient, using the
 * recipient's openid from bas_immapping. Recipients whose post fails replace the message's user
 * list, and a KDBizException is thrown. Any token failure also throws.
 */
package cqhf.hzsw.workflow.engine.msg.handler;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 自定义公众号推送实现
 */
public class MessageServiceHandlerExtends extends AbstractMessageServiceHandler {
	private Log log = LogFactory.getLog(MessageServiceHandlerExtends.class);
	
	@Override
	public void createToDo(MessageContext messageContext, ToDoInfo toDoInfo) {
	}

	/**
	 * 处理待办
	 * @param messageContext
	 * @param toDoInfo
	 */
	@Override
	public void dealToDo(MessageContext messageContext, ToDoInfo toDoInfo) {
	}

	/**
	 * 删除待办
	 * @param messageContext
	 * @param toDoInfo
	 */
	@Override
	public void deleteToDo(MessageContext messageContext, ToDoInfo toDoInfo) {
	}

	/**
	 * 发送消息
	 * @param ctx
	 * @param message
	 */
	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		super.sendMessage(ctx, message);
		String mobUrl = message.getMobContentUrl();
		String url = message.getContentUrl();
		Long id = message.getId();
		String title = message.getMessageTitle().getLocaleValue_zh_CN();
		String content = message.getMessageContent().getLocaleValue_zh_CN();

		// The public parameters must contain tokenurl, appid, appsecret, templateid and mburl,
		// because a missing key makes toString throw a NullPointerException.
		Map<String, Object> publicParamWhole = SystemParamServiceHelper.loadPublicParametersFromCache();
		//获取token地址
		url = publicParamWhole.get("tokenurl").toString();
		//公众号appId
		String gzhappid = publicParamWhole.get("appid").toString();
		//公众号密钥
		String gzhappsecret = publicParamWhole.get("appsecret").toString();
		//推送消息模板ID
		String templateid = publicParamWhole.get("templateid").toString();
		// The parameters are appended with "&", so tokenurl must already carry a query string. For
		// example, "…/token?a=b" becomes "…/token?a=b&appid=X&secret=Y".
		url = url + "&appid=" + gzhappid + "&secret=" + gzhappsecret;
		String accessToken = "";
		String responseStr = HttpUtils.request(url);
		// An empty response, or a response without access_token, leaves accessToken empty and
		// leads to the token failure exception below.
		if (!StringUtils.isEmpty(responseStr)) {
			JSONObject jsonObject = JSONObject.parseObject(responseStr);
			accessToken = jsonObject.getString("access_token");
			if (StringUtils.isEmpty(accessToken)) {
				String errMsg = jsonObject.getString("errmsg");
			}
		}
		List<Long> userIds = message.getUserIds();
		List<Long> errUserIds = new ArrayList<>();
		if (!StringUtils.isEmpty(accessToken)) {
			// The token is concatenated directly onto mburl, so mburl must end with the parameter
			// prefix that expects it.
			url = publicParamWhole.get("mburl").toString();
			url = url + accessToken;
			//推送数据构造
			JSONObject requestJson = new JSONObject();
			requestJson.put("template_id", templateid);
			requestJson.put("url", mobUrl);
			requestJson.put("client_msg_id", id);
			// The message content is expected to be JSON object text, and it becomes the
			// template's data block unchanged.
			JSONObject dataJson = JSONObject.parseObject(content);
			requestJson.put("data", dataJson);
			// One request object is reused across recipients, and only touser changes on each
			// pass.
			for (Long userId : userIds) {
				//获取接收消息对象openid
				String openid = getUserOpenId(userId);
				// Users without an openid mapping are skipped silently and are not added to the
				// failure list.
				if (StringUtils.isEmpty(openid)) {
					continue;
				}
				requestJson.put("touser", openid);
				String response = HttpUtils.post(url, null, requestJson.toJSONString());
				log.info("公众号:" + response);
				if (StringUtils.isEmpty(response)) {
					errUserIds.add(userId);
					continue;
				}
				JSONObject json = JSONObject.parseObject(response);
				Integer errcode = json.getInteger("errcode");
				// Any non-zero errcode counts as a failure for that user, and the loop still
				// continues with the remaining users.
				if (errcode != 0) {
					errUserIds.add(userId);
				}
			}
			if (errUserIds.size() > 0) {
				//推送公众号消息失败，重新推送
				message.setUserIds(errUserIds);
				throw new KDBizException("推送公众号消息失败，请联系管理员！");
			}
		} else {
			//推送公众号消息失败
			throw new KDBizException("推送公众号消息失败,获取token失败！");
		}
	}

	/**
	 * 获取消息推送openid
	 * @param userId
	 * @return
	 */
	private String getUserOpenId (Long userId) {
		// An empty string is returned when no mapping exists, which the caller treats as "skip
		// this user".
		String openid = "";
		QFilter filter = new QFilter("imtype","=","1");
		filter = filter.and(new QFilter("userid","=",userId));
		// Only mappings with imtype "1" for this user are read, and if several exist, the first
		// row's openid is used.
		DynamicObjectCollection openids = QueryServiceHelper.query("bas_immapping", "openid", new QFilter[]{filter});
		if (openids.size()>0) {
			openid = openids.get(0).getString("openid");
		}
		return openid;
	}
}
