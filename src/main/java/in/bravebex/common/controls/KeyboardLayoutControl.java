/*
 * Lays out a grid of sprite keys on a cylindrical arc and forwards key clicks to a listener.
 * setItems must run before initialize, which builds one SpriteControl per item, curves each row
 * around a circle of the given radius and stacks the rows vertically. Each key stores its item
 * index as its time value, and onClick reads it back to find the KeyItem. The enlargeOnFocus flag
 * is shared state: it drives the focus scale, gates click dispatch and toggles each key's pressed
 * and enabled flags.
 */
package in.bravebex.common.controls;

import in.bravebex.common.components.Sprite;

public class KeyboardLayoutControl extends FrameLayout implements OnControlClick {

    public interface OnKeyboardKeyClickListener {
        void onKeyClick(KeyboardControl.KeyItem keyItem);
    }

    private KeyboardControl.KeyItem[] keyItems = null;
    private int itemsPerRow = 0;
    private int rowCount = 0;
    private float keyWidth = 1.5f;
    private float keyHeight = 1.5f;
    private float horizontalGap = 0.5f;
    private float verticalGap = 0.5f;
    private float radius = 15;
    private boolean enlargeOnFocus = true;
    private SpriteControl[] keyControls = null;
    private OnKeyboardKeyClickListener keyClickListener = null;

    public KeyboardLayoutControl() {
        super(null, null, null);
    }

    /**
     * Central angle that spans a chord of length s, from the law of cosines; with s 2 and radius
     * 15 it is acos(1 - 4/450), about 0.133 radians.
     */
    private double chordAngle(float s) {
        return Math.acos(1.0 - Math.pow(s, 2) / (2 * Math.pow(radius, 2)));
    }

    public void setOnKeyClickListener(OnKeyboardKeyClickListener keyClickListener) {
        pressed = true;
        this.keyClickListener = keyClickListener;
    }

    /**
     * Replaces the sprite of every item whose value matches, duplicates included; before
     * initialize nothing changes, not even the item itself.
     */
    public void setKeySprite(String value, Sprite sprite) {
        if(keyControls != null) {
            int i = 0;

            for (KeyboardControl.KeyItem keyItem : keyItems) {
                if (value.equals(keyItem.value)) {
                    SpriteControl controlKey = keyControls[i];

                    keyItem.sprite = sprite;
                    controlKey.setSprite(sprite);
                }

                i++;
            }
        }
    }

    public void setItems(KeyboardControl.KeyItem[] items, int itemsPerRow) {
        this.keyItems = items;
        this.itemsPerRow = itemsPerRow;
        // Ceiling division, so 26 items at 10 per row give 3 rows; an itemsPerRow of zero throws
        // ArithmeticException.
        this.rowCount = items.length / itemsPerRow + (items.length % itemsPerRow == 0 ? 0 : 1);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Keeping every length just under the diameter holds the chordAngle argument at or above
        // -1, so acos never returns NaN.
        float limit = radius * 2 - 0.001f;
        final float realKeyWidth = Math.min(limit, keyWidth);
        final float realKeyHeight = Math.min(limit, keyHeight);
        final float columnSpacing = Math.min(limit, keyWidth + horizontalGap);
        final float rowSpacing = Math.min(limit, keyHeight + verticalGap);
        double step = chordAngle(columnSpacing);
        // Each row starts at minus half its span so that it is centered on angle zero; 10 keys
        // start at -4.5 steps.
        double angle = -(itemsPerRow - 1) * step / 2;
        // With 3 rows and spacing 2 this starts at -1, giving rows at -1, 1 and 3.
        float y = -(rowCount - 1) * rowSpacing / 2 + rowSpacing / 2;
        float x;
        float z;
        int currentItem = 0;
        int index = 0;

        keyControls = new SpriteControl[keyItems.length];

        // One listener serves all keys and reads enlargeOnFocus when focus arrives, so later
        // changes apply without rebuilding.
        final OnControlFocus keyFocus = new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                control.animateScale(enlargeOnFocus ? 1.6f : 1);
            }

            @Override
            public void onBlur(Control control) {
                control.animateScale(1.0f);
            }
        };

        for(KeyboardControl.KeyItem keyItem : keyItems) {

            // The circle passes through the origin at angle zero, so a center key sits at z 0 and
            // outer keys curve toward negative z.
            x = (float) (radius * Math.sin(angle));
            z = (float) (radius * Math.cos(angle)) - radius;

            SpriteControl keyControl = new SpriteControl();

            keyControl.setOnFocusListener(keyFocus);
            keyControl.setSprite(keyItem.sprite);
            // The index is kept as time so that onClick can map a clicked control back to
            // keyItems.
            keyControl.setTime(index);
            keyControl.setOnClickListener(this);
            keyControl.setPivot(0.5f, 0.5f);
            keyControl.setPosition(x, y, z);
            keyControl.setSize(realKeyWidth, realKeyHeight);
            keyControl.setPostRotateY(angle);
            keyControl.setShown(shown);
            currentItem++;
            // After the last column the next row restarts from the leftmost angle.
            if (currentItem >= itemsPerRow) {
                currentItem = 0;
                y += rowSpacing;
                angle = -(itemsPerRow - 1) * step / 2;
            }
            else {
                angle += step;
            }

            addChild(keyControl);

            keyControls[index] = keyControl;
            index++;
        }
    }

    @Override
    public void setShown(boolean visible) {
        super.setShown(visible);
        if(keyControls != null){
            for (SpriteControl keyControl : keyControls) {
                keyControl.setShown(visible);
            }
        }
    }

    @Override
    public void onClick(Control control) {
        // Clicks are dropped while enlargeOnFocus is false, the same state in which
        // setEnlargeOnFocus disables the keys.
        if(keyClickListener != null && enlargeOnFocus) {
            KeyboardControl.KeyItem keyItem = keyItems[(int) control.getTime()];
            keyClickListener.onKeyClick(keyItem);
        }
    }

    public void setEnlargeOnFocus(boolean enlargeOnFocus) {
        if(this.enlargeOnFocus != enlargeOnFocus) {
            this.enlargeOnFocus = enlargeOnFocus;
            if (keyControls != null) {
                for (SpriteControl keyControl : keyControls) {
                    keyControl.setPressed(enlargeOnFocus);
                    keyControl.setEnabled(enlargeOnFocus);
                }
            }
        }
    }
}
