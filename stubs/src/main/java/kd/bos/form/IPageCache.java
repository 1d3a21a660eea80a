// Stand-in of the host platform's page cache: text values kept per open page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
