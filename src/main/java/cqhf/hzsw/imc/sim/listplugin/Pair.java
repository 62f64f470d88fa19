/*
 * Holds a label and a value for an export summary row, in final fields set once by the constructor
 * and read through two getters.
 */
package cqhf.hzsw.imc.sim.listplugin;

/**
 * 名称与值的一对（导出汇总行的标签和数值）
 */
public class Pair {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
