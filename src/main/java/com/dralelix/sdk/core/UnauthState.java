/*
 * Session state that waits for authentication. The constructor sends a SimpleMessage and arms a
 * 4-second timeout on its own HandlerThread that calls session.onAuthTimeout. An auth reply
 * cancels the timeout, sends a ClosePacket and moves the session to UnconfiguredState.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class UnauthState extends UnitState
{
  private Handler handler;
  private HandlerThread handlerThread;

  private Runnable timeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      session.onAuthTimeout();
    }
  };

  UnauthState(UnitSession session)
  {
    super(session);

    this.session.sendPacket(new SimpleMessage());
    startTimeout();
  }

  private boolean startTimeout()
  {
    handlerThread = new HandlerThread("com.dralelix.sdk.core.UnauthState.mHandlerThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    return handler.postDelayed(timeoutRunnable, 4000L);
  }

  @Override
  boolean onAuthMessage(AuthCapaRepMessage p)
  {
    // The fields are nulled before setState, so the later quitThread finds nothing left to stop
    // and returns true.
    handler.removeCallbacks(timeoutRunnable);
    handlerThread.quit();
    handler = null;
    handlerThread = null;

    session.sendPacket(new ClosePacket());
    session.setState(new UnconfiguredState(session));
    return true;
  }

  /** Called by UnitSession.setState on every exit (timeout, close, auth reply): drop the timeout and the thread. */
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
