package com.dralelix.sdk.core;

/**
 * Delivers either a result string or an SdkError, and each callback names the unit.
 */
interface ResultListener
{
  void onResult(RemoteUnit unit, String result);

  void onError(RemoteUnit unit, SdkError error);
}
