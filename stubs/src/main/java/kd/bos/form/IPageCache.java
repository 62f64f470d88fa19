package kd.bos.form;

/** Stand-in: the page cache of a form, text values by key. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
