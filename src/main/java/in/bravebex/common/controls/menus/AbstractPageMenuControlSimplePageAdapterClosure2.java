package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;

class AbstractPageMenuControlSimplePageAdapterClosure2 implements Animation {
    int index;
    int slot;
    AbstractPageMenuControl.SimplePageAdapter adapter;

    @Override
    public long getDelay() {
        return index * 200L + slot * 100L;
    }

    @Override
    public long getDuration() {
        return 100;
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public void onUpdate(Entity entity, float progress) {
        entity.setProperty("alpha", Utilities.remapValue(progress, 0, 1, 1, 0));
        entity.setProperty("z", Utilities.remapValue(progress, 0, 1, 0, 4));
    }

    @Override
    public void onStart(Entity entity) {
        entity.setProperty("z", 0f);
    }

    @Override
    public void onEnd(Entity entity) {
        adapter.recycleItem((Control) entity);
    }

    @Override
    public void onCancel(Entity entity) {

    }
}
