/*
 * Stores and reads values in one private SharedPreferences file. getPref and putPref pick the
 * typed getter or putter from the runtime class of the value or default passed in. getObject and
 * putObject store any object as a Gson JSON string under the key. Every write goes through
 * EditorCommitter, which uses apply when it can and otherwise commit. A value must be read back
 * with the same type it was written as: a value whose type has no putter is stored as its toString
 * text, so it comes back only through a String default.
 */
package app.stickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceStore {

    private static class EditorCommitter {

        /**
         * Looked up once, when the nested class is first used; it stays null if Editor has no
         * apply method, and then every write goes through commit.
         */
        private static final Method applyMethod = findApplyMethod();

        /**
         * apply writes asynchronously; commit writes synchronously. The return after invoke keeps
         * a successful apply from also committing, while a caught reflection failure falls through
         * to commit so the edit is still saved.
         */
        public static void commitEditor(Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }


        private static Method findApplyMethod() {
            try {
                return Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The default's runtime class chooses the getter, so a default of 5 reads an int and "" reads
     * a string. A default of any other class, or null, matches no branch and returns null without
     * reading the key.
     */
    public static Object getPref(Context context, String key, Object defaultVal) {
        SharedPreferences myPrefs = context.getSharedPreferences("WEMOJI_PREFERENCES", Context.MODE_PRIVATE);
        Object output = null;
        if (defaultVal instanceof String) {
            output = myPrefs.getString(key, (String) defaultVal);
        } else if (defaultVal instanceof Integer) {
            output = myPrefs.getInt(key, ((Integer) defaultVal));
        } else if (defaultVal instanceof Boolean) {
            output = myPrefs.getBoolean(key, ((Boolean) defaultVal));
        } else if (defaultVal instanceof Float) {
            output = myPrefs.getFloat(key, ((Float) defaultVal));
        } else if (defaultVal instanceof Long) {
            output = myPrefs.getLong(key, ((Long) defaultVal));
        }
        return output;
    }


    /**
     * A missing key gives a null JSON string, and Gson returns null for it. The result is typed
     * Object, so callers cast it to the class they passed.
     */
    public static <T> Object getObject(Context context, String key, Class<T> type) {
        SharedPreferences myPrefs = context.getSharedPreferences("WEMOJI_PREFERENCES", Context.MODE_PRIVATE);
        String jsonString = myPrefs.getString(key, null);
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * The chain runs in the same order as getPref. A value of any other class, such as a Double,
     * lands in the last branch as text, and a null value reaches value.toString() and throws
     * NullPointerException.
     */
    public static void putPref(Context context, String key, Object value) {
        Editor prefsEditor = context.getSharedPreferences("WEMOJI_PREFERENCES", Context.MODE_PRIVATE).edit();

        if (value instanceof String) {
            prefsEditor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            prefsEditor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            prefsEditor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            prefsEditor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            prefsEditor.putLong(key, (Long) value);
        } else {
            prefsEditor.putString(key, value.toString());
        }
        EditorCommitter.commitEditor(prefsEditor);
    }


    /**
     * The object is serialized with a new Gson instance. Reading it back needs getObject with the
     * same key and a class whose fields match the JSON.
     */
    public static <T> void putObject(Context context, String key, T obj) {
        Editor prefsEditor = context.getSharedPreferences("WEMOJI_PREFERENCES", Context.MODE_PRIVATE).edit();
        String json = new Gson().toJson(obj);
        prefsEditor.putString(key, json);
        EditorCommitter.commitEditor(prefsEditor);
    }
}
