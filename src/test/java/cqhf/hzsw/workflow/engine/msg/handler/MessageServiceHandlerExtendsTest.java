/*
 * Tests sending a workflow message over the "wechat" channel to a WeChatServer. The system public
 * parameters carry the app id and secret from that server plus the template id. Each recipient is
 * a bos_user, and only users with a bas_immapping openid get a template push built from the
 * message content. A refused recipient or a failed token request throws KDBizException with a
 * fixed message. After a refused send, the message's user list holds only the users that failed.
 */
package cqhf.hzsw.workflow.engine.msg.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Data;
import standin.Messages;
import standin.Store;
import standin.WeChatServer;

class MessageServiceHandlerExtendsTest {
    /**
     * The server is set up with app id wx1 and secret s1; open-1 is the openid the tests expect
     * accepted, while open-unknown is refused.
     */
    private final WeChatServer weChat = new WeChatServer("wx1", "s1", Set.of("open-1"));

    @BeforeEach
    void setUp() {
        Store.reset();
        // Secret s1 matches the server, so tokens are granted unless a test calls parameters again
        // with another secret.
        parameters("s1");
    }

    @AfterEach
    void tearDown() {
        weChat.close();
    }

    private void parameters(String secret) {
        Map<String, Object> p = weChat.parameters("wx1", secret);
        p.put("templateid", "TPL-1");
        // The map holds the values from weChat.parameters plus templateid TPL-1, which the push
        // must carry as template_id.
        SystemParamServiceHelper.standinSetPublicParameters(p);
    }

    /** A message to users with the openids given ("" = a user without one). */
    private static MessageInfo message(String... openIds) {
        MessageInfo m = new MessageInfo();
        m.setId(7L);
        m.setMessageTitle(new LocaleString("待办"));
        // The content is JSON keyed by template field; the first test reads thing1.value back from
        // the pushed data.
        m.setMessageContent(new LocaleString("{\"thing1\":{\"value\":\"付款单审批\"}}"));
        m.setMobContentUrl("http://localhost/mob");
        List<Long> users = new ArrayList<>();
        for (String openId : openIds) {
            // Each user is named after its openid; an empty openid saves the user with no
            // bas_immapping row, so that user has no openid to push to.
            long user = (Long) Data.save("bos_user", "name", openId).getPkValue();
            if (!openId.isEmpty()) Data.save("bas_immapping", "imtype", "1", "userid", user, "openid", openId);
            users.add(user);
        }
        m.setUserIds(users);
        return m;
    }

    @Test
    void sendPushesTheTemplateToEachUserWithAnOpenId() {
        // Of the two users, only the one with open-1 has an openid, so exactly one push is
        // accepted and it goes to open-1.
        Messages.send("wechat", message("open-1", ""));

        assertEquals(1, weChat.accepted().size());
        JSONObject sent = weChat.received().get(0);
        assertEquals("open-1", sent.getString("touser"));
        assertEquals("TPL-1", sent.getString("template_id"));
        assertEquals("付款单审批", sent.getJSONObject("data").getJSONObject("thing1").getString("value"));
    }

    @Test
    void aRefusedMessageOrTokenThrowsAndKeepsTheFailedUsers() {
        MessageInfo message = message("open-1", "open-unknown");
        // The second user, with open-unknown, is the one the server refuses.
        Long refused = message.getUserIds().get(1);
        KDBizException e = assertThrows(KDBizException.class, () -> Messages.send("wechat", message));

        assertEquals("推送公众号消息失败，请联系管理员！", e.getMessage());
        // The failed send leaves only the refused user on the message, dropping open-1, which was
        // pushed.
        assertEquals(List.of(refused), message.getUserIds());
        // A wrong secret makes the token request fail. The fresh message goes to open-1, which the
        // server accepts, so this throw comes from the token and not from a recipient.
        parameters("wrong");
        e = assertThrows(KDBizException.class, () -> Messages.send("wechat", message("open-1")));
        assertEquals("推送公众号消息失败,获取token失败！", e.getMessage());
    }
}
