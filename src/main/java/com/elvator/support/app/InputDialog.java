/*
 * Builds the input screen in the constructor: the title, an EditText set up from the validator and
 * the caller's type, hint and text, then the OK and cancel buttons. The Validator drives
 * multi-line input, a hard length filter in the field and the spoken limit. Its isValid returns
 * null to accept and a message to reject. openInput shows the dialog and then builds the opening
 * speech.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elvator.common.PreferenceHelper;
import com.elvator.support.ui.CommonListFragment;

/**
 * Asks for a line of text. The title (and the validator's rule) is spoken on opening; OK checks
 * the text with the validator: a message is spoken and the dialog stays, an accepted text closes
 * the dialog and goes to the handler. Cancel and back close it without an answer.
 */
public class InputDialog extends FullScreenDialog {

    /**
     * Gets the accepted text.
     */
    public interface IInputHandler {
        void onInput(String text);
    }

    /**
     * The limit that DefaultValidator checks when OK is pressed.
     */
    private static final int DEFAULT_MAX_LENGTH = 50;

    /**
     * Accepts any non-empty text of at most 50 characters.
     */
    public static final Validator DefaultValidator = new Validator() {
        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public String isValid(String s) {
            if (TextUtils.isEmpty(s)) {
                return "输入内容不能为空";
            } else if (s.length() > DEFAULT_MAX_LENGTH) {
                return "输入内容超过" + DEFAULT_MAX_LENGTH + "个字符";
            }
            return null;
        }

        @Override
        public int getMaxLength() {
            // No hard filter, so longer text can be typed; the excess length is only reported by a
            // spoken message when OK is pressed.
            return -1;
        }

        @Override
        public String getLimitString() {
            // No limit text, so nothing is added to the opening speech.
            return null;
        }
    };

    private InputDialog(Activity activity, String title, String hint, String text, int inputType,
            final Validator validator, final IInputHandler handler) {
        super(activity);
        addText(title);
        final EditText editText = new EditText(activity);
        if (validator.isMultiLine()) {
            // The multi-line flag is ORed into the caller's input type, which keeps its class and
            // other flags; setSingleLine(false) lets the field wrap.
            editText.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
        } else {
            editText.setInputType(inputType);
        }
        // A positive maximum becomes a LengthFilter, which stops typing and trims pasted text at
        // that count; 0 or a negative value adds no filter.
        if (validator.getMaxLength() > 0) {
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(validator.getMaxLength())});
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the starting text, so typing adds to the end.
            editText.setSelection(editText.getText().length());
        }
        addView(editText);
        addButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = editText.getText().toString();
                // null means accepted; any other value is the message to speak, and the dialog
                // stays open for another try.
                String message = validator.isValid(input);
                if (message != null) {
                    PreferenceHelper.getInstance().speak(message);
                } else {
                    // Dismissed before the handler runs, so the handler finds the dialog already
                    // closed.
                    dismiss();
                    handler.onInput(input);
                }
            }
        });
        addButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the handler; back does the same, since this dialog stays
                // cancelable.
                dismiss();
            }
        });
    }

    /**
     * @param hint shown in the empty field (may be null)
     * @param text the field's starting text (may be null)
     * @param inputType an android.text.InputType value
     */
    public static void openInput(Activity activity, String title, String hint, String text, int inputType,
            Validator validator, IInputHandler handler) {
        new InputDialog(activity, title, hint, text, inputType, validator, handler).show();
        String limit = validator.getLimitString();
        StringBuilder speech = new StringBuilder(title);
        // The speech joins its parts with a full-width comma: title T, text abc and limit L give
        // T，abc，L, and an empty text or limit is left out.
        if (!TextUtils.isEmpty(text)) {
            speech.append("，").append(text);
        }
        if (!TextUtils.isEmpty(limit)) {
            speech.append("，").append(limit);
        }
        PreferenceHelper.getInstance().speak(speech.toString());
    }

    /**
     * The same, over the activity of a list page.
     */
    public static void openInput(CommonListFragment fragment, String title, String text, int inputType,
            Validator validator, IInputHandler handler) {
        // No hint is passed, so the field starts without one.
        openInput(fragment.mActivity, title, null, text, inputType, validator, handler);
    }
}
