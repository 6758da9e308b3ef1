/*
 * Process-wide registry, held as a single enum constant, of discovery modules, hardware modules
 * and protocol handlers, plus the known units and objects keyed by serial number and a string
 * preference store. The constructor builds and registers the built-in modules and wires each one
 * to CoreLogic.MAIN_INSTANCE as its listener, and registerModule adds more by reflection.
 * setContext must be called before the preference methods can do anything, since each one needs
 * the context and otherwise returns null or false.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.concurrent.ConcurrentHashMap;

enum SdkManager {
    MAIN_INSTANCE;

    /**
     * Discovery modules keyed by their own identifier; registerModule refuses a module whose
     * identifier is already present.
     */
    SparseArray<ConnectivityModule> discoveryModules = new SparseArray<>();
    /**
     * Protocol handlers keyed by getIdentifier().
     */
    SparseArray<ProtocolHandler> channels = new SparseArray<>();
    /**
     * Hardware drivers keyed by unit type; the built-ins use fixed keys 0 to 3.
     */
    SparseArray<HardwareModule> hardwareModules = new SparseArray<>();

    /**
     * Shallow copy taken once in the constructor, so it holds only the built-in discovery modules
     * and not those added later by registerModule.
     */
    SparseArray<ConnectivityModule> discoveryModulesSnapshot;
    private Context context;
    private ConcurrentHashMap<String, DeviceUnit> units = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, DQObject> objects = new ConcurrentHashMap<>();

    SdkManager() {
        // Discovery modules receive their listener through their constructor; the hardware modules
        // and handlers below get it through setListener.
        ConnectivityModule devModule = new DummyDiscoveryModule(CoreLogic.MAIN_INSTANCE);
        ConnectivityModule bleModule = new BleDiscoverer(CoreLogic.MAIN_INSTANCE);
        ConnectivityModule classicModule = new ClassicDiscoverer(CoreLogic.MAIN_INSTANCE);
        ConnectivityModule mqttModule = new MqttDiscoverer(CoreLogic.MAIN_INSTANCE);
        discoveryModules.put(devModule.getIdentifier(), devModule);
        discoveryModules.put(bleModule.getIdentifier(), bleModule);
        discoveryModules.put(classicModule.getIdentifier(), classicModule);
        discoveryModules.put(mqttModule.getIdentifier(), mqttModule);

        discoveryModulesSnapshot = discoveryModules.clone();

        HardwareModule testModule = new TestHardwareModule();
        HardwareModule bleHardware = new BluetoothLEHardwareModule();
        HardwareModule bleHardware21 = new Bluetooth21HardwareModule();

        testModule.setListener(CoreLogic.MAIN_INSTANCE);
        bleHardware.setListener(CoreLogic.MAIN_INSTANCE);
        bleHardware21.setListener(CoreLogic.MAIN_INSTANCE);

        // These keys are written directly rather than taken from getUnitType().
        hardwareModules.put(0, testModule);
        hardwareModules.put(1, bleHardware);
        hardwareModules.put(2, bleHardware21);

        // register MQTT if support libraries are present
        if (isClassPresent("org.eclipse.paho.android.service.MqttAndroidClient") && isClassPresent("org.eclipse.paho.client.mqttv3.MqttCallback")) {
            // When either class fails to load, key 3 stays empty.
            HardwareModule mqttHardware = new MqttHardwareDriver();
            mqttHardware.setListener(CoreLogic.MAIN_INSTANCE);
            hardwareModules.put(3, mqttHardware);
        }

        ProtocolHandler ioChannel = new IODriver();
        ProtocolHandler gprsChannel = new GprsDeriverModule();
        ProtocolHandler mqversBcChannel = new DraleLixDriverModuleV2();

        ioChannel.setListener(CoreLogic.MAIN_INSTANCE);
        gprsChannel.setListener(CoreLogic.MAIN_INSTANCE);
        mqversBcChannel.setListener(CoreLogic.MAIN_INSTANCE);

        // If two handlers return the same identifier, only the later one is kept.
        channels.put(ioChannel.getIdentifier(), ioChannel);
        channels.put(gprsChannel.getIdentifier(), gprsChannel);
        channels.put(mqversBcChannel.getIdentifier(), mqversBcChannel);
    }

    /**
     * Class.forName also initialises the class when it is found. Only ClassNotFoundException
     * counts as absent; other linkage errors propagate.
     */
    private boolean isClassPresent(String className) {
        boolean result = false;
        try {
            result = Class.forName(className) != null;
        } catch (ClassNotFoundException e) {
            // leave result as false
        }
        return result;
    }

    /**
     * Null is refused with an exception, and the earlier context is kept.
     */
    void setContext(Context context) throws ApplicationContextException {
        if (context == null)
            throw new ApplicationContextException();

        this.context = context;
    }

    Context getContext() throws ApplicationContextException {
        if (context == null)
            throw new ApplicationContextException();
        else
            return context;
    }

    /**
     * Every method reaches the maps through MAIN_INSTANCE, the only instance, and locks on it; the
     * maps are concurrent as well.
     */
    synchronized DeviceUnit findUnit(String serialNumber) {
        return MAIN_INSTANCE.units.get(serialNumber);
    }

    /**
     * Lookup and insert run under one lock, so concurrent callers with the same serial number get
     * the same object.
     */
    synchronized DQObject getOrCreateObject(String objectSN) {
        DQObject obj = findObject(objectSN);

        if (obj == null) {
            obj = new DQObject(objectSN);
            MAIN_INSTANCE.objects.put(objectSN, obj);
        }

        return obj;
    }

    synchronized DeviceUnit getOrCreateUnit(String serialNumber) {
        DeviceUnit unit = findUnit(serialNumber);
        if (unit == null) {
            unit = new DeviceUnit(serialNumber);
            MAIN_INSTANCE.units.put(serialNumber, unit);
        }

        return unit;
    }

    /**
     * All preference methods share one private file named after the package plus "-DraleLixSdk".
     * Returns null when no context is set or the key is absent.
     */
    synchronized String getPreference(String key) {
        String value = null;
        try {
            SharedPreferences shp;
            Context ctx = getContext();
            shp = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            value = shp.getString(key, null);
        } catch (ApplicationContextException ex) {
            // no context available, no preference
        }
        return value;
    }

    /**
     * Empties both the unit map and the object map; modules and preferences are left as they are.
     */
    synchronized void releaseUnits() {
        MAIN_INSTANCE.units.clear();
        MAIN_INSTANCE.objects.clear();
    }

    /**
     * Removes only the object; a unit with the same serial number stays.
     */
    synchronized void removeObject(String objectName) {
        MAIN_INSTANCE.objects.remove(objectName);
    }

    /**
     * A null id throws NullPointerException, since ConcurrentHashMap rejects null keys.
     */
    synchronized DQObject findObject(String objectId) {
        if (!MAIN_INSTANCE.objects.containsKey(objectId))
            return null;

        return MAIN_INSTANCE.objects.get(objectId);
    }

    /**
     * Creates an instance by reflection and files it in the first registry whose base class
     * matches. A ConnectivityModule needs a constructor taking a DiscoveryListener, and the other
     * two need a no-argument constructor. Returns false when the class matches none, construction
     * throws, or the key is taken; in that last case the new instance is discarded.
     */
    synchronized boolean registerModule(Class<?> moduleClassName) {
        if (ConnectivityModule.class.isAssignableFrom(moduleClassName)) {
            try {
                ConnectivityModule module = (ConnectivityModule) moduleClassName.getDeclaredConstructor(DiscoveryListener.class).newInstance(CoreLogic.MAIN_INSTANCE);
                if (discoveryModules.get(module.getIdentifier()) == null) {
                    discoveryModules.put(module.getIdentifier(), module);
                    return true;
                }
            } catch (Exception ignored) {
            }
        } else if (HardwareModule.class.isAssignableFrom(moduleClassName)) {
            try {
                HardwareModule module = (HardwareModule) moduleClassName.getDeclaredConstructor().newInstance();
                // getUnitType() is the key, so a module reporting 0 to 2 collides with a built-in
                // and is refused.
                if (hardwareModules.get(module.getUnitType()) == null) {
                    module.setListener(CoreLogic.MAIN_INSTANCE);
                    hardwareModules.put(module.getUnitType(), module);
                    return true;
                }
            } catch (Exception ignored) {
            }
        } else if (ProtocolHandler.class.isAssignableFrom(moduleClassName)) {
            try {
                ProtocolHandler handler = (ProtocolHandler) moduleClassName.getDeclaredConstructor().newInstance();
                if (channels.get(handler.getIdentifier()) == null) {
                    handler.setListener(CoreLogic.MAIN_INSTANCE);
                    channels.put(handler.getIdentifier(), handler);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * commit() writes synchronously and reports success; without a context nothing is cleared and
     * false is returned.
     */
    synchronized boolean clearPreferences() {
        boolean result = false;
        try {
            SharedPreferences shp;
            Context ctx = getContext();
            shp = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shp.edit();
            editor.clear();

            result = editor.commit();
        } catch (ApplicationContextException ex) {
            // no context available, nothing cleared
        }

        return result;
    }

    synchronized boolean removePreference(String key) {
        boolean result = false;
        try {
            SharedPreferences shp;
            Context ctx = getContext();
            shp = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shp.edit();
            editor.remove(key);

            result = editor.commit();
        } catch (ApplicationContextException ex) {
            // no context available, nothing removed
        }
        return result;
    }

    /**
     * A null value passed to putString removes the key, as SharedPreferences defines it.
     */
    synchronized boolean putPreference(String key, String value) {
        boolean result = false;
        try {
            SharedPreferences shp;
            Context ctx = MAIN_INSTANCE.getContext();
            shp = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = shp.edit();
            editor.putString(key, value);
            result = editor.commit();
        } catch (ApplicationContextException ex) {
            // no context available, nothing stored
        }
        return result;
    }

}
