/*
 * Session state that waits for the channel list. The constructor sends a ResponseMessage and arms
 * a 4-second timeout that calls session.onConfigTimeout. The reply is filtered against the
 * session's supported channel types, and the session then goes to ReadyState or, if nothing
 * matches, to IdleState.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

class UnconfiguredState extends UnitState
{

  private Handler handler;
  private HandlerThread handlerThread;

  private Runnable timeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      session.onConfigTimeout();
    }
  };

  UnconfiguredState(UnitSession session)
  {
    super(session);

    this.session.sendPacket(new ResponseMessage());
    startTimeout();
  }

  private boolean startTimeout()
  {
    handlerThread = new HandlerThread("com.dralelix.sdk.core.UnconfiguredState.mHandlerThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    return handler.postDelayed(timeoutRunnable, 4000L);
  }

  @Override
  boolean onChannelListMessage(ChannelListMessage p)
  {
    // cancel timeout
    handler.removeCallbacks(timeoutRunnable);
    handlerThread.quit();
    handler = null;
    handlerThread = null;

    HashMap<Integer, Channel> cml = new HashMap<Integer, Channel>();
    // Only channels whose typeCode the session supports are kept, keyed by channelId, so a later
    // channel with the same id replaces an earlier one. For example, type codes 3 and 9 with only
    // 3 supported leave a one-entry map.
    for (Channel chan : p.channels.values())
    {
      if (session.getChannels().contains(chan.typeCode))
      {
        cml.put(new Integer(chan.channelId), chan);
      }
    }
    if (cml.size() == 0)
    {
      // With no usable channel, a StatusMessage is sent before the switch to IdleState, and the
      // method returns false.
      session.sendPacket(new StatusMessage());
      session.setState(new IdleState(session));
      return false;
    } else
    {
      // The filtered map replaces the session's channel map before ReadyState is created.
      session.channelMap = cml;
      session.setState(new ReadyState(session));
      return true;
    }
  }

  /** Called by UnitSession.setState on every exit (timeout, close, channel list): drop the timeout and the thread. */
  @Override
  boolean quitThread()
  {
    Handler h = handler;
    HandlerThread t = handlerThread;
    handler = null;
    handlerThread = null;
    if (h != null) h.removeCallbacks(timeoutRunnable);
    // Returns true when no thread remains; otherwise it returns the result of quit().
    return t == null || t.quit();
  }
}
