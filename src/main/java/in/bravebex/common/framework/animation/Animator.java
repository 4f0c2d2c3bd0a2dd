/*
 * Keeps one list of animation items behind its own lock. startAnimation and stopAnimation edit the
 * list under that lock. updateAnimations walks a copy taken under the lock, so the callbacks run
 * outside it and may start or stop animations. An item waits for its delay from the moment it was
 * queued, then gets its start time on the first due frame.
 */
package in.bravebex.common.framework.animation;

import android.os.SystemClock;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Entity;

import java.util.ArrayList;

/**
 * Runs animations, advanced once a frame by updateAnimations(). An animation started under the tag
 * of a running one replaces it, and the old one is cancelled. Animations may be started from any
 * thread; their callbacks run on the thread that updates.
 */
public class Animator {
    public static class AnimationItem {
        private final Animation animation;
        private final Entity target;
        private final String tag;
        private final Interpolator interpolator;
        private final long createdTime;
        /**
         * Stays -1 until the delay has passed and onStart has run; each repeat resets it to the
         * frame time.
         */
        private long startTime = -1;
        private int cycles;
        /**
         * Volatile because cancel may set it on another thread. The updater then skips an item
         * that is still in its copied list.
         */
        private volatile boolean finished;

        AnimationItem(Animation animation, Entity target, String tag, Interpolator interpolator, long now) {
            this.animation = animation;
            this.target = target;
            this.tag = tag;
            this.interpolator = interpolator;
            this.createdTime = now;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    private final ArrayList<AnimationItem> items = new ArrayList<>();

    /** Queues the animation and returns it, or null when there is nothing to animate. */
    public Animation startAnimation(Animation animation, Entity target, String tag, Interpolator interpolator) {
        // A null tag never replaces anything, and that animation cannot be stopped by tag.
        if (animation == null || target == null) {
            return null;
        }
        final AnimationItem replaced;
        synchronized (items) {
            replaced = remove(tag);
            items.add(new AnimationItem(animation, target, tag, interpolator, SystemClock.uptimeMillis()));
        }
        // The replaced animation's onCancel runs outside the lock, on the caller's thread.
        cancel(replaced);
        return animation;
    }

    public void stopAnimation(String tag) {
        final AnimationItem stopped;
        synchronized (items) {
            stopped = remove(tag);
        }
        cancel(stopped);
    }

    public AnimationItem getAnimationItem(String tag) {
        synchronized (items) {
            for (AnimationItem item : items) {
                // The first item with an equal tag wins; a null tag matches nothing.
                if (tag != null && tag.equals(item.tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void updateAnimations() {
        final long now = SystemClock.uptimeMillis();
        final ArrayList<AnimationItem> running;
        synchronized (items) {
            // A copy, so that items added or removed by callbacks during this pass do not disturb
            // the loop.
            running = new ArrayList<>(items);
        }
        for (AnimationItem item : running) {
            if (item.finished) {
                continue;
            }
            final Animation animation = item.animation;
            if (item.startTime < 0) {
                // The delay counts from queueing. For example, with delay 200 and a queue time of
                // 1000, a frame at 1100 is skipped and the frame at 1210 starts the animation.
                if (now - item.createdTime < animation.getDelay()) {
                    continue;
                }
                item.startTime = now;
                animation.onStart(item.target);
            }
            final long duration = animation.getDuration();
            // For example, with duration 400 and a start at 1000, a frame at 1100 gives 0.25. A
            // duration of zero or less jumps to 1 in the first frame.
            final float time = duration <= 0 ? 1f : Math.min(1f, (now - item.startTime) / (float) duration);
            animation.onUpdate(item.target, item.interpolator == null ? time : item.interpolator.getInterpolation(time));
            if (time >= 1f) {
                // With a repeat count of 3, cycles 1 and 2 restart the clock without another
                // onStart, and cycle 3 ends it. A count of 0 or 1 runs the animation once.
                if (++item.cycles < animation.getRepeatCount()) {
                    item.startTime = now;
                } else {
                    // Marked finished and removed before onEnd, so onEnd can start a new animation
                    // under the same tag without cancelling this one.
                    item.finished = true;
                    synchronized (items) {
                        items.remove(item);
                    }
                    animation.onEnd(item.target);
                }
            }
        }
    }

    /**
     * Must be called while holding the items lock; getAnimationItem takes the same monitor again,
     * which Java allows.
     */
    private AnimationItem remove(String tag) {
        final AnimationItem item = tag == null ? null : getAnimationItem(tag);
        if (item != null) {
            items.remove(item);
        }
        return item;
    }

    private static void cancel(AnimationItem item) {
        if (item != null) {
            item.finished = true;
            item.animation.onCancel(item.target);
        }
    }
}
