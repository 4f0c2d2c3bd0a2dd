/*
 * Dialogue shown after an install request. It fills its frame with the market_install_message
 * layout, which fades in when rendered.
 */
package in.bravebex.market.scenes;

import android.support.annotation.NonNull;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.MessageScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

public class InstallMessageScene extends MessageScene {
    private ViewControl messageControl;

    public InstallMessageScene(@NonNull SceneManager sceneManager,
                               @NonNull ResourcesManager resourcesManager,
                               @NonNull SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        messageControl = null;

        // The scene's size in scene units; onLayoutCreated sizes the message to the frame it is
        // given.
        setSize(14f, 14f);
    }

    @Override
    public void onLayoutCreated(FrameLayout layout) {
        // With the pivot at the centre and position at half the frame size, the message covers the
        // frame, e.g. a 14 by 14 frame gives position (7, 7) and size 14 by 14.
        final float w = layout.getWidth();
        final float h = layout.getHeight();

        messageControl = new ViewControl(getResourcesManager());
        messageControl.setPivot(0.5f, 0.5f);
        messageControl.setPosition(w / 2f, h / 2f, 0.0f);
        messageControl.setLayoutId(R.layout.market_install_message);
        messageControl.setFixedSize(w, h);
        messageControl.setAlpha(0.0f);
        // Starts transparent and fades in once the layout has rendered.
        messageControl.setOnRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                messageControl.animateAlpha(1.0f);
            }
        });
        layout.addChild(messageControl);
    }
}
