package kd.bos.form;

/** Stand-in: how a shown form opens (only the kinds the project uses). */
public enum ShowType {
    Modal
}
