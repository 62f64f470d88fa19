package kd.bos.entity.operate.result;

/** Stand-in: one message of an operation's result. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
