/*
 * Stores string values encrypted with CryptoUtil under the key from CryptoUtil.key(), using one of
 * two backends: a preferences store addressed by file name and entry name, or a file holding a
 * single JSON object whose keys map to encrypted strings. The read methods return null when an
 * argument is missing, the stored value is empty, or anything throws. The write methods quietly do
 * nothing in those cases. The two file methods lock on the class object, so the read, modify and
 * write steps in writeFile cannot interleave with readFile or another writeFile.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import storage.PrefsStore;
import storage.FileStore;
import text.StringUtils;
import crypto.CryptoUtil;

public class EncryptedStore {
    public static String readPrefs(Context context, String fileName, String name) {
        if (context == null) {
            return null;
        } else if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(name)) {
            return null;
        } else {
            try {
                // The "" default makes a missing entry look the same as an empty one, so both
                // return null before any decryption is tried.
                String value = PrefsStore.read(context, fileName, name, "");
                if (StringUtils.isEmpty(value)) {
                    return null;
                }
                return CryptoUtil.decrypt(CryptoUtil.key(), value);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    public static String readFile(String fileName, String name) {
        synchronized (EncryptedStore.class) {
            if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(name)) {
                return null;
            }
            try {
                String json = FileStore.read(fileName);
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                // getString throws when the key is absent, and the catch turns that into null. A
                // missing key, a malformed file and a failed decryption therefore all read as
                // null.
                String value = new JSONObject(json).getString(name);
                if (StringUtils.isEmpty(value)) {
                    return null;
                } else {
                    return CryptoUtil.decrypt(CryptoUtil.key(), value);
                }
            } catch (Throwable e) {
                return null;
            }
        }
    }

    public static void writePrefs(Context context, String fileName, String key, String value) {
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(key) || context == null) {
            return;
        }
        try {
            String encryptValue = CryptoUtil.encrypt(CryptoUtil.key(), value);
            Map<String, String> kvMap = new HashMap<String, String>();
            kvMap.put(key, encryptValue);
            PrefsStore.write(context, fileName, kvMap);
        } catch (Throwable e) {
        }
    }

    public static void writeFile(String fileName, String key, String value) {
        synchronized (EncryptedStore.class) {
            if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(key)) {
                return;
            }
            try {
                // The existing content is read first and the new key added to it, so the file's
                // other keys survive the write.
                String json = FileStore.read(fileName);
                JSONObject jsonObject = new JSONObject();
                if (StringUtils.isNotEmpty(json)) {
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (Exception e) {
                        // Content that is not valid JSON is replaced by an empty object, which
                        // drops every earlier entry in that file.
                        jsonObject = new JSONObject();
                    }
                }
                String encryptValue = CryptoUtil.encrypt(CryptoUtil.key(), value);
                // put replaces any earlier value stored under the same key.
                jsonObject.put(key, encryptValue);
                FileStore.write(fileName, jsonObject.toString());
            } catch (Throwable e) {
            }
        }
    }
}
