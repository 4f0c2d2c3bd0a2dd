/*
 * Shows a centered row of reaction sprites with a pop-up hint and lets the user pick one.
 * initialize builds the hint, reads display names from resources and codes from
 * SocialConstants.reactionTypes, lays the sprites out and applies the current selection. Each
 * control's time value doubles as its index into the names and codes arrays. Focus shows the hint
 * above a sprite and blur hides it; a click on a sprite or on the hint pulses that control through
 * the parent provider and then selects it, and updateSprites swaps each sprite between its plain
 * and active image.
 */
package in.bravebex.social.fragments;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.widget.TextView;

import in.bravebex.common.components.SpriteBucket;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;

import java.util.Locale;

public class EmotionsFragment extends FrameLayout {

	private static final String TAG = EmotionsFragment.class.getSimpleName();

	/**
	 * Indexed by a sprite's time value; emotionNames must be at least as long as the sprite row,
	 * since showHint reads it by that index.
	 */
	protected String[] emotionNames;
	/**
	 * Each code is also the sprite name for the plain image, and code plus "_active" names the
	 * selected image.
	 */
	protected String[] emotionCodes;

	protected SpriteControl[] sprites;

	private float hintWidth;
	private float hintHeight;
	private float hintTextSize;

	/**
	 * Its time holds the index it currently labels, or -1 while no hint is shown.
	 */
	private ViewControl hintControl;
	private TextView hintTitle;
	protected SpriteBucket spriteBucket;
	/**
	 * updateSprites marks the sprite at this index active and all others pressed; it keeps
	 * whatever value it has when initialize runs.
	 */
	protected int selectedIndex;

	/**
	 * When false, initialize builds no sprite for the last reaction code.
	 */
	private boolean includeLast;

	private ViewControl createHintControl() {
		final ViewControl hint = new ViewControl(getResourcesManager());
		// Bottom-center pivot, so placing it at a sprite's top edge puts the hint just above that
		// sprite.
		hint.setPivot(0.5f, 1);
		hint.setFixedSize(hintWidth, hintHeight);
		hint.setTime(-1);
		hint.setLayoutId(R.layout.simple_button);
		hint.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
			@Override
			public void onViewInflated(@NonNull final View view) {
				view.setBackgroundResource(R.drawable.emotion_hint_background);
				hintTitle = (TextView) view.findViewById(R.id.title);
				hintTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
				hint.invalidateView();
			}
		});
		// Clicking the hint selects the emotion whose index is stored in the hint's time.
		hint.setOnClickListener(new OnControlClick() {
			@Override
			public void onClick(final Control control) {
				onEmotionClick(control);
			}
		});
		// The hint is clickable only while it holds focus.
		hint.setOnFocusListener(new OnControlFocus() {

			@Override
			public void onFocus(Control control) {
				if (!hint.isClickable()) {
					hint.setClickable(true);
					hint.invalidateView();
				}
			}

			@Override
			public void onBlur(Control control) {
				if (hint.isClickable()) {
					hint.setClickable(false);
					hint.invalidateView();
				}
			}
		});
		hint.invalidateView();
		hint.setRequiresAlpha(true);
		addChild(hint);
		return hint;
	}

	private void onEmotionClick(final Control control) {
		if (parentProvider == null) {
			HLog.error(TAG, "can't start animation without parent ");
			selectEmotion(control);
		}else {
			final ResourcesManager rm = getResourcesManager();
			// Picks a decelerating curve when the control is fading out and an accelerating one
			// otherwise; the animation key is built from the fragment's hash code, so it is the
			// same for every sprite here.
			final BaseInterpolator interpolator = control.getCurrentAlpha() > control.getTargetAlpha() ? rm.getDecelerateInterpolator() : rm.getAccelerateInterpolator();
			// pulse the control, then select it once the animation ends
			if(parentProvider.startAnimation(new in.bravebex.common.framework.animation.Animation() {
				@Override
				public long getDelay() {
					return 0;
				}
				@Override
				public void onStart(final Entity entity) {
				}
				@Override
				public void onUpdate(final Entity entity, final float v) {
					// First half grows and fades, second half returns; at v = 0.25 scale is 1.25
					// and alpha 0.75, at v = 0.75 scale is 1.25 and alpha 0.75 again.
					if (v < 0.5f) {
						entity.setProperty("scale", Utilities.remapValue(v, 0f, 0.5f, 1.0f, 1.5f));
						entity.setProperty("alpha", Utilities.remapValue(v, 0f, 0.5f, 1, 0.5f));
					}else {
						entity.setProperty("scale", Utilities.remapValue(v, 0.5f, 1f, 1.5f, 1.0f));
						entity.setProperty("alpha", Utilities.remapValue(v, 0.5f, 1f, 0.5f, 1));
					}
				}
				@Override
				public int getRepeatCount() {
					return 1;
				}
				@Override
				public void onEnd(final Entity entity) {
					selectEmotion((Control) entity);
				}
				@Override
				public long getDuration() {
					return 100;
				}
				@Override
				public void onCancel(final Entity entity) {
				}
			}, control, "click" + hashCode(), interpolator) == null) {
				// No animation started, so no onEnd will select; select now so the click still
				// takes effect.
				HLog.error(TAG, "can't start animation");
				selectEmotion(control);
			}
		}
	}

	private void selectEmotion(final Control control) {
		final int index = (int)control.getTime();
		// Re-selecting the current index does nothing, so a second click never clears the
		// selection.
		if (index != selectedIndex) {
			selectedIndex = index;
			updateSprites();
		}
	}

	private void showHint(final Control control) {
		final int index = (int)control.getTime();
		// Skips work when the title view isn't inflated yet or the hint already labels this
		// sprite.
		if (hintControl != null && hintTitle != null && hintControl.getTime() != index) {
			hintTitle.setText(emotionNames[index]);
			hintControl.invalidateView();
			hintControl.setTime(index);
			hintControl.setShown(true);
			hintControl.setAlpha(0);
			hintControl.animateAlpha(1);
			hintControl.setPosition(control.getPosX(), control.getTop(), 0);
		}
	}

	private void hideHint(final Control control) {
		// Only hides a hint that still labels this sprite, so a late blur cannot remove a hint
		// another sprite has since taken.
		if (hintControl != null && hintControl.getTime() == (int)control.getTime()) {
			hintControl.setTime(-1);
			hintControl.setAlpha(0);
			hintControl.setShown(false);
		}
	}

	private void updateSprites() {
		if (spriteBucket != null && sprites != null) {
			final int length = sprites.length;
			for (int i = 0; i < length; i++) {
				final SpriteControl sprite = sprites[i];
				final String spriteName;
				if (i == selectedIndex) spriteName = String.format(Locale.ENGLISH, "%s_active", emotionCodes[i]);
				else spriteName = emotionCodes[i];

				// Unselected sprites are pressed, matching the pressed state each one gets at
				// creation.
				sprite.setPressed(i != selectedIndex);

				// Fetches from the bucket only when the name changes, avoiding a lookup for
				// sprites already showing the right image.
				if (!spriteName.equals(sprite.getSpriteName())) {
					sprite.setSprite(spriteBucket.getSprite(spriteName));
				}
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		hintControl = createHintControl();
		hintControl.setAlpha(0);

		final Resources resources = getResourcesManager().getResources();
		emotionNames = resources.getStringArray(R.array.emotions);
		emotionCodes = SocialConstants.reactionTypes;

		final int count = emotionCodes.length - (includeLast ? 0 : 1);
		sprites = new SpriteControl[count];

		// lay the sprites out in a centered row
		float x = 0;
		final float width = getWidth();
		final float height = getHeight();
		// Sprites are square, as tall as the row or one count-th of its width, whichever is
		// smaller; the gap is capped at 0.3.
		final float spriteSize = Math.min(height, width/count);
		float spriteMargin = Math.min(0.3f, (width - count*spriteSize)/(count+2));
		// Centers the span between first and last sprite centers; with width 500, height 80 and
		// count 5, size is 80, margin 0.3, span 321.2, so x starts at 89.4 and the last center
		// lands at 410.6.
		x = (width - (x + count*spriteSize + (count-1)*spriteMargin - spriteSize))/2;

		final float y = height/2;
		for (int i = 0; i < count; i++) {
			final SpriteControl control = new SpriteControl();
			// Stores the index in time so the shared listeners can find this sprite's name and
			// code.
			control.setTime(i);
			control.setPosition(x, y, 0);
			control.setPivot(0.5f, 0.5f);
			control.setSize(spriteSize, spriteSize);
			control.setPressed(true);
			control.setOnFocusListener(new OnControlFocus() {

				@Override
				public void onFocus(final Control control) {
					showHint(control);
				}

				@Override
				public void onBlur(final Control control) {
					hideHint(control);
				}
			});
			control.setOnClickListener(new OnControlClick() {

				@Override
				public void onClick(final Control control) {
					onEmotionClick(control);
				}
			});
			addChild(control);
			x += spriteSize + spriteMargin;
			sprites[i] = control;
		}
		updateSprites();
	}

	/**
	 * Protected, so only subclasses or code in this package can create one.
	 */
	protected EmotionsFragment() {
		super(null);
	}

}
