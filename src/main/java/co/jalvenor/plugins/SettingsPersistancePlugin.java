/*
 * Lets the page store and read string settings in persistent key storage. Each call uses a new
 * storage object.
 */
package co.jalvenor.plugins;

import co.jalvenor.storage.PersistantKeyStorage;

import com.bratazo.bratazo.Constants;

public class SettingsPersistancePlugin {

    public SettingsPersistancePlugin() {
    }

    /**
     * Needs at least a key and a value; with fewer arguments nothing is stored, and any extra
     * arguments are ignored.
     */
    public String setValueForKey(String[] arguments) {
        if (arguments.length >= 2) {
            String key = arguments[0];
            String value = arguments[1];
            PersistantKeyStorage storage = new PersistantKeyStorage();
            storage.setStringValue(key, value);
        }

        return null;
    }

    /**
     * A missing key argument, an absent value or an empty string all return
     * Constants.getNullValue(), so the caller never gets null or "".
     */
    public String requestValueForKey(String[] arguments) {
        String result = null;
        if (arguments.length >= 1) {
            String key = arguments[0];
            PersistantKeyStorage storage = new PersistantKeyStorage();
            result = storage.getStringValue(key);
        }
        if (result == null || result.length() == 0) {
            result = Constants.getNullValue();
        }

        return result;
    }
}
