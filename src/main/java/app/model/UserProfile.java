/*
 * Realm entity for a user, keyed by email, that owns the list of vehicle containers linked to that
 * user. The full constructor derives username from the email and assigns a new externalKey from
 * generateExternalKey. Because generateExternalKey opens the database, every construction,
 * including copy, touches Realm and yields a different externalKey. The public getters and setters
 * delegate to short-named accessors, several of which share a name across different fields.
 */
package app.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This entity is used to store user's data in Realm database on filesystem.
 */
public class UserProfile extends RealmObject {


    private String name;
    private String surname;
    /**
     * Derived from email by the constructor; there is no public setter.
     */
    private String username;
    /**
     * Set only by the constructor, from generateExternalKey.
     */
    private String externalKey;
    /**
     * Primary key, so AccountSession's insertOrUpdate calls replace the row with the same email.
     */
    @PrimaryKey
    private String email;
    private String region;
    private String locale;
    private String model;
    private String type;
    private String unit;
    private String serial;
    private int unitCode;
    private int brandCode;
    /**
     * Containers linked to this user; AccountSession adds to this list inside transactions when it
     * binds a VIN.
     */
    private RealmList<Trip> vinContainers;


    public UserProfile() {
    }

    public UserProfile(String name, String surname, String email, String region, String locale, String model, String type, RealmList<Trip> vinContainers, String unit, String serial, int unitCode, int brandCode) {

        // Lazy match up to, but excluding, an '@': "ab@cd" gives "ab". When there is no such
        // match, the whole email is used as username.
        Pattern pattern = Pattern.compile(".+?(?=@)");

        Matcher matcher = pattern.matcher(email);

        // Setter and getter names do not pair up: g(String) sets name but g() returns unitCode,
        // p(String) sets region but p() returns unit, and u(String) sets locale but u() returns
        // email.
        g(name);
        j(surname);
        r(email);
        if (matcher.find()) {
            d(matcher.group());
        } else {
            d(email);
        }

        p(region);
        u(locale);
        s(model);
        b(type);
        a(vinContainers);
        k(unit);
        e(serial);
        // b and a are overloaded: b(int) sets unitCode while b(String) sets type, and a(int) sets
        // brandCode, a(String) sets externalKey and a(RealmList) sets vinContainers.
        b(unitCode);
        a(brandCode);
        // Not taken from any source object, so each new instance gets its own key.
        a(generateExternalKey());
    }

    /**
     * Generates a random external key that is not used by any stored user.
     */
    public static String generateExternalKey() {
        // Draws UUIDs until none matches a stored profile's externalKey; the Realm is closed
        // before returning.
        Realm instance = AccountSession.openRealm();
        UserProfile profile;

        String extKey = UUID.randomUUID().toString();

        for (boolean done = false; !done; ) {
            RealmQuery<UserProfile> query = instance.where(UserProfile.class);
            query.equalTo("externalKey", extKey);
            profile = query.findFirst();

            if (profile == null || !profile.getExternalKey().equals(extKey)) {
                done = true;
            } else {
                extKey = UUID.randomUUID().toString();
            }
        }

        instance.close();

        return extKey;
    }


    /**
     * This is a static method used to generate a deep copy of the object.
     *
     * @param user The User object to copy.
     * @return A wholly new deep copy of User.
     */
    public static UserProfile copy(UserProfile user) {

        // Each Trip is copied through Trip.copy into a new list, and the rest goes through the
        // full constructor. As a result, username is derived again and externalKey is newly
        // generated rather than taken from user.
        if (user == null) return null;

        RealmList<Trip> vinContainers = new RealmList<>();
        if (user.getVinContainers() != null) {
            for (Trip vinContainer : user.getVinContainers()) {
                vinContainers.add(Trip.copy(vinContainer));
            }
        }

        return new UserProfile(user.getName(), user.getSurname(), user.getEmail(), user.getRegion(), user.getLocale(), user.getModel(), user.getType(), vinContainers, user.getUnit(), user.getSerial(), user.getUnitCode(), user.getBrandCode());

    }

    /**
     * Reads unit through p(), not region, which is what p(String) writes.
     */
    public String getUnit() {
        return p();
    }

    public String getLocale() {
        return l();
    }

    public String getModel() {
        return v();
    }

    public String getEmail() {
        return u();
    }

    public String getExternalKey() {
        return a();
    }

    public int getUnitCode() {
        return g();
    }

    public int getBrandCode() {
        return G();
    }

    public String getName() {
        return J();
    }

    public String getSerial() {
        return i();
    }

    public String getRegion() {
        return K();
    }

    public String getSurname() {
        return w();
    }

    public String getUsername() {
        return q();
    }

    public RealmList<Trip> getVinContainers() {
        return t();
    }

    public void setVinContainers(RealmList<Trip> vinContainers) {

        a(vinContainers);
    }

    public void setUnitCode(int unitCode) {
        b(unitCode);
    }

    public void setBrandCode(int brandCode) {

        a(brandCode);
    }

    /**
     * Reads type through realmGet$type, which returns the field directly.
     */
    public String getType() {
        return realmGet$type();
    }

    public void setUnit(String s) {
        k(s);
    }

    public void setModel(String s) {
        s(s);
    }

    public void setEmail(String s) {
        r(s);
    }

    public void setSerial(String s) {
        e(s);
    }

    public void setType(String s) {
        b(s);
    }

    public String a() {
        return externalKey;
    }

    public void a(String s) {
        externalKey = s;
    }

    public void a(int i) {
        brandCode = i;
    }

    public int G() {
        return brandCode;
    }

    public void g(String s) {
        name = s;
    }

    public String J() {
        return name;
    }

    public void j(String s) {
        surname = s;
    }

    public String w() {
        return surname;
    }

    public void d(String s) {
        username = s;
    }

    public String q() {
        return username;
    }

    public void b(int i) {
        unitCode = i;
    }

    public int g() {
        return unitCode;
    }

    public void k(String s) {
        unit = s;
    }

    public String p() {
        return unit;
    }

    public void e(String s) {
        serial = s;
    }

    public String i() {
        return serial;
    }

    public void p(String s) {
        region = s;
    }

    public String K() {
        return region;
    }

    public void b(String s) {
        type = s;
    }

    public String realmGet$type() {
        return type;
    }

    public void s(String s) {
        model = s;
    }

    public String v() {
        return model;
    }

    public void r(String s) {
        email = s;
    }

    public String u() {
        return email;
    }

    public void u(String s) {
        locale = s;
    }

    public String l() {
        return locale;
    }

    public void a(RealmList list) {
        vinContainers = list;
    }

    public RealmList t() {
        return vinContainers;
    }
}
