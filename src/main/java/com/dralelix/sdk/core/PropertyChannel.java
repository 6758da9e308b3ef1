/*
 * Builds a PropertyChannel from a JSON object's "type", "id" and "endian" fields through
 * Channel.createChannel. It returns null for null input or when no channel is created.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

class PropertyChannel {

    Channel channel;

    static PropertyChannel parse(JSONObject channelObj){
        if(channelObj == null)
            return null;

        int endian = -1;
        int protocol = -1;
        int channel = -1;

        // "endian" is only read once "type" and "id" were read
        try {
            protocol = channelObj.getInt("type");
            channel = channelObj.getInt("id");
            endian = channelObj.getInt("endian");
        } catch (JSONException ex) {
            SdkLog.error("DQV2PropertyChannel", ex.getMessage());
        }

        Channel dqChannel = Channel.createChannel(channel, protocol, endian, null);
        if(dqChannel == null){
            return null;
        }

        return new PropertyChannel(dqChannel, channelObj);
    }

    PropertyChannel(Channel dqChannel, JSONObject channelObj){
        this.channel = dqChannel;
    }
}
