/*
 * UserStatus is a Realm-stored user entry keyed by name, with an avatar URL, type, level,
 * last-seen time and blocked flag. Its public setters forward to short-named accessors, and a new
 * instance gets its name from UserProfile.generateExternalKey.
 */
package app.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class UserStatus extends RealmObject {


    //STATUS FLAGS
    public enum StatusFlag {
        IS_USER_BANNED, PHONE_TURNED_ON_MILLIS, IS_USER_BLOCKED, IS_USER_EXPIRED
    }

    /**
     * Primary key; the constructor fills it, so a fresh object already has a key.
     */
    @PrimaryKey
    private String name;
    private String avatarUrl;
    private String type;
    private int level;
    private long lastSeenMillis;
    private boolean blocked;

    public UserStatus() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The generated key is stored as the name through a(String).
        a(UserProfile.generateExternalKey());
    }

    public void setBlocked(boolean blocked) {
        b(blocked);
    }

    /**
     * Forwards to b(String), which sets type; b(boolean) sets blocked.
     */
    public void setType(String type) {
        b(type);
    }

    public void setLastSeenMillis(long lastSeenMillis) {
        c(lastSeenMillis);
    }


    public boolean r() {
        return blocked;
    }

    public void b(boolean blocked) {
        this.blocked = blocked;
    }


    public void f(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    public int z() {
        return level;
    }

    /**
     * The int overload sets level, while c(long) sets lastSeenMillis, so c(5) and c(5L) write
     * different fields.
     */
    public void c(int level) {
        this.level = level;
    }


    public String a() {
        return name;
    }

    public void a(String name) {
        this.name = name;
    }


    public String realmGet$type() {
        return type;
    }

    public void b(String s) {
        this.type = s;
    }

    public long D() {
        return lastSeenMillis;
    }

    public void c(long l) {
        this.lastSeenMillis = l;
    }


    public String x() {
        return avatarUrl;
    }
}
