package kd.bos.dataentity.entity;

/** Stand-in: a text in one locale. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /**
     * Every locale getter gives the one text this stub holds, where the platform's LocaleString
     * keeps a separate text per language.
     */
    public String getLocaleValue_zh_CN() {
        return value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
