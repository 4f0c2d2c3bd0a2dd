/*
 * Touch callback given touch details and a possibly null touched control, returning a boolean.
 */
package in.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.framework.TouchInfo;

public interface OnControlTouch {
    boolean onTouch(@NonNull TouchInfo e, @Nullable Control touchedControl);
}
