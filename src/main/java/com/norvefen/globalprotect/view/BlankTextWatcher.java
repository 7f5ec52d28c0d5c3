package com.norvefen.globalprotect.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 *
 * A simple text watcher that updates its state when the content of an edit text changes from
 * blank (whitespace) to non-blank, or vice verse. onBlankChanged receives hasContent, so true
 * means the text is not blank.
 */
public class BlankTextWatcher implements TextWatcher {

    /**
     * onBlankChanged fires only on transitions. Because this starts false, there is no callback
     * until the computed value first becomes true.
     */
    private boolean hadContent = false;

    @Override
    public void afterTextChanged(Editable text) {
        boolean hasContent = this.hasContent(text);
        if (hasContent != this.hadContent) {
            this.hadContent = hasContent;
            this.onBlankChanged(hasContent);
        }
    }

    /**
     * Returns true if the text is empty, or contains only space characters.
     *
     * @param text Text to test.
     * @return True if the text is empty, else false.
     */
    protected boolean isBlank(Editable text) {
        // Character.isSpaceChar counts Unicode space separators but not tabs or line breaks, so
        // "\t" is not blank. Empty text is blank.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isSpaceChar(text.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the text in the given edit text is blank, else false.
     */
    protected boolean isEditTextBlank(EditText editText) {
        return isBlank(editText.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    protected void onBlankChanged(boolean hasContent) {
    }

    protected boolean hasContent(Editable text) {
        return !isBlank(text);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
