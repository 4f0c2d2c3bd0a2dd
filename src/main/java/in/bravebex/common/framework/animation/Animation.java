package in.bravebex.common.framework.animation;

import in.bravebex.common.controls.Entity;

/**
 * A tween run by an {@link Animator}: after getDelay() it gets onStart, then onUpdate with the
 * interpolated progress from 0 to 1 over getDuration() (read after onStart), getRepeatCount()
 * times, then onEnd; onCancel instead when it is stopped or replaced.
 */
public interface Animation {
    long getDelay();

    long getDuration();

    int getRepeatCount();

    void onStart(Entity target);

    void onUpdate(Entity target, float progress);

    void onEnd(Entity target);

    void onCancel(Entity target);
}
