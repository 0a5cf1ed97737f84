package android.graphics.drawable;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * <p/>
 * A Drawable can implement this interface if it is able to be animated.
 */
public interface Animatable extends InstrumentedInterface {
  /**
   * <p/>
   * Starts the animation.
   *
   * @see #stop()
   * @see #isRunning()
   */
  void start();

  /**
   * <p/>
   * Stops the animation.
   *
   * @see #start()
   * @see #isRunning()
   */
  void stop();

  /**
   * <p/>
   * Indicates whether the animation is currently running or not.
   *
   * @return true if the Animatable is running, false otherwise
   */
  boolean isRunning();
}
