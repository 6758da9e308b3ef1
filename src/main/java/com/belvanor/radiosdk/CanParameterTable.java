/*
 * Builds a lookup of CAN parameters from the rows in ConfigPacket.CCANPARAMETERS and uses it to
 * send subscribe and unsubscribe frames through the DQObject. loadParameters parses each row into
 * a ConfigRange keyed by name and fills fixed sets of property names and list view event names.
 * The subscribe and unsubscribe methods look up a key, turn its lower index into a 16-bit id split
 * into two bytes, and write a frame; findKeyById maps an index back to a name. The constructor
 * runs loadParameters, which every other method depends on for the parameters map.
 */
package com.belvanor.radiosdk;

import android.annotation.TargetApi;

import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(9)
 public class CanParameterTable {

    /**
     * Keyed by parameter name; each value holds the row's hex id, lower limit, lower index and
     * upper limit.
     */
    ConcurrentHashMap<String,ConfigRange> parameters;

    Set<String> propertyNames;

    public  Set<String> listViewEvents;
    public  String currentKey;
    DQObject module =null;

    public CanParameterTable(DQObject module) {
        this.module = module;
        loadParameters();

    }

     /**
      * Replaces all three collections, so a second call rebuilds them from scratch. Row columns:
      * name, hex id, lower limit, lower index, upper limit.
      */
     void loadParameters() {
         ConcurrentHashMap<String,Integer>  parametesTable = new ConcurrentHashMap();
         parameters = new ConcurrentHashMap<String,ConfigRange>();
         propertyNames = new HashSet<>();
         listViewEvents =  new HashSet<>();


         InputStream source = new ByteArrayInputStream(ConfigPacket.CCANPARAMETERS.toString().getBytes());

        // Read source files
        CsvReader csv = new CsvReader(source);
        List<String[]> parameterRows = csv.readRows();

        for (String[] r : parameterRows) {
            String key=r[0];
            // The id column is base 16, so "1A" gives 26.
            Integer m_id = Integer.parseInt(r[1], 16);
            Number  m_lowerLimit = null;
            Number  m_upperLimit = null;

            double m_lowerValue = 0;
            double m_upperValue =0;
            // The French locale uses a comma as decimal separator, so "0,5" parses to 0.5. If
            // parsing fails, the limit stays null and the doubleValue call below throws, ending
            // the load.
            NumberFormat m_nf = NumberFormat.getInstance(Locale.FRANCE);

            try{
                m_lowerLimit = m_nf.parse(r[2]);    // parse the string to the value
            } catch (java.text.ParseException e) {
                e.printStackTrace();    // if there was an error parsing the frenchNumber string
            }
            if(key.equals("PB_Dse_4A.DseEvalTime")) {
                System.out.println("TEST123 : %d"+m_id);
            }
            m_lowerValue = m_lowerLimit.doubleValue();
            // The hex id is stored as the ConfigRange's lower index: it is what goes into the
            // subscribe frames and what findKeyById matches.
            Integer m_lowerIndex = Integer.parseInt(r[3]);

            NumberFormat nf = NumberFormat.getInstance(Locale.FRANCE);
            try{
                m_upperLimit = nf.parse(r[4]);    // parse the string to the value
            } catch (java.text.ParseException e) {
                e.printStackTrace();    // if there was an error parsing the frenchNumber string
            }

            m_upperValue = m_upperLimit.doubleValue();

            // A repeated name is stored as name+"1". A third occurrence maps to the same suffixed
            // key and overwrites it.
            if(parameters.containsKey(r[0])) {
                key =key+"1";
            }

            parameters.put(key, new ConfigRange(m_id,m_lowerValue,m_lowerIndex,m_upperValue));

        }

        // These names and the list view events are fixed here, not read from the rows.
        propertyNames.add("amfmFrequency");
        propertyNames.add("amfmRds");
        propertyNames.add("audioVolume");
        propertyNames.add("audioBalance");
        propertyNames.add("audioMute");

        propertyNames.add("amfmPreset");
        propertyNames.add("dabPreset");

        propertyNames.add("dabPresetSet");
        propertyNames.add("dabStationInfo");

        propertyNames.add("amfmAMPresetSet");
        propertyNames.add("amfmFMPresetSet");

        propertyNames.add("amfmFrequencyRanges");


        propertyNames.add("audioFader");

        // Sources / audio
        propertyNames.add("audioAvlbSources");
        propertyNames.add("audioSource");

        // Media Player

        propertyNames.add("mediaUsbReading");
        propertyNames.add("mediaMetadataType");
        propertyNames.add("audioLoudness");
        propertyNames.add("audioMuteState");
        propertyNames.add("audioEqPreset");
        propertyNames.add("audioEqFreqGain");
        propertyNames.add("mediaBrowseList");
        propertyNames.add("mediaTrackTime");
        propertyNames.add("mediaTotalTrackTime");
        propertyNames.add("mediaTrackShuffle");
        propertyNames.add("mediaTrackRepeat");
        propertyNames.add("mediaPlaybackState");
        propertyNames.add("mediaMetadata");
        // Radio
        propertyNames.add("currentRBTTimestamp");
        propertyNames.add("radioID");
        propertyNames.add("radioTelematicUnitPresence");

        // Various events
        listViewEvents.add("listViewEmpty");
        listViewEvents.add("listViewAddObject");
        listViewEvents.add("listViewUpdateObject");
        listViewEvents.add("listViewRemoveObject");


        listViewEvents.add("listViewReady");
        listViewEvents.add("listViewInvalid");



    }

       /**
        * Returns false for an unknown key. Example: lower index 0x255D also subscribes to
        * realTimeCANData2048Bytes, then writes {0x25, 0x5D, 0x03, 0xE8}.
        */
       public boolean subscribeRealTimeCan( String key){
         boolean result = false;
         if (parameters != null) {
             ConfigRange config = parameters.get(key);
             Integer valueIndex = 0;
             if (config != null) {
                 valueIndex = config.getLowerIndex();

                 if(valueIndex!=null)
                 {
                     // The short cast sign-extends, so 0x8001 becomes -32767; the 0xFF00 mask
                     // below still gives 0x80 as the high byte.
                     int lowerIndexShort =  (short) (valueIndex & 0xFFFF);
                     if( lowerIndexShort == 0xf3 || lowerIndexShort == 0xff ||
                             lowerIndexShort == 0x255d  || lowerIndexShort == 0x255e  )
                     {
                         module.requestSubscribe("realTimeCANData2048Bytes", true);
                     }


                     byte msb = (byte) ((lowerIndexShort & 0xFF00) >> 8);
                     byte lsb = (byte) (lowerIndexShort & 0x00FF);

                     // The trailing bytes read big-endian as 1000, the same value
                     // subscribeBufferedCan sends as its period.
                     byte array[] = {msb, lsb, 0x03, (byte) 0xe8
                     };

                     DQData data = new DQData(array);
                     result = module.writeData(data,"subscribeRealTimeCANData",true);


                 }
             }
         }

         return result;
     }


    /**
     * Sends the two id bytes twice, 50 ms apart: first as the real-time unsubscribe, then as the
     * buffered one. Only the second write decides the result. An interrupted sleep is printed and
     * the second write still happens.
     */
    public boolean unsubscribeCanData(String key){
        boolean result = false;

        if (parameters != null) {
            ConfigRange config = parameters.get(key);
            if (config == null) {
                return false;
            }
            Integer valueIndex = config.getLowerIndex();

            if(valueIndex!=null)
            {
                int lowerIndexShort =  (short) (valueIndex & 0xFFFF);
                if( lowerIndexShort == 0xf3 || lowerIndexShort == 0xff ||
                        lowerIndexShort == 0x255d  || lowerIndexShort == 0x255e  )
                {
                    module.requestUnsubscribe("realTimeCANData2048Bytes", true);
                    module.requestUnsubscribe("bufferedCANData2048Bytes", true);

                }


                byte msb = (byte) ((lowerIndexShort & 0xFF00) >> 8);
                byte lsb = (byte) (lowerIndexShort & 0x00FF);

                byte array[] = {msb, lsb};

                DQData data1 = new DQData(array);
                module.writeData(data1,"unsubscribeRealTimeCANData",true);
                try {
                    Thread.sleep(50 );
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                data1 = new DQData(array);
                result = module.writeData(data1,"unsubscribeBufferedCANData",true);


            }
        }

        return result;
    }

     /**
      * Same id bytes as the real-time request, followed by buffered_period big-endian: 1000 gives
      * 0x03 then 0xE8. Both calls here pass false where the real-time path passes true.
      */
     public boolean subscribeBufferedCan( String key){
         boolean result = false;
         if (parameters != null) {
             ConfigRange config = parameters.get(key);
             Integer valueIndex = 0;
             if (config != null) {
                 valueIndex = config.getLowerIndex();

                 if(valueIndex!=null)
                 {
                     int lowerIndexShort =  (short) (valueIndex & 0xFFFF);

                     if( lowerIndexShort == 0xf3 || lowerIndexShort == 0xff ||
                             lowerIndexShort == 0x255d  || lowerIndexShort == 0x255e)
                     {
                         module.requestSubscribe("bufferedCANData2048Bytes", false);
                     }


                     byte msb = (byte) ((lowerIndexShort & 0xFF00) >> 8);
                     byte lsb = (byte) (lowerIndexShort & 0x00FF);

                     // buffered period in milliseconds
                     short buffered_period = 1000;
                     byte lsbb = (byte) (buffered_period);
                     byte msbb = (byte) ((buffered_period) >> 8);

                     byte array[] = {msb, lsb,msbb,lsbb};
                     DQData data = new DQData(array);
                     result = module.writeData(data,"subscribeBufferedCANData", false);

                 }
             }
         }

         return result;
     }

     /**
      * Matches on the lower index and returns "" when nothing matches. If several entries share an
      * index, the one returned depends on ConcurrentHashMap iteration order, which is unspecified.
      */
     String findKeyById(int id){
         String result = "";
         Iterator<Map.Entry<String, ConfigRange>> it = parameters.entrySet().iterator();
         while (it.hasNext()) {
             Map.Entry<String, ConfigRange> pairs = it.next();
             ConfigRange parameterConfig = pairs.getValue();

             if(parameterConfig.getLowerIndex() ==id) {
                 result = pairs.getKey();
                 break;
             }

         }
         return  result;
     }



}
