package kd.imc.bdm.common.constant;

/** Stand-in: the invoice cloud's permission items (the one the code checks). */
public enum ImcPermItemEnum {
    INVOICE_PRINT
}
