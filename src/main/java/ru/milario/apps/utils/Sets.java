/*
 * Stores and reads app settings in one private SharedPreferences file named by SETTINGS_FILE_NAME.
 * Every method opens that file through pref(context), so all callers share a single key namespace.
 * Typed getters return the caller's default whenever the read throws, for example when a key holds
 * a value of another type. Each write path ends with commit(), so changes are on disk when the
 * method returns.
 */
package ru.milario.apps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.milario.apps.Const;

public class Sets {

    private static final String SETTINGS_FILE_NAME = "settings";

    /**
     * Every read and write in the class goes through this helper, so renaming the file would
     * orphan all previously stored keys.
     */
    static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void clearSettings(Context context) {
        Log.d(Const.LOG_TAG, "settings reset");
        SharedPreferences.Editor editor = pref(context).edit();
        editor.clear();
        // commit() writes synchronously on the calling thread, unlike apply(), so callers see the
        // cleared state immediately.
        editor.commit();
    }

    public static void removeSetting(String param, Context context) {
        SharedPreferences.Editor editor = pref(context).edit();
        editor.remove(param);
        editor.commit();
    }


    /**
     * The runtime type of the default picks the typed getter: a default of Integer 5 calls
     * getInt(param, 5), and a default of "x" calls getString. A null default, or any type outside
     * the five listed, skips the read and returns the default unchanged. A thrown exception, such
     * as a ClassCastException when the stored value has another type, is swallowed and the default
     * returned.
     */
    public static Object getSetting(String param, Object defoult, Context context) {
        SharedPreferences pref = pref(context);
        Object result = defoult;
        try {
            if (defoult instanceof String) {
                result = pref.getString(param, (String) defoult);
            } else if (defoult instanceof Integer) {
                result = pref.getInt(param, (Integer) defoult);
            } else if (defoult instanceof Boolean) {
                result = pref.getBoolean(param, (Boolean) defoult);
            } else if (defoult instanceof Long) {
                result = pref.getLong(param, (Long) defoult);
            } else if (defoult instanceof Float) {
                result = pref.getFloat(param, (Float) defoult);
            }
        } catch (Exception ex) {
        }
        return result;
    }


    public static String getString(String param, String deafult, Context context) {
        SharedPreferences pref = pref(context);
        String result = deafult;
        try {
            // If the key holds a non-String value the getter throws, and the catch leaves result
            // at the default.
            result = pref.getString(param, deafult);
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * Проверка на значение или присутствие его вообще
     */
    public static boolean has(String param, Context context) {
        // True for a stored key of any type, even if the typed getter for it would fail.
        return pref(context).contains(param);
    }

    /**
     * Получение boolean значения
     */
    public static Boolean getBoolean(String param, Boolean deafult, Context context) {
        SharedPreferences pref = pref(context);
        try {
            // A null default is unboxed for the primitive getter; the resulting exception is
            // caught and null is returned.
            return pref.getBoolean(param, deafult);
        } catch (Exception ex) {
            return deafult;
        }
    }


    /**
     * Установка какого-либо значения по наименованию
     */
    public static void setSetting(String param, Object value, Context context) {
        // Empty names are rejected before an editor is opened; a null name throws
        // NullPointerException here instead.
        if (param.isEmpty()) {
            throw new RuntimeException("setSetting(param, value) param name cannot be empty");
        }
        SharedPreferences pref = pref(context);
        SharedPreferences.Editor editor = pref.edit();

        // Only these five value types are written; any other type, or null, adds nothing, yet
        // commit() still runs.
        if (value instanceof String) {
            editor.putString(param, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(param, (Boolean) value);
        } else if (value instanceof Integer) {
            // The cast unboxes the Object, which the instanceof check above guarantees is an
            // Integer.
            editor.putInt(param, (int) value);
        } else if (value instanceof Long) {
            editor.putLong(param, (long) value);
        } else if (value instanceof Float) {
            editor.putFloat(param, (Float) value);
        }

        editor.commit();
    }

    public static int getInteger(String param, int defoult, Context context) {
        SharedPreferences pref = pref(context);
        try {
            // Falls back to the default when the key exists but was stored as another type.
            return pref.getInt(param, defoult);
        } catch (Exception ex) {
            return defoult;
        }
    }


    public static long getLong(String param, long defoult, Context context) {
        SharedPreferences pref = pref(context);
        try {
            // Same fallback as getInteger, applied to long values.
            return pref.getLong(param, defoult);
        } catch (Exception ex) {
            return defoult;
        }
    }


    public static float getFloat(String param, float defoult, Context context) {
        SharedPreferences pref = pref(context);
        try {
            // Same fallback as getInteger, applied to float values.
            return pref.getFloat(param, defoult);
        } catch (Exception ex) {
            return defoult;
        }
    }
}
