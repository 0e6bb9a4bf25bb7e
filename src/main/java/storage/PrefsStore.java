/*
 * Reads and writes string values in a private SharedPreferences file chosen by name. Each call
 * opens the file again, so the caller passes a Context every time.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String values in the SharedPreferences file of the given name.
 */
public final class PrefsStore {
    private PrefsStore() {}

    public static String read(Context context, String file, String name, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public static void write(Context context, String file, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply() stores all entries as one batch and writes them to disk in the background.
        editor.apply();
    }
}
