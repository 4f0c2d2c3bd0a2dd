/*
 * Shows a row of reaction icons over a dimmed overlay, each with a count below it and a title hint
 * when focused. initialize builds the overlay, the hint, a loading label and one icon and counter
 * per slot. A click runs a short pulse animation, then toggleEmotion updates the parallel slot
 * arrays and posts request events on the EventBus. Matching SocialSummaryReactionsEvent deliveries
 * fill in counts and selection, and updateVisibility swaps the loading label for the icons. Each
 * icon's time value carries its slot index, which ties controls back to the arrays, and nothing
 * takes effect before initialize has run.
 */
package in.bravebex.social.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.SpriteBucket;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.SummaryReactionItem;

import java.util.Locale;

public class ReactionsListFragment extends FrameLayout implements OnControlFocus {
    private static final String TAG = ReactionsListFragment.class.getSimpleName();
    /**
     * Notified from onBlur when the overlay loses focus after having had it, and only while
     * autoclose is enabled.
     */
    public interface OnReactionsAutoclose {
        void onAutoclose();
    }
    /**
     * Called from sendRequest before each request is posted; payloads is a fresh empty Bundle when
     * select is true and null when deselecting, and whatever the provider adds is sent nested
     * under "payloads".
     */
    public interface ResourceInfoProvider {
        void fillPayloads(@Nullable Bundle payloads, boolean select, @NonNull String reactionKey);
    }

    /**
     * The hint's time value holds the slot index it currently shows, or -1 when it shows none;
     * showHint and hideHint compare against it.
     */
    private ViewControl hintView;
    private TextView hintTitle;
    private float hintWidth, hintHeight;
    private float hintTextSize;

    private RectangleControl overlay;

    protected SpriteBucket spriteBucket;
    protected String[] emotionTitles, emotionKeys;
    /**
     * emotionIcons, emotionCounts, emotionSelected and emotionCounters are parallel arrays indexed
     * by slot, sized in initialize to one less than emotionKeys, so the last key gets no slot.
     */
    protected SpriteControl[] emotionIcons;
    protected int[] emotionCounts;
    protected boolean[] emotionSelected;
    private TextboxControl loadingText;
    protected TextboxControl[] emotionCounters;
    private boolean overlayFocused;
    private boolean autocloseEnabled;
    private OnReactionsAutoclose autocloseListener;
    /**
     * Event type of the last matching summary event; while it equals SocialBaseEvent.TYPE_DEFAULT,
     * updateVisibility keeps the icons hidden.
     */
    private int requestState;
    private ResourceInfoProvider resourceInfoProvider;
    protected String resourceId;
    /**
     * onEvent applies only events whose data carries this id, and resets it to -1 once a
     * non-default type arrives.
     */
    protected int requestId;

    protected EventBus eventBus;

    protected ReactionsListFragment() {
        super(null);
    }

    private ViewControl createHintView() {
        final ViewControl hint = new ViewControl(getResourcesManager());
        hint.setPivot(0.5f, 1.0f);
        hint.setFixedSize(hintWidth, hintHeight);
        // Time -1 marks the hint as showing no slot, so the first showHint for any icon passes its
        // index check.
        hint.setTime(-1);
        hint.setLayoutId(R.layout.simple_button);
        hint.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                view.setBackgroundResource(R.drawable.emotion_hint_background);
                hintTitle = (TextView)view.findViewById(R.id.title);
                hintTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
                hint.invalidateView();
            }
        });
        hint.setOnClickListener(new OnControlClick() {
            @Override
            public void onClick(Control control) {
                onEmotionClick(control);
            }
        });
        // The hint accepts clicks only while it has focus, and each flip redraws it; a click then
        // toggles the slot stored in the hint's time.
        hint.setOnFocusListener(new OnControlFocus() {

            @Override
            public void onFocus(Control control) {
                if(!hint.isClickable()) {
                    hint.setClickable(true);
                    hint.invalidateView();
                }
            }

            @Override
            public void onBlur(Control control) {
                if(hint.isClickable()) {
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


    /**
     * Returns early before initialize. Otherwise it refreshes sprites and counts, then shows
     * either the icons with their counters or the loading label, never both, depending on
     * requestState.
     */
    private void updateVisibility() {
        if(emotionIcons == null || loadingText == null || emotionCounters == null)
            return;

        refreshIcons();
        // state 0 means the request is still loading
        boolean requestDone = requestState != SocialBaseEvent.TYPE_DEFAULT;
        for(SpriteControl icon : emotionIcons) {
            icon.setAlpha(requestDone? 1 : 0);
        }
        for(TextboxControl counter : emotionCounters) {
            counter.setAlpha(requestDone ? 1 : 0);
        }
        loadingText.setAlpha(requestDone? 0 : 1);
    }
    private SpriteControl createIcon(int childIndex, float x, float y, float size) {
        SpriteControl icon = new SpriteControl();
        // The time value doubles as the slot index, read back by toggleEmotion, showHint and
        // hideHint.
        icon.setTime(childIndex);
        icon.setPosition(x, y, 0.0f);
        icon.setPivot(0.5f, 0.5f);
        icon.setSize(size, size);
        icon.setPressed(true);
        icon.setRequiresAlpha(true);
        icon.setOnFocusListener(new OnControlFocus() {

            @Override
            public void onFocus(Control control) {
                showHint(control);
            }

            @Override
            public void onBlur(Control control) {
                hideHint(control);
            }
        });
        icon.setOnClickListener(new OnControlClick() {

            @Override
            public void onClick(Control control) {
                onEmotionClick(control);
            }
        });
        addChild(icon);
        return icon;
    }
    /**
     * Zero width with centered text and a 0.5 pivot keeps the text centered on x; used for both
     * the per-slot counts and the loading label.
     */
    private TextboxControl createCounter(float x, float y, float height, String format) {
        TextboxControl counter = new TextboxControl();
        counter.setPivot(0.5f, 0.5f);
        counter.setSize(0.0f, height);
        counter.setTextColor(Color.WHITE);
        counter.setPressed(true);
        counter.centerText();
        counter.setPosition(x, y, 0);
        counter.setText(format);
        counter.setRequiresAlpha(true);
        addChild(counter);
        return counter;
    }

    /**
     * Posts nothing when resourceId is null or empty, but toggleEmotion still changes the local
     * counts and selection.
     */
    private void sendRequest(boolean select, @NonNull String reactionKey) {
        if(TextUtils.isEmpty(resourceId))
            return;

        Bundle data = new Bundle(3);
        data.putString("resourceid", resourceId);
        data.putString("type", reactionKey);
        // Payloads exist only for a select; the provider receives null on a deselect.
        Bundle payloads = select? new Bundle() : null;
        if(resourceInfoProvider != null) {
            resourceInfoProvider.fillPayloads(payloads, select, reactionKey);
        }
        if(payloads != null) {
            data.putBundle("payloads", payloads);
        }

        // Request type 4 is posted for a select and 5 for a deselect.
        eventBus.post(new SocialRequestEvent(select? 4 : 5, data));
    }
    /**
     * Linear search for the first slot whose key equals key, or -1. It can return the last key's
     * index, which has no icon, so callers must check the bound.
     */
    private int indexOfReaction(String key) {
        int index = 0;
        for(String check : emotionKeys) {
            if(check.equals(key))
                return index;

            index++;
        }
        return -1;
    }

    /**
     * Without a parent animation provider, or when startAnimation returns null, this toggles at
     * once; otherwise toggling waits for the pulse's onEnd.
     */
    private void onEmotionClick(final Control control) {
        if(parentProvider == null) {
            HLog.warn(TAG, "can't start animation without parent ");
            toggleEmotion(control);
            return;
        }

        BaseInterpolator interpolator;
        ResourcesManager manager = getResourcesManager();
        // Decelerates when the control is fading out (current alpha above target) and accelerates
        // otherwise.
        if(control.getCurrentAlpha() > control.getTargetAlpha()) {
            interpolator = manager.getDecelerateInterpolator();
        } else {
            interpolator = manager.getAccelerateInterpolator();
        }

        if(parentProvider.startAnimation(new Animation() {
            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public long getDuration() {
                return 100;
            }

            @Override
            public void onUpdate(Entity entity, float cyclePercent) {
                // The first half scales from 1 to 1.5 and fades to alpha 0.5, and the second half
                // reverses this; at cyclePercent 0.25, for example, scale is 1.25 and alpha 0.75.
                if(cyclePercent < 0.5f) {
                    entity.setScale(Utilities.remapValue(cyclePercent, 0, 0.5f, 1.0f, 1.5f));
                    entity.setAlpha(Utilities.remapValue(cyclePercent, 0, 0.5f, 1.0f, 0.5f));
                } else {
                    entity.setScale(Utilities.remapValue(cyclePercent, 0.5f, 1, 1.5f, 1.0f));
                    entity.setAlpha(Utilities.remapValue(cyclePercent, 0.5f, 1, 0.5f, 1.0f));
                }
            }

            @Override
            public void onCancel(Entity entity) {

            }

            @Override
            public void onStart(Entity entity) {

            }

            @Override
            public void onEnd(Entity entity) {
                // The animated entity is the clicked control, so the cast recovers the icon or
                // hint whose time holds the slot.
                toggleEmotion((Control)entity);
            }
        }, control, "click" + hashCode(), interpolator) == null) {
            HLog.warn(TAG, "can't start animation");
            toggleEmotion(control);
        }
    }
    /**
     * Toggling keeps at most one slot selected: the clicked slot flips, and any other selected
     * slot is cleared, each change sending its own request and moving its count by one. Example:
     * with slot 2 selected, clicking slot 0 selects slot 0 (count +1, select request), then clears
     * slot 2 (count -1, deselect request). Clicking slot 2 again would only clear it.
     */
    private void toggleEmotion(Control control) {
        int index = (int)control.getTime();
        for(int search = 0; search < emotionSelected.length; search++) {
            boolean selected = emotionSelected[search];
            if(search == index || selected) {
                boolean select = search == index && !selected;
                sendRequest(select, emotionKeys[search]);
                emotionSelected[search] = select;
                emotionCounts[search] += (select? 1 : -1);
            }
        }

        refreshIcons();
    }
    /**
     * Skips when the hint already shows this slot, so refocusing the same icon doesn't restart the
     * fade-in; otherwise it sets the title and fades in at the icon's horizontal center and top
     * edge.
     */
    private void showHint(Control control) {
        int index = (int)control.getTime();
        if(hintView != null && hintTitle != null && hintView.getTime() != index) {
            hintTitle.setText(emotionTitles[index]);
            hintView.invalidateView();
            hintView.setTime(index);
            hintView.setShown(true);
            hintView.setAlpha(0.0f);
            hintView.animateAlpha(1.0f);
            hintView.setPosition(control.getPosX(), control.getTop(), 0.0f);
        }
    }
    /**
     * Hides only when the hint belongs to the blurred icon, so a late blur from an earlier icon
     * leaves the newer hint shown.
     */
    private void hideHint(Control control) {
        if(hintView != null && hintView.getTime() == (int)control.getTime()) {
            hintView.setTime(-1);
            hintView.setAlpha(0.0f);
            hintView.setShown(false);
        }
    }


    /**
     * Selected slots use the sprite named after the key plus "_active", others the key itself, and
     * a sprite is swapped only when its name differs. Counter texts are rewritten on every call.
     */
    private void refreshIcons() {
        if(spriteBucket == null || emotionIcons == null)
            return;

        int index = 0;
        for(SpriteControl emotionIcon : emotionIcons) {
            String textureId = emotionSelected[index] ? String.format(Locale.ENGLISH, "%s_active", emotionKeys[index]) : emotionKeys[index];
            if (!textureId.equals(emotionIcon.getSpriteName())) {
                emotionIcon.setSprite(spriteBucket.getSprite(textureId));
            }
            emotionCounters[index].setText(String.valueOf(emotionCounts[index]));
            index++;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        float width = getWidth();
        float height = getHeight();

        float centerX = width / 2.0F;
        float centerY = height / 2.0F;

        // The overlay covers the whole fragment at z 0.2 as a dim layer. Its clicks do nothing,
        // and its focus changes go to this fragment's onFocus and onBlur for autoclose.
        overlay = new RectangleControl();
        overlay.setPosZ(0.2f);
        overlay.setSize(width, height);
        overlay.setColor(0.12f, 0.12f, 0.12f);
        overlay.setAlpha(0.7f);
        overlay.setFocusOverride(false);
        overlay.setRequiresAlpha(true);
        overlay.setOnClickListener(new OnControlClick() {

            @Override
            public void onClick(Control control) {
            }
        });
        overlay.setOnFocusListener(this);
        addChild(overlay);

        hintView = createHintView();
        hintView.setAlpha(0.0f);

        emotionTitles = getResourcesManager().getResources().getStringArray(R.array.emotions);
        emotionKeys = SocialConstants.reactionTypes;

        loadingText = createCounter(centerX, centerY, 1.2f, getResourcesManager().getString(R.string.loading));
        loadingText.setAlpha(0.0f);

        // The last entry of reactionTypes gets no icon; onEvent drops summary items that map to
        // it.
        int count = emotionKeys.length - 1;
        emotionSelected = new boolean[count];
        emotionCounts = new int[count];
        emotionIcons = new SpriteControl[count];
        emotionCounters = new TextboxControl[count];

        // Element size must fit both the height (less 1.3 for the counter and margins) and a share
        // of the width. Padding is capped at 0.3, and x is the first icon's center so that the row
        // is centered. Example with width 10, height 3 and count 5: size min(1.7, 1.8) = 1.7,
        // padding min(0.3, 1.5/7) ≈ 0.214, row width ≈ 9.357, first center (10 - 9.357 + 1.7)/2 ≈
        // 1.171, and y (3 - 1.1)/2 = 0.95.
        float elementSize = Math.min(height - 1.0f - 0.3f, (width / count) - 0.2f);
        float iconPadding = Math.min(0.3f, (width - (count * elementSize)) / (count + 2));
        float x = (width - (count * elementSize + iconPadding * (count - 1)) + elementSize) / 2.0f;
        float y = (height - 1.0f - 0.1f) / 2.0f;
        int index = 0;
        // The loop only counts slots; reassigning icon doesn't fill the array, hence the explicit
        // stores below.
        for(SpriteControl icon : emotionIcons) {
            icon = createIcon(index, x, y, elementSize);
            TextboxControl counter = createCounter(icon.getPosX(), icon.getBottom() + 0.6f, 1.0f, "0");
            // Icons and counters start hidden until updateVisibility sees a non-loading event.
            icon.setAlpha(0.0f);
            counter.setAlpha(0.0f);
            x += (elementSize + iconPadding);
            emotionIcons[index] = icon;
            emotionCounters[index] = counter;
            index++;
        }

        refreshIcons();
    }

    @Override
    public void onFocus(Control control) {
        if(overlay == control) {
            overlayFocused = true;
        }
    }

    /**
     * Autoclose fires only on a blur that follows a focus of the overlay; it fades the whole
     * fragment out and then notifies the listener.
     */
    @Override
    public void onBlur(Control control) {
        if(overlay == control && overlayFocused) {
            overlayFocused = false;
            if(autocloseEnabled) {
                animateAlpha(0.0f);
                if(autocloseListener != null) {
                    autocloseListener.onAutoclose();
                }
            }
        }
    }

    /**
     * EventBus delivers posted SocialSummaryReactionsEvent objects here through its onEvent
     * naming, once this object is registered with it.
     */
    public void onEvent(SocialSummaryReactionsEvent event) {
        // An event without data counts as id -1.
        int requestId = event.getData() != null? event.getData().getInt("requestId", -1) : -1;
        if(requestId != this.requestId)
            return;

        requestState = event.getType();
        // Any non-default type ends the request, so later events with the same id are ignored.
        if(requestState != SocialBaseEvent.TYPE_DEFAULT) {
            this.requestId = -1;
        }

        // Only a success updates values; slots whose key is missing from the summary keep their
        // previous count and selection.
        if(requestState == SocialBaseEvent.TYPE_SUCCESS) {
            // update values
            for(SummaryReactionItem summary : event.getSummaryReactions()) {
                int index = indexOfReaction(summary.getKey());
                if(index == -1 || index >= emotionCounts.length) continue;
                emotionCounts[index] = summary.getCount();
                emotionSelected[index] = summary.isSelected();
            }
        }

        updateVisibility();
    }
}
