/*
 * Turns read, subscribe, unsubscribe and write requests for a device unit into protocol packets,
 * which DraleLixProtocolParser builds with the unit's session, and queues them on
 * CallbackDispatcher as UnitRequest objects. Incoming bytes from onData collect in a per-unit
 * RingBuffer, which is cut into complete packets and checked. Each packet then goes either to the
 * dispatcher as an acknowledgement or is decoded into DQData values grouped by property for the
 * listener. Unit property definitions come from a cached preference or, failing that, from a
 * ConfigDownloader, and are announced through onChannelProperties. The request methods return
 * false while the inherited listener is null, so it must be set before they are used.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.HexUtils;
import com.dralelix.sdk.util.SdkLog;
import com.dralelix.sdk.util.ValueConverter;

class IODriver extends ProtocolHandler implements ResultListener {
    @Override
    public Integer getIdentifier() {
        return 1;
    }

    /**
     * Time at which each unit's last onData call finished draining its buffer. It is read only to
     * decide whether a buffer has gone stale, and it is a plain HashMap, unlike pendingBuffers.
     */
    private Map<DeviceUnit, Long> lastReceivedTimes;
    /**
     * One parser instance both builds outgoing packets and checks, measures and decodes incoming
     * ones.
     */
    private DraleLixProtocolParser protocolParser;
    /**
     * One reassembly buffer per unit. onUnitDisconnected drops it, so bytes from before that call
     * are never joined to later ones.
     */
    private ConcurrentMap<DeviceUnit, RingBuffer> pendingBuffers;


    /**
     * Only the parser and the unit maps are created here; the listener comes from ProtocolHandler
     * and is never assigned in this class.
     */
    IODriver() {
        protocolParser = new DraleLixProtocolParser();
        pendingBuffers = new ConcurrentHashMap<>();
        lastReceivedTimes = new HashMap<>();
    }

    /**
     * Wraps the single property in a list and passes it to unsubscribeFromProperties, which builds
     * a type 2 packet.
     */
    @Override
    public boolean unsubscribeProperty(DeviceUnit unit, BaseProperty prop, boolean isEncrypted) {
        List<BaseProperty> list = new Vector<>(1);
        list.add(prop);
        return unsubscribeFromProperties(unit, list, isEncrypted);

    }

    @Override
    public void onUnitDisconnected(DeviceUnit unit) {
        SdkLog.info(TAG,"onDisconnection({})", unit.toString());
        // Dropping the buffer makes the next onData start a new one. The entry in
        // lastReceivedTimes stays and is overwritten when that call finishes.
        this.pendingBuffers.remove(unit);
        // The listener is read once into a local, so the null check and the call use the same
        // reference.
        ProtocolHandlerListener listener = this.listener;
        if (listener != null) {
            listener.onChannelDisconnected(this, unit);
        }
    }


    @Override
    public void onConnect(DeviceUnit unit) {
        SdkLog.info(TAG,"onConnection({})", unit.toString());
        ProtocolHandlerListener listener = this.listener;
        if (listener != null) {
            listener.onChannelConnected(this, unit);
        }
    }

    private static final String TAG = "DraleLixIODriverModule";

    /**
     * Subscribes by read identifier. Every property must pass isPropertyReadable, or the whole
     * request is refused before any packet is built. The packet carries type byte 1 and is queued
     * as a SubscribeMessage, and the return value is whatever the dispatcher's enqueue reports.
     */
    boolean subscribeToProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean isEncrypted) {
        if (this.listener == null) {
            return false;
        }
        short[] mIds = toPropertyIds(properties);
        if (mIds == null) {
            SdkLog.error(TAG,"Cannot perform readProperties() request");
            return false;
        }
        Vector<Byte> messageBytes = this.protocolParser.buildPacket(mIds, (byte) 1, unit.session, isEncrypted);
        if (messageBytes == null) {
            SdkLog.error(TAG,"DraleLixIOProtocolParser failed to produce a read message");
            return false;
        }
        Iterator<? extends BaseProperty> it = properties.iterator();
        while (it.hasNext()) {
            SdkLog.info(TAG,"subscribeToProperty {} of unit {}", it.next().getPropertyName(), unit.toString());
        }
        return CallbackDispatcher.INSTANCE.enqueue(new UnitRequest(this.listener, unit, new SubscribeMessage(messageBytes, properties), isEncrypted));
    }

    /**
     * False for null, unavailable, non-readable, or non-DraleLixProperty input, or when there is no
     * read configuration.
     */
    private boolean isPropertyReadable(BaseProperty prop) {
        if (prop == null) {
            SdkLog.error(TAG,"checkDraleLixPropertyReadness() on null DQProperty");
            return false;
        }
        if (!prop.isAvailable()) {
            SdkLog.info(TAG,"DQProperty {} not available", prop.getPropertyName());
            return false;
        }
        // The cast throws ClassCastException for any other BaseProperty subclass, which is caught
        // below, so such properties are refused even when they report themselves readable.
        try {
            PropertyInfo readConfiguration = ((DraleLixProperty) prop).getReadInfo();
            if (prop.isReadable() && readConfiguration != null) {
                return true;
            }
            SdkLog.warn(TAG,"DQProperty {} is not readable", prop.getPropertyName());
            return false;
        } catch (ClassCastException e) {
            SdkLog.error(TAG,"The DQProperty is not an instance of DraleLixProperty");
            return false;
        }
    }

    /**
     * Reads one property by wrapping it in a single-element list for readProperties.
     */
    @Override
    boolean requestProperty(DeviceUnit unit, BaseProperty prop, boolean isEncrypted) {
        List<BaseProperty> list = new Vector<>(1);
        list.add(prop);
        return readProperties(unit, list, isEncrypted);
    }


    /**
     * Mirrors subscribeToProperties with type byte 2 and an UnsubscribeMessage. It too uses read
     * identifiers, so only readable properties can be unsubscribed.
     */
    boolean unsubscribeFromProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean isEncrypted) {
        if (this.listener == null) {
            return false;
        }
        short[] mIds = toPropertyIds(properties);
        if (mIds == null) {
            SdkLog.error(TAG,"Cannot perform readProperties() request");
            return false;
        }
        Vector<Byte> messageBytes = this.protocolParser.buildPacket(mIds, (byte) 2, unit.session, isEncrypted);
        if (messageBytes == null) {
            SdkLog.error(TAG,"DraleLixIOProtocolParser failed to produce a read message");
            return false;
        }
        Iterator<? extends BaseProperty> it = properties.iterator();
        while (it.hasNext()) {
            SdkLog.info(TAG,"unsubscribeFromProperty {} of unit {}", it.next().getPropertyName(), unit.toString());
        }
        return CallbackDispatcher.INSTANCE.enqueue(new UnitRequest(this.listener, unit, new UnsubscribeMessage(messageBytes, properties), isEncrypted));
    }

    @Override
    public boolean subscribeProperty(DeviceUnit unit, BaseProperty prop, boolean isEncrypted) {
        List<BaseProperty> list = new Vector<>(1);
        list.add(prop);
        return subscribeToProperties(unit, list, isEncrypted);
    }

    @Override
    public void onUnitAvailable(DeviceUnit unit) {
        SdkLog.info(TAG,"onDQUnitAvailable()");
        // Cached configuration lives under "DQObject-" plus the unit id, the same key that
        // cacheConfiguration writes.
        String name = "DQObject-" + unit.unitId;
        String conf = SdkManager.MAIN_INSTANCE.getPreference(name);
        if (conf == null || !loadCachedConfiguration(unit, conf)) {
            SdkLog.info(TAG,"no configuration found for unit with serial '{}' (or error occurred while reading/parsing it). Asking server", unit.unitId);
            // A stored copy that fails to load is deleted so it is not tried again, and a
            // ConfigDownloader is started with this driver as its ResultListener.
            SdkManager.MAIN_INSTANCE.removePreference(name);
            new ConfigDownloader(unit, this).start();
            return;
        }
        SdkLog.info(TAG,"using cached configuration for unit with serial '{}'", unit.unitId);

    }

    /**
     * Maps properties to read identifiers in iteration order; for example, two properties with
     * read identifiers 5 and 9 give {5, 9}. A null collection or any unreadable member yields null
     * for the whole call. An empty collection yields an empty array, which is still passed on to
     * buildPacket.
     */
    private short[] toPropertyIds(Collection<? extends BaseProperty> properties) {
        if (properties == null) {
            SdkLog.error(TAG,"readProperties() called with empty properties list");
            return null;
        }
        short[] ret = new short[properties.size()];
        int i = 0;
        for (BaseProperty iterator : properties) {
            if (!isPropertyReadable(iterator)) {
                SdkLog.error(TAG,"Cannot use DQProperty {} for reading", iterator.getPropertyName());
                return null;
            }
            // isPropertyReadable has already confirmed a DraleLixProperty with non-null read info,
            // so this cast and dereference cannot fail here.
            ret[i] = ((DraleLixProperty) iterator).getReadInfo().identifier;
            i += 1;
        }
        return ret;
    }

    /**
     * Succeeds only when ConfigParser returns at least one property; the listener, if present,
     * then receives the full list. The result is true even when no listener is set.
     */
    public boolean loadCachedConfiguration(DeviceUnit unit, String conf) {
        List<DraleLixProperty> instance = ConfigParser.parseProperties(unit, conf);
        if (instance == null || instance.size() <= 0) {
            return false;
        }

        // Copied into a BaseProperty list because a List<DraleLixProperty> is not a
        // List<BaseProperty>.
        ArrayList<BaseProperty> list = new ArrayList<>();
        for (DraleLixProperty deviceProperty : instance) {
            list.add(deviceProperty);
        }
        ProtocolHandlerListener listener = this.listener;
        if (listener != null) {
            listener.onChannelProperties(this, unit, list);
        }

        return true;
    }

    /**
     * Same flow as subscribeToProperties, with type byte 0 and queued as a ReadPacket.
     */
    boolean readProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean isEncrypted) {
        if (this.listener == null) {
            return false;
        }
        short[] mIds = toPropertyIds(properties);
        if (mIds == null) {
            SdkLog.error(TAG,"Cannot perform readProperties() request");
            return false;
        }
        Vector<Byte> messageBytes = this.protocolParser.buildPacket(mIds, (byte) 0, unit.session, isEncrypted);
        if (messageBytes == null) {
            SdkLog.error(TAG,"DraleLixIOProtocolParser failed to produce a read message");
            return false;
        }
        Iterator<? extends BaseProperty> it = properties.iterator();
        while (it.hasNext()) {
            SdkLog.info(TAG,"readProperty {} of unit {}", it.next().getPropertyName(), unit.toString());
        }
        return CallbackDispatcher.INSTANCE.enqueue(new UnitRequest(this.listener, unit, new ReadPacket(messageBytes, properties), isEncrypted));
    }


    /**
     * Writes one value to the property's own unit through a single-entry map built with an
     * instance initializer.
     */
    @Override
    public boolean writeValue(final BaseProperty prop, final DQData value, boolean isEncrypted) {
        return writeProperties(prop.getUnit(), new HashMap<BaseProperty, DQData>() {
            {
                put(prop, value);
            }
        }, isEncrypted);
    }


    /**
     * Entries with a null value, an unavailable property or no write configuration are logged and
     * left out, and the rest are encoded by write identifier into one multi-field packet. A value
     * whose raw bytes are null or empty aborts the whole call with false. When two properties
     * share a write identifier, only the one the map iterates last is kept.
     */
    boolean writeProperties(DeviceUnit unit, Map<BaseProperty, DQData> properties, boolean isEncrypted) {
        if (this.listener == null) {
            return false;
        }
        Map<Short, Collection<? extends Byte>> toWrite = new HashMap<>();
        for (BaseProperty iterator : properties.keySet()) {
            DQData mValue = properties.get(iterator);
            if (mValue == null) {
                SdkLog.error(TAG,"Trying to write a null DQData");
            } else if (iterator.isAvailable()) {
                PropertyInfo writeConfiguration = ((DraleLixProperty) iterator).getWriteInfo();
                if (!iterator.isWritable() || writeConfiguration == null) {
                    SdkLog.warn(TAG,"Trying to write a non-writable DQProperty: {}", iterator.getPropertyName());
                } else {
                    List<Byte> props = new Vector<>(writeConfiguration.payloadLength);
                    byte[] bArr = mValue.getRaw();
                    if (bArr == null || bArr.length == 0) {
                        SdkLog.warn(TAG,"Unable to get raw data from DQData");
                        return false;
                    }
                    // payloadLength is the byte width of the field. Zero means the raw value is sent
                    // at its own length.
                    if (writeConfiguration.payloadLength > 0) {
                        byte[] newArr;
                        switch (writeConfiguration.dataType) {
                            case DQ_BOOLEAN:
                                newArr = new byte[writeConfiguration.payloadLength];
                                // Every byte takes the first raw byte: with payloadLength 2 and
                                // raw {1}, the field is {1, 1}.
                                Arrays.fill(newArr, bArr[0]);
                                break;
                            case DQ_STRING:
                                // Longer strings are cut and shorter ones are padded with trailing
                                // zero bytes, so "ab" at length 4 becomes 'a', 'b', 0, 0.
                                newArr = Arrays.copyOf(bArr, writeConfiguration.payloadLength);
                                break;
                            default:
                                // Right-align the value: keep the least significant bytes or pad with leading zeros
                                newArr = new byte[writeConfiguration.payloadLength];
                                // Raw length 4 into width 2 gives offset 2 and destPos 0, so raw
                                // bytes 2 and 3 are copied. Raw length 1 into width 4 gives offset
                                // -3, so destPos is 3 and offset 0, and the single byte lands
                                // last, giving {0, 0, 0, b}.
                                int offset = bArr.length - newArr.length;
                                int destPos = offset > 0 ? 0 : -offset;
                                if (offset <= 0) {
                                    offset = 0;
                                }
                                System.arraycopy(bArr, offset, newArr, destPos, writeConfiguration.payloadLength - destPos);
                                break;
                        }
                        // The bytes are boxed because the parser takes a collection of Byte per
                        // identifier.
                        props.addAll(Arrays.asList(ArrayUtils.toObject(newArr)));
                    } else {
                        props.addAll(Arrays.asList(ArrayUtils.toObject(bArr)));
                    }
                    toWrite.put(writeConfiguration.identifier, props);
                }
            } else {
                SdkLog.info(TAG,"DQProperty {} not available", iterator.getPropertyName());
            }
        }
        // This is reached even when every entry was skipped and toWrite is empty; the outcome then
        // rests on buildMultiPacket.
        Vector<Byte> messageBytes = this.protocolParser.buildMultiPacket(toWrite, unit.session, isEncrypted);
        if (messageBytes == null) {
            SdkLog.error(TAG,"DraleLixIOProtocolParser failed to produce a write message");
            return false;
        }
        // The WriteRequest gets the caller's full map, including entries that were left out of the
        // packet.
        return CallbackDispatcher.INSTANCE.enqueue(new UnitRequest(this.listener, unit, new WriteRequest(messageBytes, properties), isEncrypted));
    }

    /**
     * Groups decoded values per property, in arrival order, and hands them to the listener
     * together with the unit's DQObject.
     */
    private void parseReceivedIds(SparseArray<List<byte[]>> data, DeviceUnit unit) {
        if (data == null) {
            SdkLog.fatal(TAG,"parseReceivedIDs() called with null data");
        } else if (unit == null) {
            SdkLog.fatal(TAG,"parseReceivedIDs() called with null DQUnit");
        } else {
            // The DQObject is found by serial number, whereas configuration is keyed by unit id.
            // Without a DQObject nothing reaches the listener.
            DQObject object = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);
            if (object == null) {
                SdkLog.fatal(TAG,"Cannot find a DQObject for the passed DQUnit {}", unit.toString());
                return;
            }
            Map<BaseProperty, List<DQData>> result = new HashMap<>();
            // Keys are read identifiers, and each key may carry several values from one packet,
            // each handled on its own.
            for (int x = 0; x < data.size(); x++) {
                int mId = data.keyAt(x);
                for (byte[] mValue : data.get(mId)) {
                    DraleLixProperty prop = DraleLixProperty.findProperty(unit, (short) mId);
                    if (prop == null) {
                        SdkLog.error(TAG,"Cannot find a DraleLixProperty with read identifier {}", mId);
                    } else if (prop.isReadable()) {
                        PropertyInfo conf = prop.getReadInfo();
                        if (conf == null) {
                            SdkLog.error(TAG,"Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                        } else {
                            // A payloadLength of 0 accepts any size. A longer value is trimmed to
                            // its last payloadLength bytes, so 4 bytes against a payloadLength of
                            // 2 keep bytes 2 and 3.
                            if (!(conf.payloadLength == 0 || conf.payloadLength == mValue.length)) {
                                SdkLog.info(TAG,"Received data has size {} but readPropConf reports {}", mValue.length, conf.payloadLength);
                                if (conf.payloadLength > mValue.length) {
                                    SdkLog.info(TAG,"filling to {} bytes with leading 0x00", conf.payloadLength);
                                } else {
                                    SdkLog.info(TAG,"taking the less significant {} bytes", conf.payloadLength);
                                    mValue = ByteUtils.lastBytes(mValue, conf.payloadLength);
                                }
                            }
                            DQData dataPacket;
                            switch (prop.getReadType()) {
                                case DQ_NUMBER:
                                    // Numbers are read from the bytes as a long, then converted by
                                    // ValueConverter under the configuration name. The cast needs
                                    // convert to return a Double here. Every other read type keeps
                                    // the raw bytes.
                                    long mNumber = DQData.bytesToLong(mValue);
                                    dataPacket = new DQData(((Double) ValueConverter.convert(conf.name, mNumber)).doubleValue());
                                    break;
                                default:
                                    dataPacket = new DQData(mValue);
                                    break;
                            }
                            if (result.get(prop) == null) {
                                result.put(prop, new ArrayList<>());
                            }
                            result.get(prop).add(dataPacket);
                        }
                    } else {
                        SdkLog.error(TAG,"DraleLixProperty {} is not readable! {}", prop.getPropertyName(), mId);
                    }
                }
            }
            // The listener is called even when every value was rejected and the map is empty.
            ProtocolHandlerListener listener = this.listener;
            if (listener != null) {
                listener.onPropertiesReceived(object, result);
            }

        }
    }

    @Override
    public void onData(DeviceUnit unit, byte[] data) {
        if (unit == null) {
            SdkLog.error(TAG,"Received data for null DQUnit");
        } else if (data == null || data.length == 0) {
            SdkLog.error(TAG,"Received empty or null data for DQUnit {}", unit.toString());
        } else {
            // A buffer left untouched for more than 10 seconds is discarded
            RingBuffer buffer = this.pendingBuffers.get(unit);
            // A null buffer short-circuits before the time lookup. Otherwise, if the last call
            // finished at 1,000 ms and data arrives at 12,000 ms, the 11,000 ms gap exceeds
            // 10,000, and any partial packet is dropped.
            if (buffer == null || System.currentTimeMillis() - this.lastReceivedTimes.get(unit).longValue() > 10000) {
                buffer = new RingBuffer();
                this.pendingBuffers.put(unit, buffer);
            }
            buffer.write(data);
            // Drains every complete packet now buffered, so one chunk holding two packets takes
            // two passes. The loop ends only through the incomplete-packet branch.
            while (true) {
                // Bytes ahead of a packet start are skipped first, so leading noise cannot hold up
                // isPacketComplete.
                DraleLixProtocolParser.skipToStartOfPacket(buffer);
                if (this.protocolParser.isPacketComplete(buffer, unit.session)) {
                    // The first four buffered bytes give the total length. readUpTo removes the
                    // packet before its checksum is checked, so a packet with a bad checksum is
                    // dropped and not retried.
                    byte[] packet = buffer.readUpTo(this.protocolParser.getTotalLength(buffer.peekBytes(4), unit.session));
                    if (this.protocolParser.isChecksumValid(packet)) {
                        SdkLog.verbose(TAG,"Received valid packet: {}", HexUtils.toHex(packet));
                        if (this.protocolParser.isAckPacket(packet)) {
                            // Acknowledgement packets go to the dispatcher only and are not
                            // decoded as property data.
                            CallbackDispatcher.INSTANCE.signalAck(packet);
                        } else {
                            if (this.protocolParser.isEncrypted(packet)) {
                                // For an encrypted packet, a handshake packet built from it is
                                // delivered through the dispatcher before the payload is decoded.
                                CallbackDispatcher.INSTANCE.deliver(this.listener, unit, this.protocolParser.buildHandshakePacket(packet));
                            }
                            SparseArray<List<byte[]>> ids = this.protocolParser.parsePayload(packet, unit.session);
                            if (ids != null) {
                                parseReceivedIds(ids, unit);
                            } else {
                                SdkLog.warn(TAG,"Error while parsing packet!");
                            }
                        }
                    } else {
                        SdkLog.warn(TAG,"Checksum invalid for packet: {}", HexUtils.toHex(packet));
                    }
                } else {
                    // The timestamp is taken only here, when the remaining bytes do not yet form a
                    // full packet; this is the time the staleness check measures against.
                    this.lastReceivedTimes.put(unit, System.currentTimeMillis());
                    return;
                }
            }
        }
    }

    @Override
    public void cacheConfiguration(DeviceUnit unit, String conf) {
        // Stores the text only after it loads with at least one property, which also announces the
        // properties to the listener. The key matches the one onUnitAvailable reads.
        if (unit != null && loadCachedConfiguration(unit, conf)) {
            SdkLog.info(TAG,"caching configuration for unit with serial '{}'", unit.unitId);
            SdkManager.MAIN_INSTANCE.putPreference("DQObject-" + unit.unitId, conf);
        }
    }

    /**
     * Unit events are forwarded to the listener as channel errors.
     */
    @Override
    public void onUnitEvent(DeviceUnit dqUnit, DQError event) {
        ProtocolHandlerListener listener = this.listener;
        if (listener != null) {
            listener.onChannelError(this, dqUnit, event);
        }
    }
}
