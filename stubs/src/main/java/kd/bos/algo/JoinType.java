package kd.bos.algo;

/** Stand-in: join kinds. */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
