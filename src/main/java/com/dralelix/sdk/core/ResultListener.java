package com.dralelix.sdk.core;

/**
 * Delivers either a result string or an DQError, and each callback names the unit.
 */
interface ResultListener
{
  void cacheConfiguration(DeviceUnit unit, String result);

  void onUnitEvent(DeviceUnit unit, DQError error);
}
