package com.dralelix.sdk.core;

import com.dralelix.sdk.util.HexUtil;
import com.dralelix.sdk.util.SdkLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds a value as string, raw bytes, number and boolean.
 *
 * All representations are computed when the object is created.
 */
public class DQData{

    private String stringValue;
    private byte [] rawValue;
    private double numberValue;
    private boolean boolValue;
    private long timestamp;

    private DQData(){
        stringValue = null;
        rawValue = null;
        numberValue = 0;
        boolValue = false;
        timestamp = System.currentTimeMillis();
    }

    /* Constructors from basic types */

    /**
     * Constructor for copy creation of a DQData object
     * @param other
     */
    public DQData(DQData other){
        // getRaw returns the field itself, so the copy shares the raw array. The timestamp is
        // copied, not renewed.
        stringValue = other.getString();
        rawValue = other.getRaw();
        numberValue = other.getNumber();
        boolValue = other.getBool();
        timestamp = other.getTimestamp();
    }

    /**
     * Constructor for DQData objects  from strings
     * @param string
     */
    public DQData(String string){
        stringValue = string;
        rawValue = stringToBytes(string);
        numberValue = stringToDouble(string);
        boolValue = stringToBool(string);
        timestamp = System.currentTimeMillis();
    }

    /**
     * Constructor for DQData objects  from bytes arrays
     * @param bytes
     */
    public DQData(byte[] bytes){
        stringValue = bytesToString(bytes);
        rawValue = bytes.clone();
        numberValue = bytesToLong(bytes);
        boolValue = bytesToBool(bytes);
        timestamp = System.currentTimeMillis();
    }

    /**
     * Constructor for DQData objects  from doubles
     * @param value
     */
    public DQData(double value){
        stringValue = doubleToString(value);
        // The value is truncated to a long and stored big-endian like bytesToLong reads it, e.g.
        // 1.0 gives 00 00 00 00 00 00 00 01.
        rawValue = longToBytes((long)value);
        numberValue = value;
        boolValue = doubleToBool(value);
        timestamp = System.currentTimeMillis();
    }

    /**
     * Constructor for DQData objects  from booleans
     * @param value
     */
    public DQData(boolean value){
        stringValue = boolToString(value);
        rawValue = boolToBytes(value);
        numberValue = boolToDouble(value);
        boolValue = value;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Extract string value
     * @return
     */
    public String getString() {
        return this.stringValue;
    }
    /**
     * Extract raw byte array value
     * @return
     */
    public byte[] getRaw() {
        return this.rawValue;
    }
    /**
     * Extract double value
     * @return
     */
    public double getNumber() {
        return this.numberValue;
    }
    /**
     * Extract boolean value
     * @return
     */
    public boolean getBool() {
        return this.boolValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /* Equality */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DQData))return false;
        DQData objData = (DQData)obj;
        // All four representations must match; the timestamp is not compared.
        if ((this.numberValue == objData.numberValue) && (this.stringValue.equals(objData.stringValue)) && Arrays.equals(this.rawValue, objData.rawValue) && (this.boolValue == objData.boolValue))return true;
        return false;
    }

    /**
     * String representation of the DQData Object
     * @return
     */
    @Override
    public String toString() {
        return stringValue;
    }

    //STATIC - UTILS and GENERAL METHODS
    /* Values conversions */

    //double
    static String doubleToString(Double d){

        return d != null? d+"":null;
    }
    /**
     * Null or unparsable text yields 0.
     */
    static double stringToDouble(String s){
        try {
            if (s != null)return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            SdkLog.info("DQData".toString(), "Cannot parse string \"{}\" as double", s);
        }
        return 0;
    }
    static double boolToDouble(boolean b){return b ? 1 : 0;}
    static boolean doubleToBool(double d){return d != 0;}

    //raw - bytes
    static byte[] stringToBytes(String s){
        // Uses the platform default charset.
        return s !=null? s.getBytes():null;
    }
    static String bytesToString(byte[] b){
        return HexUtil.toHex(b);
    }
    static boolean bytesToBool(byte[] b){
        // Threshold is 2^(8n-1)/2. For one byte that is 128/2 = 64, so only values above 64 are
        // true, and 0xFF from boolToBytes reads back true. An empty array gives a threshold of 0
        // and false.
        return (bytesToLong(b) > (((long) Math.pow(2, b.length*8-1))/2));
    }
    static byte[] boolToBytes(boolean b){
        byte[] res = new byte[1];
        if (b){
            res[0] = (byte) 0xFF;
        }else{
            res[0]= 0;
        }
        return res;
    }

    //number
    static boolean stringToBool(String s){
        // False only for null, "no" or "false" in any case, or exactly "0"; "0.0" counts as true.
        return ((s!=null) && !s.toLowerCase().equals("no") && (!s.toLowerCase().equals("false") && (!s.equals("0"))));
    }
    static String boolToString(boolean b){
        // Both texts map back through stringToBool to the same value.
        return b ? "True":"False";
    }
    static long bytesToLong(byte[] b){
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Arrays over 8 bytes give 0. Shorter ones are zero-padded on the left and read
        // big-endian, e.g. {0x01, 0x00} gives 256.
        if (b.length > 8)return 0;
        byte [] padding = new byte [(8-b.length)];
        buffer.put(padding);
        buffer.put(b);
        ((Buffer) buffer).position(0);
        return buffer.getLong();
    }
    static byte[] longToBytes(long l){
        ByteBuffer buffer = ByteBuffer.allocate(8);
        return buffer.putLong(l).array();
    }
}
