package kd.imc.bdm.common.util;

/** Stand-in: the invoice cloud's request ids; a new random id each time. */
public class UUID {
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
