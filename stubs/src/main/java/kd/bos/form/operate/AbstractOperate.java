package kd.bos.form.operate;

/** Stand-in: a form operation, by its key (the source of the operation events). */
public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
