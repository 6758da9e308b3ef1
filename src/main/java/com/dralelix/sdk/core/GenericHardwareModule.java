/*
 * Runs a two-stage handshake on incoming bytes before passing data on. connect records a pending
 * unit and resets all handshake state. Incoming bytes collect until 128 are present, then
 * PacketCrypto decodes them into a reply, which is sent back, and two key parts that become the
 * unit's AesCipher session. Later bytes collect in 16-byte blocks that are checked as an ok
 * response under that session. On success the unit becomes the connected unit, onAuthenticated
 * runs, and from then on all data goes straight to the listener. sendCommand and extractPayload
 * use the connected unit's session.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteArrays;
import com.dralelix.sdk.util.HexUtil;
import com.dralelix.sdk.util.SdkLog;

import java.util.Vector;

/**
 * This is a partially implemented HardwareModule that contains protocol specific code and subclasses to specific HardwareModules
 */
public abstract class GenericHardwareModule extends HardwareModule {

    private boolean authenticated = false;
    private boolean sessionKeyed = false;
    private Vector<Byte> receiveBuffer = new Vector<Byte>(128);
    private Vector<Byte> authBuffer = new Vector<Byte>(16);

    private DeviceUnit pendingUnit;
    private DeviceUnit connectedUnit;

    public abstract void onAuthenticated(DeviceUnit unit);

    private void handleIncomingData(byte[] data){
        if (!authenticated) {
            if (!sessionKeyed) {
                // Collect the key exchange block
                for (byte b : data) {
                    receiveBuffer.add(b);
                }
                // The whole buffer is copied, so bytes beyond 128 from the same call are part of
                // the block; if no reply comes out, the buffer is kept and the next call retries
                // with more bytes appended.
                if (receiveBuffer.size() >= 128) {

                    byte[] keyresp = null;
                    Object[] o = receiveBuffer.toArray();
                    byte[] received = new byte[receiveBuffer.size()];
                    for (int i = 0; i < receiveBuffer.size(); i++) received[i] = (Byte) o[i];

                    Vector<byte[]> sessionKeys = (Vector<byte[]>) PacketCrypto.decodeKeyBlock(received);
                    // Element 0 is the reply to send; elements 1 and 2 form the session cipher.
                    if (sessionKeys != null)  keyresp = sessionKeys.elementAt(0);
                    if (keyresp != null) {
                        receiveBuffer = new Vector<Byte>(128);
                        send(pendingUnit, keyresp);
                        sessionKeyed = true;
                        pendingUnit.session = new AesCipher(sessionKeys.elementAt(1), sessionKeys.elementAt(2));
                    }
                }
            } else {
                // Key exchange done, waiting for the auth ack
                for (byte b : data) authBuffer.add(b);
                // The block is checked once and the buffer is then emptied whether it passed or
                // not, so another try needs 16 fresh bytes.
                if (authBuffer.size() >= 16) {
                    if ((data != null) && (pendingUnit != null) && (pendingUnit.session != null)) {
                        if (PacketCrypto.checkOkResponse(ByteArrays.toArray(authBuffer), pendingUnit.session)) {
                            SdkLog.info("GenericDQHardwareModule", "Auth ack received, Connected!");
                            authenticated = true;
                            // connectedUnit is set before the callback, so sendCommand and
                            // extractPayload can use its session from inside onAuthenticated.
                            connectedUnit = pendingUnit;
                            pendingUnit = null;

                            onAuthenticated(connectedUnit);
                        } else {
                            SdkLog.debug("GenericDQHardwareModule", "Expecting auth ack, received \"{}\" instead", HexUtil.toHex(data));
                        }
                    }
                    authBuffer = new Vector<Byte>(16);
                }
            }
        }else{
            this.listener.onDataReceived(this, connectedUnit, data);
        }
    }

    /** -- HardwareModule implementation -- **/

    @Override
    public boolean connect(DeviceUnit unit) {
        // Assigned before the null check, so a null argument clears the pending unit.
        pendingUnit = unit;
        if (pendingUnit == null) {
            SdkLog.error("GenericDQHardwareModule", "Connect  method called on a null Acme Unit!");
            return false;
        }

        if (pendingUnit.connected) {
            SdkLog.warn("GenericDQHardwareModule", "Called connect to a unit that is already connected (serial: {})",unit.unitId);
            return false;
        }

        // Fresh buffers and flags make each connect restart the key exchange.
        receiveBuffer = new Vector<Byte>(128);
        authBuffer = new Vector<Byte>(16);
        authenticated = false;
        sessionKeyed = false;
        return true;
    }

    @Override
    public boolean disconnect(DeviceUnit unit) {
        // The buffers are left as they are; the next connect replaces them.
        authenticated = false;
        sessionKeyed = false;
        connectedUnit = null;
        return true;
    }


    /** -- Internal implementation -- **/

    public void onDataReceived(byte[] data) {
        SdkLog.info("GenericDQHardwareModule", "receivedData {}", HexUtil.toHex(data));
        handleIncomingData(data);
    }

    public void sendCommand(int command){
        // Requires connectedUnit, so it works only after authentication and before disconnect.
        Vector<Byte> cmd = DraleLixProtocolParser.buildPacketFromShorts(new short[] { (short) command},(byte)0x00, this.connectedUnit.session, false);
        byte [] d = ByteArrays.toArray(cmd);
        send(connectedUnit, d);
    }

    public byte [] extractPayload(byte [] input) {
        return DraleLixProtocolParser.extractPayload(input, this.connectedUnit.session);
    }

}
