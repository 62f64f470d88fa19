package kd.bos.workflow.engine.msg;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/** Stand-in: the base of a message channel's handler; the stand-in host (standin.Messages) calls it. */
public abstract class AbstractMessageServiceHandler {
    public void createToDo(MessageContext ctx, ToDoInfo toDoInfo) {
    }

    public void dealToDo(MessageContext ctx, ToDoInfo toDoInfo) {
    }

    public void deleteToDo(MessageContext ctx, ToDoInfo toDoInfo) {
    }

    public void sendMessage(MessageContext ctx, MessageInfo message) {
    }
}
