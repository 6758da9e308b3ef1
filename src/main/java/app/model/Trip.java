/*
 * Trip is a Realm-stored record of a trip, with text fields, start and end dates, ordering and
 * timestamp values and a list of CachedValue flags. Its primary key is externalKey. A new key
 * comes from generateExternalKey, which keeps drawing random UUIDs until the Realm from
 * AccountSession holds no Trip with that key. The public getters and setters forward to
 * short-named accessors that read and write the fields, so each field has two ways in. copy builds
 * a detached Trip with the same key, deep-copied flags and the same field values.
 */
package app.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.UUID;

public class Trip extends RealmObject {
    private String tag;
    private String remoteId;
    /**
     * Unique per stored Trip; both Trip(String) and generateExternalKey rely on this to avoid key
     * clashes.
     */
    @PrimaryKey
    private String externalKey;

    private String title;
    private String subtitle;
    private String category;
    private String code;
    private boolean active;

    private RealmList<CachedValue> flags;
    private Date startDate;
    private Date endDate;
    private String description;
    private long sortOrder;
    private long updatedMillis;

    public Trip() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each call opens and queries a Realm through generateExternalKey, so that Realm must be
     * available at construction time.
     */
    public Trip(String remoteId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setRemoteId(remoteId);
        a(generateExternalKey());
    }

    /**
     * Used only by copy; every argument goes through a setter, and overloads pick the field by
     * type, so a(active) sets active and a(updatedMillis) sets updatedMillis.
     */
    private Trip(String remoteId, String externalKey, RealmList<CachedValue> flags, boolean active,
                 String title, String subtitle, String category, String code, String tag, Date startDate,
                 Date endDate, String description, long sortOrder, long updatedMillis) {
        setRemoteId(remoteId);
        a(externalKey);
        setFlags(flags);
        a(active);
        setTitle(title);
        setSubtitle(subtitle);
        setCategory(category);
        setCode(code);
        setTag(tag);
        b(startDate);
        setEndDate(endDate);
        setDescription(description);
        // The long overload b(long) writes sortOrder, while b(Date) on the line above writes
        // startDate.
        b(sortOrder);
        a(updatedMillis);
    }

    /**
     * Returns a random UUID string that matched no stored Trip when it was checked; the Realm it
     * opens is closed before returning.
     */
    public static String generateExternalKey() {
        Realm r = AccountSession.openRealm();
        String uuid = "";
        RealmQuery<Trip> tripRealmQuery;
        while (true) {
            uuid = UUID.randomUUID().toString();
            tripRealmQuery = r.where(Trip.class).equalTo("externalKey", uuid);
            Trip e = tripRealmQuery.findFirst();
            // retry only while the generated key is already taken
            if (e == null || !e.getExternalKey().equals(uuid))
                break;
        }
        r.close();
        return uuid;
    }

    /**
     * Each CachedValue is copied through CachedValue.copy into a fresh list, and a null flags list
     * becomes an empty one; the Date objects are passed on as the same references.
     */
    public static Trip copy(Trip original) {
        RealmList<CachedValue> flags = new RealmList<>();
        if (original.getFlags() != null) {
            CachedValue copyFlag;
            for (CachedValue cachedValue : original.getFlags()) {
                copyFlag = CachedValue.copy(cachedValue);
                flags.add(copyFlag);
            }
        }
        // The ninth argument is the tag value, because getLongitude returns the tag field through
        // C().
        return new Trip(original.getRemoteId(), original.getExternalKey(), flags, original.isActive(),
                original.getTitle(), original.getSubtitle(), original.getCategory(), original.getCode(),
                original.getLongitude(), original.getStartDate(), original.getEndDate(), original.getDescription(),
                original.getSortOrder(), original.getUpdatedMillis());
    }


    public RealmList<CachedValue> getFlags() {
        return y();
    }

    public void setFlags(RealmList<CachedValue> flags) {
        b(flags);
    }

    public String getExternalKey() {
        return a();
    }

    public String getRemoteId() {
        return B();
    }

    public void setRemoteId(String remoteId) {
        i(remoteId);
    }

    public String getTitle() {
        return s();
    }

    public void setTitle(String title) {
        c(title);
    }

    public String getSubtitle() {
        return H();
    }

    public void setSubtitle(String subtitle) {
        n(subtitle);
    }

    /**
     * Returns the tag field, not a coordinate.
     */
    public String getLongitude() {
        return C();
    }

    public void setTag(String tag) {
        o(tag);
    }

    public String getDescription() {
        return I();
    }

    public void setDescription(String description) {
        h(description);
    }

    public long getUpdatedMillis() {
        return j();
    }

    public String getCode() {
        return m();
    }

    public void setCode(String code) {
        q(code);
    }

    public String getCategory() {
        return k();
    }

    public void setCategory(String category) {
        t(category);
    }

    public boolean isActive() {
        return n();
    }

    /**
     * The short-named accessors below hold the real field reads and writes; overloads of a, b and
     * c are told apart only by parameter type.
     */
    public String a() {
        return externalKey;
    }

    public void a(String s) {
        externalKey = s;
    }

    public String B() {
        return remoteId;
    }

    public void i(String s) {
        this.remoteId = s;
    }


    public String s() {
        return title;
    }

    public void c(String s) {
        this.title = s;
    }


    public String H() {
        return subtitle;
    }

    public void n(String s) {
        this.subtitle = s;
    }

    public Date getStartDate() {
        return f();
    }

    /**
     * Writes startDate; the Date overload a(Date) writes endDate instead.
     */
    public void b(Date a) {

        this.startDate = a;
    }

    public Date f() {
        return startDate;
    }

    public Date getEndDate() {
        return e();
    }

    public void setEndDate(Date endDate) {
        a(endDate);
    }

    public Date e() {
        return endDate;
    }

    public void a(Date a) {
        this.endDate = a;
    }

    public String I() {
        return description;
    }

    public void h(String s) {
        this.description = s;
    }


    public long j() {
        return updatedMillis;
    }

    /**
     * Chosen by a long argument, so a(0L) sets updatedMillis and not externalKey.
     */
    public void a(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public String k() {
        return category;
    }

    public void t(String category) {
        this.category = category;
    }


    public String m() {
        return code;
    }

    public void q(String code) {
        this.code = code;
    }


    public String C() {
        return tag;
    }

    public void o(String tag) {
        this.tag = tag;
    }


    public long getSortOrder() {
        return F();
    }

    public void b(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean n() {
        return active;
    }

    public void a(boolean active) {
        this.active = active;
    }


    public long F() {
        return sortOrder;
    }

    public RealmList y() {
        return flags;
    }

    /**
     * Raw RealmList type, so nothing checks at compile time that the elements are CachedValue.
     */
    public void b(RealmList a) {
        this.flags = a;
    }
}
