/*
 * On-screen keyboard with three key layouts (lowercase, capitals and symbols), of which only the
 * one selected by layoutMode is visible. It also holds a textbox for the typed text and, when the
 * record-audio property allows it, a microphone button. Each layout reports clicks to onKeyClick,
 * which either appends the key's value to the textbox or performs the action named by that value:
 * delete, clear, switch layout, or hand the text to the OnKeyboardListener. The microphone starts
 * listening mode by posting a SpeechCommandEvent on the default EventBus. onEvent shows speech
 * results and ends listening on a final one, and key clicks are ignored while listening. All key
 * images are sprites from one atlas that share a texture whose bitmap is decoded on a background
 * thread, and the methods that touch the textbox or the layouts need initialize to have built
 * them.
 */
package in.bravebex.common.controls;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.components.Sprite;
import in.bravebex.common.components.SpriteBucket;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;

public class KeyboardControl extends FrameLayout implements KeyboardLayoutControl.OnKeyboardKeyClickListener {

    /**
     * Receives the textbox text when the enter key is clicked; the text is not cleared afterwards.
     */
    public interface OnKeyboardListener {
        void onTextEntered(String text);
    }

    /**
     * A key's value is either the literal text it types or one of the action strings; sprite is
     * not final, so the enter key's image can be swapped.
     */
    public static class KeyItem {
        public final String value;
        public Sprite sprite;

        public KeyItem(String value, Sprite sprite) {
            this.value = value;
            this.sprite = sprite;
        }
    }

    /**
     * Values of layoutMode; each one selects one of the three layouts.
     */
    private final int capsMode = 0;
    private final int lettersMode = 1;
    private final int symbolsMode = 2;

    /**
     * onKeyClick compares key values against these strings, so a key whose value matches one
     * triggers that action instead of typing the string.
     */
    private final String backspaceAction = "backspace";
    private final String capsAction = "switchCapLetters";
    private final String lettersAction = "switchLetters";
    private final String symbolsAction = "switchSymbols";
    private final String enterAction = "enter";
    private final String clearAction = "clear";

    /**
     * Backing texture for every key sprite; its bitmap arrives from the thread started in
     * initialize.
     */
    protected SharedTexture texture = new SharedTexture();

    private int layoutMode = lettersMode;
    /**
     * True from the microphone click until a final speech result arrives; blocks key input and
     * changes the textbox colors.
     */
    private boolean listening = false;

    private SpriteBucket spriteBucket = null;
    private KeyboardLayoutControl lettersLayout = null;
    private KeyboardLayoutControl capsLayout = null;
    private KeyboardLayoutControl symbolsLayout = null;
    private ButtonControl micButton = null;
    private TextboxControl textbox = null;
    /**
     * Atlas sprite name for the enter key; read when the key arrays are built and changed by
     * setEnterLabel.
     */
    private String enterKeyName = "enter_key";

    private OnKeyboardListener listener = null;

    public KeyboardControl(ResourcesManager resourcesManager) {
        super(null, resourcesManager, null);
    }

    /**
     * Each layout is visible only when the keyboard itself is visible and the mode matches, so at
     * most one shows, and hiding the keyboard hides all three.
     */
    private void updateLayoutVisibility() {
        if (capsLayout != null) {
            capsLayout.setShown(shown && layoutMode == capsMode);
        }
        if (lettersLayout != null) {
            lettersLayout.setShown(shown && layoutMode == lettersMode);
        }
        if (symbolsLayout != null) {
            symbolsLayout.setShown(shown && layoutMode == symbolsMode);
        }
    }

    /**
     * While listening, the textbox border and text colors switch, the microphone is disabled and
     * unpressed, and the layouts stop enlarging focused keys. When idle, the other colors return
     * and the microphone is enabled. The method dereferences textbox and all three layouts, so it
     * must not run before initialize builds them.
     */
    private void updateListeningState() {
        if (listening) {
            textbox.setCursorColor(0);
            textbox.setTextColor(-5592406);
            if (micButton != null) {
                micButton.setEnabled(false);
                micButton.setPressed(false);
            }
        } else {
            textbox.setCursorColor(Color.RED);
            textbox.setTextColor(Color.WHITE);
            if (micButton != null) {
                micButton.setEnabled(true);
                micButton.setPressed(true);
            }
        }
        lettersLayout.setEnlargeOnFocus(!listening);
        capsLayout.setEnlargeOnFocus(!listening);
        symbolsLayout.setEnlargeOnFocus(!listening);
    }

    @Override
    public void onKeyClick(KeyboardControl.KeyItem key) {
        HLog.debug("ffrt", "onKeyClicked: " + key.value);
        // Speech results own the textbox while listening, so clicks are dropped rather than
        // queued.
        if (listening) {
            return;
        }
        if (key.value.equals(backspaceAction)) {
            textbox.deleteLastChar();
        } else if (key.value.equals(enterAction)) {
            if (listener != null) {
                listener.onTextEntered(textbox.getText());
            }
        } else if (key.value.equals(clearAction)) {
            textbox.setText("");
        } else if (key.value.equals(capsAction)) {
            // Capitals stay active until the caps layout's shift key, whose value is
            // lettersAction, is clicked; typing a letter does not switch back.
            layoutMode = capsMode;
            updateLayoutVisibility();
        } else if (key.value.equals(lettersAction)) {
            layoutMode = lettersMode;
            updateLayoutVisibility();
        } else if (key.value.equals(symbolsAction)) {
            layoutMode = symbolsMode;
            updateLayoutVisibility();
        } else {
            textbox.setText(textbox.getText() + key.value);
        }
    }

    public void setKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the atlas, the three layouts, the microphone and the textbox. The atlas JSON is read
     * synchronously while the atlas bitmap is decoded on a new thread, so the sprites exist before
     * their image does.
     */
    @Override
    public void initialize() {
        super.initialize();
        final Resources resources = getResourcesManager().getResources();
        spriteBucket = new SpriteBucket();
        // loadAtlas ties the sprites to texture, which receives its bitmap only later.
        spriteBucket.loadAtlas(texture, Utilities.readAssetText(resources.getAssets(), "keyboard.json"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    try {
                        // A decode failure is only logged, and an out-of-memory error only
                        // triggers System.gc; in both cases texture is left without a bitmap.
                        texture.setBitmap(BitmapFactory.decodeResource(resources, R.drawable.keyboard));
                    } catch (Exception e) {
                        HLog.error("KeyboardControl", e.toString());
                        e.printStackTrace();
                    }
                }catch (java.lang.OutOfMemoryError e){
                    System.gc();
                }
            }
        }).start();

        // Each of the three arrays holds 40 keys and is passed to setItems with 10. Letters and
        // caps share their punctuation, backspace, clear and enter keys.
        final KeyItem[] lettersItems = new KeyItem[]{

                new KeyItem("q", spriteBucket.getSprite("q_key")), new KeyItem("w", spriteBucket.getSprite("w_key"))
                , new KeyItem("e", spriteBucket.getSprite("e_key")), new KeyItem("r", spriteBucket.getSprite("r_key"))
                , new KeyItem("t", spriteBucket.getSprite("t_key")), new KeyItem("y", spriteBucket.getSprite("y_key"))
                , new KeyItem("u", spriteBucket.getSprite("u_key")), new KeyItem("i", spriteBucket.getSprite("i_key"))
                , new KeyItem("o", spriteBucket.getSprite("o_key")), new KeyItem("p", spriteBucket.getSprite("p_key"))

                , new KeyItem("a", spriteBucket.getSprite("a_key")), new KeyItem("s", spriteBucket.getSprite("s_key"))
                , new KeyItem("d", spriteBucket.getSprite("d_key")), new KeyItem("f", spriteBucket.getSprite("f_key"))
                , new KeyItem("g", spriteBucket.getSprite("g_key")), new KeyItem("h", spriteBucket.getSprite("h_key"))
                , new KeyItem("j", spriteBucket.getSprite("j_key")), new KeyItem("k", spriteBucket.getSprite("k_key"))
                , new KeyItem("l", spriteBucket.getSprite("l_key")), new KeyItem("/", spriteBucket.getSprite("slash_key"))
                , new KeyItem(":", spriteBucket.getSprite("colon_key"))

                , new KeyItem("z", spriteBucket.getSprite("z_key")), new KeyItem("x", spriteBucket.getSprite("x_key"))
                , new KeyItem("c", spriteBucket.getSprite("c_key")), new KeyItem("v", spriteBucket.getSprite("v_key"))
                , new KeyItem("b", spriteBucket.getSprite("b_key")), new KeyItem("n", spriteBucket.getSprite("n_key"))
                , new KeyItem("m", spriteBucket.getSprite("m_key")), new KeyItem(";", spriteBucket.getSprite("semicolon_key"))
                , new KeyItem(backspaceAction, spriteBucket.getSprite("backspace_key"))
                , new KeyItem(clearAction, spriteBucket.getSprite("clear_key")),

                new KeyItem("@", spriteBucket.getSprite("at_key"))
                , new KeyItem(capsAction, spriteBucket.getSprite("lower_shift_key"))
                , new KeyItem(",", spriteBucket.getSprite("comma_key"))
                , new KeyItem(" ", spriteBucket.getSprite("space_key"))
                , new KeyItem(".", spriteBucket.getSprite("period_key"))
                , new KeyItem("?", spriteBucket.getSprite("question_mark_key"))
                , new KeyItem("!", spriteBucket.getSprite("exclamation_mark_key"))
                , new KeyItem(symbolsAction, spriteBucket.getSprite("switch_key"))
                , new KeyItem(enterAction, spriteBucket.getSprite(enterKeyName))};

        // The same switch_key sprite appears here with lettersAction and in the letter layouts
        // with symbolsAction, so one image toggles both ways.
        final KeyItem[] symbolsItems = new KeyItem[]{

                new KeyItem("1", spriteBucket.getSprite("one_key"))
                , new KeyItem("2", spriteBucket.getSprite("two_key"))
                , new KeyItem("3", spriteBucket.getSprite("three_key"))
                , new KeyItem("4", spriteBucket.getSprite("four_key"))
                , new KeyItem("5", spriteBucket.getSprite("five_key"))
                , new KeyItem("6", spriteBucket.getSprite("six_key"))
                , new KeyItem("7", spriteBucket.getSprite("seven_key"))
                , new KeyItem("8", spriteBucket.getSprite("eight_key"))
                , new KeyItem("9", spriteBucket.getSprite("nine_key"))
                , new KeyItem("0", spriteBucket.getSprite("zero_key"))

                , new KeyItem("@", spriteBucket.getSprite("at_key"))
                , new KeyItem("$", spriteBucket.getSprite("dollar_key"))
                , new KeyItem("%", spriteBucket.getSprite("percent_key"))
                , new KeyItem(";", spriteBucket.getSprite("semicolon_key"))
                , new KeyItem("\\", spriteBucket.getSprite("back_slash_key"))
                , new KeyItem(":", spriteBucket.getSprite("colon_key"))
                , new KeyItem("'", spriteBucket.getSprite("apostrophe_key"))
                , new KeyItem("?", spriteBucket.getSprite("question_mark_key"))
                , new KeyItem("\u00a3", spriteBucket.getSprite("pound_key"))
                , new KeyItem("\u20ac", spriteBucket.getSprite("euro_key"))

                , new KeyItem("[", spriteBucket.getSprite("left_bracket_key"))
                , new KeyItem("]", spriteBucket.getSprite("right_bracket_key"))
                , new KeyItem("(", spriteBucket.getSprite("left_parenthesis_key"))
                , new KeyItem("|", spriteBucket.getSprite("pipeline_key"))
                , new KeyItem(")", spriteBucket.getSprite("right_parenthesis_key"))
                , new KeyItem("&", spriteBucket.getSprite("and_key"))
                , new KeyItem("~", spriteBucket.getSprite("tilda_key"))
                , new KeyItem("-", spriteBucket.getSprite("minus_key"))
                , new KeyItem("_", spriteBucket.getSprite("underscore_key"))
                , new KeyItem(backspaceAction, spriteBucket.getSprite("backspace_key"))

                , new KeyItem(clearAction, spriteBucket.getSprite("clear_key"))
                , new KeyItem("+", spriteBucket.getSprite("plus_key"))
                , new KeyItem(",", spriteBucket.getSprite("comma_key"))
                , new KeyItem(".", spriteBucket.getSprite("period_key"))
                , new KeyItem(" ", spriteBucket.getSprite("space_key"))
                , new KeyItem("*", spriteBucket.getSprite("asterix_key"))
                , new KeyItem("=", spriteBucket.getSprite("equal_key"))
                , new KeyItem("#", spriteBucket.getSprite("sharp_key"))

                , new KeyItem(lettersAction, spriteBucket.getSprite("switch_key"))
                , new KeyItem(enterAction, spriteBucket.getSprite(enterKeyName))};

        // Mirrors the letter array with capital letters; its shift key carries lettersAction
        // instead of capsAction.
        final KeyItem[] capsItems = new KeyItem[]{

                new KeyItem("Q", spriteBucket.getSprite("cap_q_key")), new KeyItem("W", spriteBucket.getSprite("cap_w_key"))
                , new KeyItem("E", spriteBucket.getSprite("cap_e_key")), new KeyItem("R", spriteBucket.getSprite("cap_r_key"))
                , new KeyItem("T", spriteBucket.getSprite("cap_t_key")), new KeyItem("Y", spriteBucket.getSprite("cap_y_key"))
                , new KeyItem("U", spriteBucket.getSprite("cap_u_key")), new KeyItem("I", spriteBucket.getSprite("cap_i_key"))
                , new KeyItem("O", spriteBucket.getSprite("cap_o_key")), new KeyItem("P", spriteBucket.getSprite("cap_p_key"))

                , new KeyItem("A", spriteBucket.getSprite("cap_a_key")), new KeyItem("S", spriteBucket.getSprite("cap_s_key"))
                , new KeyItem("D", spriteBucket.getSprite("cap_d_key")), new KeyItem("F", spriteBucket.getSprite("cap_f_key"))
                , new KeyItem("G", spriteBucket.getSprite("cap_g_key")), new KeyItem("H", spriteBucket.getSprite("cap_h_key"))
                , new KeyItem("J", spriteBucket.getSprite("cap_j_key")), new KeyItem("K", spriteBucket.getSprite("cap_k_key"))
                , new KeyItem("L", spriteBucket.getSprite("cap_l_key")), new KeyItem("/", spriteBucket.getSprite("slash_key"))
                , new KeyItem(":", spriteBucket.getSprite("colon_key"))

                , new KeyItem("Z", spriteBucket.getSprite("cap_z_key")), new KeyItem("X", spriteBucket.getSprite("cap_x_key"))
                , new KeyItem("C", spriteBucket.getSprite("cap_c_key")), new KeyItem("V", spriteBucket.getSprite("cap_v_key"))
                , new KeyItem("B", spriteBucket.getSprite("cap_b_key")), new KeyItem("N", spriteBucket.getSprite("cap_n_key"))
                , new KeyItem("M", spriteBucket.getSprite("cap_m_key")), new KeyItem(";", spriteBucket.getSprite("semicolon_key"))
                , new KeyItem(backspaceAction, spriteBucket.getSprite("backspace_key")), new KeyItem(clearAction, spriteBucket.getSprite("clear_key"))


                , new KeyItem("@", spriteBucket.getSprite("at_key"))
                , new KeyItem(lettersAction, spriteBucket.getSprite("upper_shift_key"))
                , new KeyItem(",", spriteBucket.getSprite("comma_key"))
                , new KeyItem(" ", spriteBucket.getSprite("space_key"))
                , new KeyItem(".", spriteBucket.getSprite("period_key"))
                , new KeyItem("?", spriteBucket.getSprite("question_mark_key"))
                , new KeyItem("!", spriteBucket.getSprite("exclamation_mark_key"))
                , new KeyItem(symbolsAction, spriteBucket.getSprite("switch_key"))
                , new KeyItem(enterAction, spriteBucket.getSprite(enterKeyName))};


        // The second setShown call decides the final state by combining the keyboard's
        // visibility with the mode.
        lettersLayout = new KeyboardLayoutControl();
        lettersLayout.setShown(layoutMode == lettersMode);
        lettersLayout.setItems(lettersItems, 10);
        lettersLayout.setOnKeyClickListener(KeyboardControl.this);
        lettersLayout.setShown(shown && layoutMode == lettersMode);



        capsLayout = new KeyboardLayoutControl();
        capsLayout.setShown(layoutMode == capsMode);
        capsLayout.setItems(capsItems, 10);
        capsLayout.setOnKeyClickListener(KeyboardControl.this);
        capsLayout.setShown(shown && layoutMode == capsMode);

        symbolsLayout = new KeyboardLayoutControl();
        symbolsLayout.setShown(layoutMode == symbolsMode);
        symbolsLayout.setItems(symbolsItems, 10);
        symbolsLayout.setOnKeyClickListener(KeyboardControl.this);
        symbolsLayout.setShown(shown && layoutMode == symbolsMode);

        addChild(lettersLayout);
        addChild(capsLayout);
        addChild(symbolsLayout);

        // The property defaults to true, so the microphone exists unless the property is false;
        // otherwise micButton stays null, and every use checks for that.
        if (getResourcesManager().getBooleanProperty(Manifest.permission.RECORD_AUDIO, true)) {
            Bitmap micButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.mic_key);
            micButton = new ButtonControl();
            micButton.setTextures(micButtonBitmap, null);
            micButtonBitmap.recycle();

            micButton.setPosition(9f, -5.2f, 0);
            micButton.setPivot(0.5f, 0.5f);
            micButton.setSize(2.0f, 2.0f);
            micButton.setPressedScale(1.4f);
            micButton.setShown(shown);
            micButton.setOnClickListener(new OnControlClick() {
                @Override
                public void onClick(Control button) {
                    // Shows the listening message, blocks keys, then requests speech input through
                    // the event; onEvent later replaces this text with the results.
                    textbox.setText(resources.getString(R.string.speech_listening));
                    listening = true;
                    updateListeningState();
                    EventBus.getDefault().post(new SpeechCommandEvent(2));
                }
            });

            addChild(micButton);
        }

        // The textbox must exist before updateListeningState, which sets its colors and the
        // microphone's starting state.
        textbox = new TextboxControl();
        textbox.setPivot(0, 0.5f);
        textbox.setPosition(-10.0f, -5.2f, 0.0f);
        textbox.setSize(17.5f, 2.0f);
        textbox.setText("");
        textbox.centerText();
        textbox.setTextColor(Color.WHITE);
        // listening is still false here, so this applies the idle colors and enables the
        // microphone.
        updateListeningState();
        textbox.setShown(shown);

        addChild(textbox);
    }

    /**
     * Acts only on a changed name. Before initialize, the layouts are null and only the stored
     * name changes, which the key arrays then pick up. After initialize, the enter sprite of every
     * layout is replaced by matching enterAction.
     */
    public void setEnterLabel(String enterLabelName) {
        if (!enterKeyName.equals(enterLabelName)) {
            enterKeyName = enterLabelName;
            if (capsLayout != null) {
                capsLayout.setKeySprite(enterAction, spriteBucket.getSprite(enterKeyName));
            }
            if (lettersLayout != null) {
                lettersLayout.setKeySprite(enterAction, spriteBucket.getSprite(enterKeyName));
            }
            if (symbolsLayout != null) {
                symbolsLayout.setKeySprite(enterAction, spriteBucket.getSprite(enterKeyName));
            }
        }
    }

    @Override
    public void setShown(boolean visible) {
        // Children follow the shown field after the base call rather than the argument
        // directly.
        super.setShown(visible);
        if (micButton != null) {
            micButton.setShown(shown);
        }
        if (textbox != null) {
            textbox.setShown(shown);
        }
        updateLayoutVisibility();
    }

    @Override
    public void release() {
        if (texture != null) {
            texture.deleteTexture();
        }
        texture = null;
        super.release();
    }

    /**
     * Example: partial results "hel" then "hello" each replace the textbox text, and an empty
     * partial keeps whatever is shown. A final result sets the text (empty if there is none) and
     * returns to idle, so keys work again.
     */
    public void onEvent(SpeechResultEvent event) {
        if (event.isFinal) {
            textbox.setText(TextUtils.isEmpty(event.text) ? "" : event.text);
            listening = false;
            updateListeningState();
        } else if (!TextUtils.isEmpty(event.text)) {
            textbox.setText(event.text);
        }
    }
}
