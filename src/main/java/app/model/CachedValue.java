/*
 * Realm entity for one cached property reading. key joins a container's external key with the
 * property name, name holds the reading's text, data its raw bytes, valid its flag and value its
 * number. The public getters and setters delegate to short-named accessors that read or write the
 * fields directly. copy builds an unmanaged instance from the getters, passing the data array on
 * as the same reference.
 */
package app.model;

import io.realm.RealmObject;

/**
 * Cached property value, keyed by the current VIN container key and the property name.
 */
@SuppressWarnings("all")
public class CachedValue extends RealmObject {

    private String key;
    private String name;
    private byte[] data;
    private boolean valid;
    private double value;

    public CachedValue() {
    }

    /**
     * Parameter order differs from field order: valid comes second and name third, which
     * PropertyRegistry follows when it passes a reading's text as name.
     */
    public CachedValue(String key, boolean valid, String name, byte[] data, double value) {
        l(key);
        c(valid);
        m(name);
        a(data);
        a(value);
    }


    public static CachedValue copy(CachedValue cachedValue) {

        return new CachedValue(cachedValue.getKey(), cachedValue.isValid(), cachedValue.getName(), cachedValue.getData(), cachedValue.getValue());
    }


    public void setData(byte[] data) {

        a(data);
    }

    public double getValue() {
        return E();
    }

    public void setValue(double value) {

        a(value);
    }

    public String getKey() {
        return o();
    }

    public void setKey(String key) {

        l(key);

    }

    public byte[] getData() {
        return d();
    }

    public String getName() {
        return A();
    }

    public void setName(String name) {

        m(name);
    }

    public boolean isValid() {
        return h();
    }

    public void setValid(boolean valid) {

        c(valid);
    }

    public double E() {
        return value;
    }

    /**
     * a is overloaded: a(double) sets value and a(byte[]) sets data.
     */
    public void a(double d) {
        value = d;
    }

    public void l(String s) {
        key = s;
    }

    public String o() {
        return key;
    }

    public void a(byte[] bytes) {
        data = bytes;
    }

    public byte[] d() {
        return data;
    }

    public void m(String s) {
        name = s;
    }

    public String A() {
        return name;
    }

    public void c(boolean b) {
        valid = b;
    }

    public boolean h() {
        return valid;
    }
}
