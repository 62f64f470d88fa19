package standin;

import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Stand-in host: the workflow's message sending; hands a message to the handlers bound as {@code msgchannel.<channel>}. */
public final class Messages {
    private Messages() {
    }

    public static void send(String channel, MessageInfo message) {
        for (AbstractMessageServiceHandler h : Bindings.create("msgchannel." + channel, AbstractMessageServiceHandler.class)) {
            h.sendMessage(new MessageContext(), message);
        }
    }
}
