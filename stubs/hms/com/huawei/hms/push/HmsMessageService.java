// Stand-in for Huawei's HMS Push SDK (not served by Maven Central): only the members the app calls.
// Nothing on this machine delivers HMS messages; tests hand messages to the service directly.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
