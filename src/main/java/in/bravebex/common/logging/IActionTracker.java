package in.bravebex.common.logging;

import android.os.Bundle;

/** Receives the analytics actions of the scenes (shows, tutorials, market requests). */
public interface IActionTracker {
    void trackAction(String tag, Bundle extras);
}
