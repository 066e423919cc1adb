// Stand-in for Huawei's HMS SDK (not served by Maven Central): only the members the app calls.
// HMS Core is absent on this machine, so no token is ever issued.
package com.huawei.hms.aaid;

import android.content.Context;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
  private HmsInstanceId() {}

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId();
  }

  public String getToken(String appId, String scope) throws ApiException {
    throw new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed");
  }
}
