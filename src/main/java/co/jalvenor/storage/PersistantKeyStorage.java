/*
 * Stores strings, ints and booleans as text in one private SharedPreferences file reached through
 * the activity's static application context, so every instance reads and writes the same data. The
 * typed setters turn values into strings and the typed getters parse them back; a null key or any
 * exception makes a write do nothing and a read return null.
 */
package co.jalvenor.storage;

import android.content.Context;

import com.bratazo.bratazo.MainActivity;

public class PersistantKeyStorage {

    /**
     * Name of the preferences file; values saved under another name are not read back.
     */
    private static final String APP_PREFERENCE_FILE_NAME = "SettingsPersistencePlugin";

    private void setValue(String key, String value) {
        try {
            if (key != null) {
                MainActivity.getmContext().getSharedPreferences(APP_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
            }
        }
        catch(Exception e)
        {
            Logger.logRuntimeError(e);
        }
    }

    private String getValue(String key) {
        String sValue = null;

        try {
            if (key != null) {
                sValue = MainActivity.getmContext().getSharedPreferences(APP_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getString(key, null);
            }
        }
        catch(Exception e)
        {
            Logger.logRuntimeError(e);
        }

        return sValue;
    }

    public void setStringValue(String key, String stringValue)
    {
        setValue(key, stringValue);
    }

    public String getStringValue(String key)
    {
        return this.getValue(key);
    }

    public void setIntValue(String key, int intValue)
    {
        setValue(key, String.valueOf(intValue));
    }

    public int getIntValue(String key)
    {
        String sValue = this.getValue(key);
        // A missing key gives 0; stored text that is not an integer, such as "true" written by
        // setBooleanValue under the same key, makes parseInt throw NumberFormatException here.
        return sValue == null ? 0 : Integer.parseInt(sValue);
    }

    public void setBooleanValue(String key, boolean booleanValue)
    {
        setValue(key, String.valueOf(booleanValue));
    }

    public boolean getBooleanValue(String key)
    {
        // parseBoolean is true only for "true" in any case, so a missing key (null) or any other
        // text reads as false.
        return Boolean.parseBoolean(this.getValue(key));
    }
}
