package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;

class AbstractPageMenuControlSimplePageAdapterClosure implements Animation {
    int index;
    int slot;
    float startX;
    float endX;

    @Override
    public long getDelay() {
        return index * 200L + 200L + slot * 100L;
    }

    @Override
    public long getDuration() {
        return 200;
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public void onUpdate(Entity entity, float progress) {
        entity.setProperty("alpha", Utilities.remapValue(progress, 0, 1, 0, 1));
        entity.setProperty("x", Utilities.remapValue(progress, 0, 1, startX, endX));
    }

    @Override
    public void onStart(Entity entity) {
        entity.setProperty("x", startX);
    }

    @Override
    public void onEnd(Entity entity) {
    }

    @Override
    public void onCancel(Entity entity) {
    }
}
