// Stand-in for Huawei's HMS SDK (not served by Maven Central): only the members the app calls.
// It plays a device with HMS Core: each install gets a random token of its own, kept in the app's
// private preferences, so it lasts until the app's data is cleared.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.common.ApiException;
import java.util.UUID;

public class HmsInstanceId {
  private final SharedPreferences store;

  private HmsInstanceId(Context context) {
    store = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context);
  }

  /**
   * A local random token; real HMS requests one from Huawei's push service.
   */
  public String getToken(String appId, String scope) throws ApiException {
    String token = store.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      store.edit().putString("token", token).commit();
    }
    return token;
  }
}
