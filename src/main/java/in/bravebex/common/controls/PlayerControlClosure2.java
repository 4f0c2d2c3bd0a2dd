package in.bravebex.common.controls;

import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.animation.Animation;

class PlayerControlClosure2 extends ParentProvider {
    PlayerControl playerControl;

    PlayerControlClosure2(PlayerControl playerControl) {
        this.playerControl = playerControl;
    }

    @Override
    public Animation startAnimation(Animation animation, Entity entity, String name, Interpolator interpolator) {
        return playerControl.parentProvider.startAnimation(animation, entity, name, interpolator);
    }

    @Override
    public float getAlpha() {
        return playerControl.getAlpha();
    }
}
