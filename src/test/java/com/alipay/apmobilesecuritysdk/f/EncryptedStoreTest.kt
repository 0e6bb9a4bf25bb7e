/*
 * Robolectric tests for EncryptedStore, which keeps string values either in SharedPreferences or
 * in a JSON file on external storage. Each round trip checks two things: the value reads back as
 * written, and the raw stored form differs from it. The failure test checks that missing, damaged
 * or unusable input reads as null instead of throwing.
 */
package com.alipay.apmobilesecuritysdk.f

import android.content.Context
import android.os.Environment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 13: the encrypted string store. */
@RunWith(RobolectricTestRunner::class)
class EncryptedStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun roundTripThroughPreferencesEncryptedAtRest() {
        EncryptedStore.writePrefs(context, "secure_prefs", "token", "tk-123")
        assertEquals("tk-123", EncryptedStore.readPrefs(context, "secure_prefs", "token"))
        // Reads the raw preference directly, going around EncryptedStore, to see what is kept at
        // rest.
        val stored = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString("token", null)
        assertNotEquals("tk-123", stored)
    }

    @Test
    fun roundTripThroughFileKeepsOtherNames() {
        EncryptedStore.writeFile("secure_store.json", "device", "dev-1")
        // A second name written to the same file must not replace the first, so writes merge into
        // one JSON object.
        EncryptedStore.writeFile("secure_store.json", "user", "u-2")
        assertEquals("dev-1", EncryptedStore.readFile("secure_store.json", "device"))
        assertEquals("u-2", EncryptedStore.readFile("secure_store.json", "user"))
        val json = JSONObject(File(Environment.getExternalStorageDirectory(), "secure_store.json").readText())
        assertNotEquals("dev-1", json.getString("device"))
    }

    @Test
    fun everyFailureReadsAsNull() {
        assertNull(EncryptedStore.readPrefs(context, "secure_prefs", "missing"))
        // A null Context and an empty preference file name each read as null, and so does an
        // absent file.
        assertNull(EncryptedStore.readPrefs(null, "secure_prefs", "token"))
        assertNull(EncryptedStore.readPrefs(context, "", "token"))
        assertNull(EncryptedStore.readFile("absent.json", "device"))
        EncryptedStore.writePrefs(context, "secure_prefs", "bad", "value")
        val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        val sealed = prefs.getString("bad", null)!!
        // Replaces the last four characters of the stored value so it no longer matches what was
        // written. The read must then give null.
        prefs.edit().putString("bad", sealed.dropLast(4) + "AAAA").commit()
        assertNull(EncryptedStore.readPrefs(context, "secure_prefs", "bad"))
        prefs.edit().putString("bad", "garbage").commit()
        assertNull(EncryptedStore.readPrefs(context, "secure_prefs", "bad"))
        File(Environment.getExternalStorageDirectory(), "broken.json").writeText("{not json")
        assertNull(EncryptedStore.readFile("broken.json", "device"))
    }
}
