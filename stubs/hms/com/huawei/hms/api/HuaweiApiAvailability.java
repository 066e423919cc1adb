// Stand-in for Huawei's HMS SDK (not served by Maven Central): only the members the app calls.
// It plays a device with HMS Core, so the services are reported available.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
  private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

  public static HuaweiApiAvailability getInstance() {
    return INSTANCE;
  }

  /**
   * Always SUCCESS, unlike HMS's check of the device.
   */
  public int isHuaweiMobileServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
