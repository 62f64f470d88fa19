package kd.bos.coderule.api;

/** Stand-in: a coding rule; here only the entity whose numbers it gives. */
public class CodeRuleInfo {
    private final String bizObjectId;

    public CodeRuleInfo(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
