package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in: coding rules. Every entity has one rule; {@code getNumber} gives the next number of that entity's
 * own sequence (1, 2, 3 ...), eight digits with leading zeros, kept for the JVM.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        int next = SEQUENCES.merge(codeRule.getBizObjectId(), 1, Integer::sum);
        return String.format("%08d", next);
    }
}
