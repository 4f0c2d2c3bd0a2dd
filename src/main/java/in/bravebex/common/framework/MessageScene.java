/*
 * Shows a full-size message panel that slides from x = 40 to 0 while fading in. On OK or a
 * dismissing click it slides to x = -30 while fading out, then leaves the scene through goBack.
 * show builds the panel once, with a translucent dark background, and hands it to onLayoutCreated
 * for content; onCreate calls show. Both animations run under the same key, and when
 * startAnimation returns null the end state is applied directly.
 */
package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.R;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;

public class MessageScene extends ActionsScene {
	protected final long showDelay = 10;
	protected final long hideDelay = 20;
	protected final float hiddenX = -30f;
	protected final float showStartX = 40f;

	protected FrameLayout messageLayout = null;
	protected boolean dismissible = true;

	public MessageScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
		super(sceneManager, resourcesManager, soundManager);
		
        setSize(18f, 18f);
	}
	
	/**
	 * Hook for subclasses to add content to the panel; it runs once, right after the background is
	 * added.
	 */
	public void onLayoutCreated(FrameLayout layout) {
		
	}

	@Override
	public void onActionSelected(int id) {
        // Action id 0 is the only action createActions adds, the OK item.
        switch (id) {
		case 0:
			hide();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchClick(@Nullable final Control control) {
		// Clicks the base scene does not handle hide the message; when dismissible is false the
		// click is reported as unhandled instead.
		if (!super.dispatchClick(control)) {
			if (!dismissible) {
				return false;
			}
			hide();
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        setPosZ(10);
        setDampingY(1.5707964f);
		show();
	}

	@Override
	protected ArrayList<ActionItem> createActions() {
		ArrayList<ActionItem> actions = new ArrayList<>();

        actions.add(new ActionItem(0, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_ok)));

		return actions;
	}

	protected void hide() {
		final FrameLayout layout = messageLayout;
		if (layout != null) {
			if (startAnimation(new Animation() {
				float startAlpha = 0;
				float startX = 0;
				private long duration;

                @Override
                public long getDelay() {
                    return 0;
                }

                @Override
                public void onStart(Entity entity) {
                    startAlpha = entity.getAlpha();
                    startX = entity.getPosX();
                    // Duration is 10 per unit of distance to hiddenX, and never below 1; from the
                    // rest position 0 it is 300.
                    duration = Math.max(1, (long)(Math.abs(startX - hiddenX) * 10f));
                    entity.setProperty("visible", 1);
                }

                @Override
                public void onUpdate(Entity entity, float updateFactor) {
                    entity.setAlpha(Utilities.remapValue(updateFactor, 0, 1, startAlpha, 0));
                    entity.setPosX(Utilities.remapValue(updateFactor, 0, 1, startX, hiddenX));
                }

				@Override
				public int getRepeatCount() {
					return 1;
				}

                @Override
                public void onEnd(Entity entity) {
                    entity.setProperty("visible", 0);
                    goBack();
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public void onCancel(Entity entity) {
                    // A cancelled hide still leaves the scene, so goBack runs whether or not the
                    // slide finishes.
                    goBack();
                }
            }, layout, "page_message_" + hashCode(),
					layout.getPosX() == 0 ? resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator()) == null) {
				// If the animation did not start, the hidden end state is set by hand before
				// leaving.
				layout.setAlpha(0);
				layout.setPosX(hiddenX);
				layout.setShown(false);

				goBack();
			}
		} else {
			// Without a panel there is nothing to animate, so the scene leaves at once.
			goBack();
		}

	}

	protected void show() {
        // Built only on the first show, placed at showStartX and fully transparent, so the show
        // animation starts from there.
        if(messageLayout == null) {
			messageLayout = new FrameLayout(sceneManager, resourcesManager, soundManager);
            messageLayout.setSize(getWidth(), getHeight());
			messageLayout.setPivot(.5f, .5f);
            messageLayout.setPosition(showStartX, 0, 0);
			messageLayout.setAlpha(0);
			addControl(messageLayout);

			// Fundo
			RectangleControl bgQuad = new RectangleControl();
            bgQuad.setPosZ(0.2f);
			bgQuad.setSize(getWidth(), getHeight());
            bgQuad.setColor(0.12f, 0.12f, 0.12f);
			bgQuad.setAlpha(0.8f);
			messageLayout.addChild(bgQuad);
			
			// Criação do layout da página
			onLayoutCreated(messageLayout); 
		}

        if(startAnimation(new Animation() {
            float startAlpha = 0.0f;
            float startX = showStartX;
            private long duration;

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public void onStart(Entity entity) {
                entity.setProperty("visible", 1);
                startAlpha = entity.getAlpha();
                startX = entity.getPosX();
                // Duration is 20 per unit of distance to x = 0, and never below 1; from showStartX
                // 40 it is 800.
                duration = Math.max(1, (long)(Math.abs(startX) * 20f));
            }

            @Override
            public void onUpdate(Entity entity, float updateFactor) {
                entity.setAlpha(Utilities.remapValue(updateFactor, 0, 1, startAlpha, 1f));
                entity.setPosX(Utilities.remapValue(updateFactor, 0, 1, startX, 0));
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public void onEnd(Entity entity) {
                entity.setProperty("visible", 1);
            }

            @Override
            public long getDuration() {
                return duration;
            }
            @Override
            public void onCancel(Entity entity) {
            }
        }, messageLayout, "page_message_" + hashCode(), resourcesManager.getDecelerateInterpolator()) == null) {
            // If no animation starts, the panel jumps straight to its fully shown state.
            messageLayout.setAlpha(1);
            messageLayout.setShown(true);
            messageLayout.setPosX(0);
        }
	}
}
