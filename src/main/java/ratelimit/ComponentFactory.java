package ratelimit;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

/** A Factory class to create an instance of a HeartBeatInfo. */
final class ComponentFactory implements com.google.firebase.components.ComponentFactory {
  /**
   * Stateless singleton. Every create call builds a new DefaultHeartBeatInfo.
   */
  private static final ComponentFactory INSTANCE = new ComponentFactory();

  private ComponentFactory() {}

  /** Returns an instance of {@link ComponentFactory}. */
  public static com.google.firebase.components.ComponentFactory getInstance() {
    return INSTANCE;
  }

  /** Defines how to create an instance of a {@link DefaultHeartBeatInfo}. */
  @Override
  public Object create(ComponentContainer container) {
    // The container must supply a Context, which matches the required dependency declared in
    // DefaultHeartBeatInfo.getComponent.
    return new DefaultHeartBeatInfo(container.get(Context.class));
  }
}
