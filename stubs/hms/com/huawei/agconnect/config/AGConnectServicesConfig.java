// Stand-in for Huawei's AppGallery Connect SDK (not served by Maven Central): only the members the
// app calls. There is no agconnect-services.json in this build, so every value reads as absent.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
  private AGConnectServicesConfig() {}

  public static AGConnectServicesConfig fromContext(Context context) {
    return new AGConnectServicesConfig();
  }

  /**
   * Always null here; the SDK reads agconnect-services.json.
   */
  public String getString(String path) {
    return null;
  }
}
