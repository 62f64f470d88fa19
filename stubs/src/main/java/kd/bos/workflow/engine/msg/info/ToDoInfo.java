package kd.bos.workflow.engine.msg.info;

/** Stand-in: a workflow to-do (nothing in it is read). */
public class ToDoInfo {
}
