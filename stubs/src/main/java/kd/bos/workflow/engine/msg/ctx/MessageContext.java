package kd.bos.workflow.engine.msg.ctx;

/** Stand-in: the context the workflow hands to a message handler (nothing in it is read). */
public class MessageContext {
}
