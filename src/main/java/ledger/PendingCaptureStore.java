/*
 * Keeps a list of at most 10 file paths as one JSON array string under a single SharedPreferences
 * key. Every method reads the whole array, changes it in memory and writes the whole string back
 * with apply. add moves an existing path to the end and trims the oldest entries, remove rewrites
 * the list without the matching paths, and takePending deletes the key and returns the non-empty
 * entries. Blank paths are ignored by add and remove.
 */
package ledger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import org.json.JSONArray;

/**
 * 待补捞截屏路径的持久化存取，保存在 SharedPreferences 中。
 */
public final class PendingCaptureStore {

    @NotNull
    public static final String TAG = "AutoBookkeeping";
    @NotNull
    public static final String PREFS_NAME = "auto_bookkeeping_screen_capture";
    @NotNull
    public static final String KEY_PENDING_FILES = "pending_capture_files";
    public static final int MAX_PENDING = 10;
    @NotNull
    public static final PendingCaptureStore INSTANCE = new PendingCaptureStore();

    /**
     * 添加一个待补捞的截屏路径。
     * 如果已存在则移到队尾，超过上限时丢弃最旧的。
     */
    public final void add(@NotNull Context context, @NotNull String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        if (StringsKt.isBlank(path)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray pending = new JSONArray();
        // If the stored value cannot be parsed, the error is swallowed and the list starts empty,
        // so the bad value is overwritten by a list holding only the new path.
        try {
            String string = sharedPreferences.getString(KEY_PENDING_FILES, null);
            if (string != null && string.length() != 0) {
                JSONArray stored = new JSONArray(string);
                int length = stored.length();
                for (int i = 0; i < length; i++) {
                    pending.put(stored.getString(i));
                }
            }
        } catch (Exception ignored) {
        }
        // Finds the first matching entry only; add never stores a path twice, so one match is
        // enough.
        int count = pending.length();
        int existingIndex = -1;
        int index = 0;
        while (true) {
            if (index >= count) {
                break;
            }
            if (Intrinsics.areEqual(pending.optString(index), path)) {
                existingIndex = index;
                break;
            }
            index++;
        }
        if (existingIndex >= 0) {
            pending.remove(existingIndex);
        }
        pending.put(path);
        // Example: with 10 stored paths and a new one, the length becomes 11 and index 0, the
        // oldest, is dropped. Re-adding an existing path removes it first, so the count stays the
        // same.
        while (pending.length() > MAX_PENDING) {
            pending.remove(0);
        }
        sharedPreferences.edit().putString(KEY_PENDING_FILES, pending.toString()).apply();
    }

    /**
     * 移除一个待补捞的截屏路径，返回是否找到。
     */
    public final boolean remove(@NotNull Context context, @NotNull String path) {
        // Unlike add, this drops every entry equal to path, and it writes back only when at least
        // one was found.
        boolean found;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        if (StringsKt.isBlank(path)) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(KEY_PENDING_FILES, null);
        if (string == null) {
            return false;
        }
        JSONArray filtered = new JSONArray();
        try {
            JSONArray stored = new JSONArray(string);
            int length = stored.length();
            found = false;
            for (int i = 0; i < length; i++) {
                String entry = stored.getString(i);
                if (Intrinsics.areEqual(entry, path)) {
                    found = true;
                } else {
                    filtered.put(entry);
                }
            }
        } catch (Exception e) {
            // On a parse error the stored value is left unchanged and false is returned.
            return false;
        }
        if (found) {
            sharedPreferences.edit().putString(KEY_PENDING_FILES, filtered.toString()).apply();
        }
        return found;
    }

    /**
     * 读取所有待补捞的截屏路径并清除。
     */
    @NotNull
    public final List<String> takePending(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(KEY_PENDING_FILES, null);
        if (string == null) {
            return CollectionsKt.emptyList();
        }
        // The key is cleared before parsing, so a malformed value is thrown away rather than kept
        // for a later retry; the caller then gets an empty list.
        sharedPreferences.edit().remove(KEY_PENDING_FILES).apply();
        ArrayList paths = new ArrayList();
        try {
            JSONArray stored = new JSONArray(string);
            int length = stored.length();
            for (int i = 0; i < length; i++) {
                String entry = stored.optString(i);
                // Empty entries are skipped, so the returned list may be shorter than the stored
                // array.
                if (entry.length() > 0) {
                    paths.add(entry);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "解析待补捞截屏路径失败", e);
        }
        return paths;
    }

}
