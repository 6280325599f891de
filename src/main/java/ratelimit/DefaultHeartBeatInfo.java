/*
 * Decides which heartbeats to report for a key by asking HeartBeatStorage, which records the
 * current time whenever it answers due. A second call within a day therefore gets NONE.
 * getComponent registers the class with the Firebase component system, with Context as a required
 * dependency and ComponentFactory.getInstance() as the factory.
 */
package ratelimit;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class DefaultHeartBeatInfo implements HeartBeatInfo {

  private HeartBeatStorage storage;

  DefaultHeartBeatInfo(Context context) {
    storage = HeartBeatStorage.getInstance(context);
  }

  public static Component<HeartBeatInfo> getComponent() {
    return Component.builder(HeartBeatInfo.class).add(Dependency.required(Context.class)).factory(ComponentFactory.getInstance()).build();
  }

  @Override
  public HeartBeat getHeartBeatCode(String key) {
    // A single timestamp feeds both checks, so both judge the same instant.
    long timestamp = System.currentTimeMillis();
    // Both checks run before any branch, so both stored times are updated on the same call, even
    // when only GLOBAL is returned.
    boolean sdkHeartBeatDue = storage.isSdkHeartBeatDue(key, timestamp);
    boolean globalHeartBeatDue = storage.isGlobalHeartBeatDue(timestamp);
    // COMBINED is checked first. Otherwise a due global heartbeat is reported before an SDK one.
    if (sdkHeartBeatDue && globalHeartBeatDue) {
      return HeartBeat.COMBINED;
    }
    if (globalHeartBeatDue) {
      return HeartBeat.GLOBAL;
    }
    if (sdkHeartBeatDue) {
      return HeartBeat.SDK;
    }
    return HeartBeat.NONE;
  }
}
