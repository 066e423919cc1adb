// Stand-in for Huawei's HMS Push SDK (not served by Maven Central): only the members the app calls.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data;

  private RemoteMessage(Map<String, String> data) {
    this.data = data;
  }

  public Map<String, String> getDataOfMap() {
    return new HashMap<>(data);
  }

  public static class Builder {
    private final Map<String, String> data = new HashMap<>();

    public Builder(String to) {}

    public Builder setData(Map<String, String> map) {
      data.clear();
      data.putAll(map);
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(data);
    }
  }
}
