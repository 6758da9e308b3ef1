/*
 * Runs parsing and framing on one background HandlerThread started in the constructor. Received
 * bytes become a Packet2 for handlePacket, and outgoing packets become framed bytes for
 * handleData. After shutdown the handler is null, so neither post method may be called.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class PacketAssembler
{
  private PacketHandler packetHandler;
  private Handler listenerHandler;
  private HandlerThread listenerThread;

  PacketAssembler(PacketHandler packetHandler,
      int maxReceivedMessageSize /*
                                   * this parameter is ignored
                                   */)
  {
    this.packetHandler = packetHandler;

    listenerThread = new HandlerThread("com.dralelix.sdk.core.DQV2PacketAssembler.mListenerHandlerThread");
    listenerThread.start();
    listenerHandler = new Handler(listenerThread.getLooper());
  }

  void shutdown()
  {
    listenerThread.quit();
    listenerHandler = null;
  }

  boolean onBytesReceived(final byte[] data, int offset, int len)
  {
    listenerHandler.post(new Runnable()
      {
      @Override
      public void run()
      {
        // parse can return null, and that null is handed to handlePacket unchanged.
        packetHandler.handlePacket(Packet2.parse(data));
      }});

    return true;
  }

  boolean onPacket(final Packet2 p, boolean option)
  {
    listenerHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The frame is built from the packet's payload and its stored type; both post methods
          // return true once the task is queued.
          byte[] data = DQV2ProtocolParser.buildFrame(p.toBytes(), p.type);
          packetHandler.handleData(data);
        }
      });

    return true;
  }
}
