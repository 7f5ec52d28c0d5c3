package com.norvefen.globalprotect.background;

import android.content.SharedPreferences;

import com.norvefen.globalprotect.util.KeyStoreCrypto;
import com.norvefen.globalprotect.util.StringUtils;

/**
 * Collects registry writes and stores them together on commit. Every put returns the editor, so
 * calls can be chained.
 */
public class GPRegEditor {
    private final SharedPreferences.Editor editor;

    GPRegEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public GPRegEditor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public GPRegEditor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    public GPRegEditor putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public GPRegEditor remove(String key) {
        editor.remove(key);
        return this;
    }

    /**
     * With yesNo the value is stored as "yes"/"no", which GPRegistry.isYes reads; otherwise as
     * "true"/"false".
     */
    public GPRegEditor putBooleanAsString(String key, boolean value, boolean yesNo) {
        editor.putString(key, yesNo ? (value ? "yes" : "no") : String.valueOf(value));
        return this;
    }

    /**
     * Encrypted with KeyStoreCrypto, so GPRegistry.getSecureString reads it back. A null or empty
     * value is not encrypted: with removeIfEmpty the key goes, otherwise "" is stored.
     */
    public GPRegEditor putEncryptedString(String key, String value, boolean removeIfEmpty) {
        if (StringUtils.isNullOrEmpty(value)) {
            if (removeIfEmpty) {
                editor.remove(key);
            } else {
                editor.putString(key, "");
            }
        } else {
            editor.putString(key, KeyStoreCrypto.getInstance().encrypt(value));
        }
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
