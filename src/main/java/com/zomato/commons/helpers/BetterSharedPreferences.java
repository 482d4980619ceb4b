package com.zomato.commons.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Wraps a SharedPreferences and stores every scalar as an encrypted Base64 string under its plain
 * key. String sets pass through unencrypted. A scalar still stored in its plain typed form is
 * rewritten in encrypted form the first time it is read.
 */
public class BetterSharedPreferences implements SharedPreferences {
    public static final char[] passwordChars = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    public final Context context;
    public final SharedPreferences delegate;

    /**
     * Holds the given prefs directly, and every read and write goes through delegate.
     */
    public BetterSharedPreferences(Context context, SharedPreferences prefs) {
        this.delegate = prefs;
        this.context = context;
    }

    @Override
    public String getString(String key, String defaultVal) {
        // A missing key returns defaultVal without decrypting it. decrypt never throws and returns
        // its input on failure, so a stored plain string comes back unchanged.
        try {
            String stringCheck = this.delegate.getString(key, null);
            if (stringCheck != null) {
                defaultVal = this.decrypt(stringCheck);
            }
            return defaultVal;
        } catch (Exception e) {
            // Read the stored value directly and store it again in encrypted form
            String value = this.delegate.getString(key, defaultVal);
            this.delegate.edit().putString(key, this.encrypt(value)).apply();
            return value;
        }
    }

    @Override
    public int getInt(String key, int defaultVal) {
        // Example: a key holding the plain int 5 makes getString throw ClassCastException. The
        // catch reads 5 with getInt and rewrites it as encrypt("5"), so the next read takes the
        // try path.
        try {
            String stringCheck = this.delegate.getString(key, null);
            if (stringCheck != null) {
                defaultVal = Integer.parseInt(this.decrypt(stringCheck));
            }
            return defaultVal;
        } catch (NumberFormatException e) {
            // A stored string that does not decrypt to a number here is unreadable
            return defaultVal;
        } catch (Exception e) {
            // Value was stored as a plain int; migrate it to the encrypted string form
            int value = this.delegate.getInt(key, defaultVal);
            this.delegate.edit().putString(key, this.encrypt(Integer.toString(value))).apply();
            return value;
        }
    }

    @Override
    public long getLong(String key, long defaultVal) {
        // Same migration as getInt, applied to plain long values.
        try {
            String stringCheck = this.delegate.getString(key, null);
            if (stringCheck != null) {
                defaultVal = Long.parseLong(this.decrypt(stringCheck));
            }
            return defaultVal;
        } catch (NumberFormatException e) {
            // A stored string that does not decrypt to a number here is unreadable
            return defaultVal;
        } catch (Exception e) {
            // Value was stored as a plain long; migrate it to the encrypted string form
            long value = this.delegate.getLong(key, defaultVal);
            this.delegate.edit().putString(key, this.encrypt(Long.toString(value))).apply();
            return value;
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        // String sets are read as stored, with no decryption.
        Set<String> stringCheck = this.delegate.getStringSet(key, null);
        return stringCheck != null ? stringCheck : defValue;
    }

    @Override
    public float getFloat(String key, float defaultVal) {
        // Same migration as getInt, applied to plain float values.
        try {
            String stringCheck = this.delegate.getString(key, null);
            if (stringCheck != null) {
                defaultVal = Float.parseFloat(this.decrypt(stringCheck));
            }
            return defaultVal;
        } catch (NumberFormatException e) {
            // A stored string that does not decrypt to a number here is unreadable
            return defaultVal;
        } catch (Exception e) {
            // Value was stored as a plain float; migrate it to the encrypted string form
            float value = this.delegate.getFloat(key, defaultVal);
            this.delegate.edit().putString(key, this.encrypt(Float.toString(value))).apply();
            return value;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultVal) {
        // Boolean.parseBoolean never throws. Any decrypted text other than "true" (in any letter
        // case) yields false, without migration.
        try {
            String stringCheck = this.delegate.getString(key, null);
            if (stringCheck != null) {
                defaultVal = Boolean.parseBoolean(this.decrypt(stringCheck));
            }
            return defaultVal;
        } catch (Exception e) {
            // Value was stored as a plain boolean; migrate it to the encrypted string form
            boolean value = this.delegate.getBoolean(key, defaultVal);
            this.delegate.edit().putString(key, this.encrypt(Boolean.toString(value))).apply();
            return value;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Each stored string is decrypted; a string set comes back as stored. A number written
        // through Editor comes back as its decimal text, for example "42".
        Map<String, Object> map = new HashMap<>(1);
        for (Map.Entry<String, ?> entry : this.delegate.getAll().entrySet()) {
            Object object = entry.getValue();
            map.put(entry.getKey(), object instanceof String ? this.decrypt((String) object) : object);
        }
        return map;
    }

    @Override
    public boolean contains(String key) {
        return this.delegate.contains(key);
    }

    @Override
    public BetterSharedPreferences.Editor edit() {
        return new BetterSharedPreferences.Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Converts every scalar to text and encrypts it before passing it on. The stored type is
     * always String, so values must be read back through this class's getters.
     */
    public class Editor implements SharedPreferences.Editor {
        public final SharedPreferences.Editor delegateEditor;

        public Editor() {
            this.delegateEditor = BetterSharedPreferences.this.delegate.edit();
        }

        @Override
        public Editor putString(String key, String value) {
            this.delegateEditor.putString(key, BetterSharedPreferences.this.encrypt(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // Written unencrypted to match getStringSet.
            this.delegateEditor.putStringSet(key, values);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            this.delegateEditor.putString(key, BetterSharedPreferences.this.encrypt(Integer.toString(value)));
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            this.delegateEditor.putString(key, BetterSharedPreferences.this.encrypt(Long.toString(value)));
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            this.delegateEditor.putString(key, BetterSharedPreferences.this.encrypt(Float.toString(value)));
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            this.delegateEditor.putString(key, BetterSharedPreferences.this.encrypt(Boolean.toString(value)));
            return this;
        }

        @Override
        public Editor remove(String key) {
            this.delegateEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            this.delegateEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return this.delegateEditor.commit();
        }

        @Override
        public void apply() {
            this.delegateEditor.apply();
        }
    }

    /**
     * A null input is encrypted as an empty byte array. If any step throws, the input is returned
     * unchanged, possibly null.
     */
    public final String encrypt(String cleartext) {
        String encrypted = cleartext;

        try {
            byte[] cleartexts;
            if (cleartext != null) {
                cleartexts = cleartext.getBytes("utf-8");
            } else {
                cleartexts = new byte[0];
            }

            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passwordChars));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // The salt is the device's ANDROID_ID with 20 iterations, so text encrypted on one
            // device decrypts only where ANDROID_ID matches.
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
            // The result is a single line with no line breaks.
            encrypted = new String(Base64.encode(cipher.doFinal(cleartexts), Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
            // On failure the input is returned unchanged
        }

        return encrypted;
    }

    /**
     * Input that is not valid Base64 or ciphertext from this scheme is returned unchanged.
     */
    public final String decrypt(String ciphertext) {
        String decrypted = ciphertext;

        try {
            byte[] ciphertexts;
            if (ciphertext != null) {
                ciphertexts = Base64.decode(ciphertext, Base64.DEFAULT);
            } else {
                ciphertexts = new byte[0];
            }

            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passwordChars));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
            decrypted = new String(cipher.doFinal(ciphertexts), "utf-8");
        } catch (Exception e) {
            // On failure the input is returned unchanged
        }

        return decrypted;
    }
}
