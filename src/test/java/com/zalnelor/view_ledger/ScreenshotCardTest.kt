/*
 * Tests the screenshot result card that notifyScreenshotReady shows, and the tips that go with it.
 * With overlay permission and the app in the background, the card floats. Its confirm button sends
 * confirmDirect to Dart and its ignore button sends cardDecision; a reply without success becomes
 * a notification. Without overlay permission the totals go to a silent notification, and the quota
 * tip floats briefly or falls back to a notification.
 */
package com.zalnelor.view_ledger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** Jobs 10 and 11: the screenshot result card, floating tips and their notifications. */
class ScreenshotCardTest : AppTest() {
    private val engine get() = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false)

    /**
     * Entry t3 has no amount, and the tests expect only t1 and t2 to be confirmed or ignored. 公司
     * is the one ledger listed in business_ledgers.
     */
    private val ready = mapOf(
        "entries" to listOf(
            mapOf("trigger_id" to "t1", "type" to "支出", "amount" to "12.50", "category" to "餐饮", "note" to "午饭"),
            mapOf("trigger_id" to "t2", "type" to "收入", "amount" to 30, "note" to "退款"),
            mapOf("trigger_id" to "t3", "type" to "支出", "note" to "no amount")
        ),
        "ledger" to "私人",
        "ledgers" to listOf("私人", "公司"),
        "ledger_categories" to mapOf(
            "私人" to mapOf("expense" to listOf("交通", "餐饮"), "income" to listOf("工资")),
            "公司" to mapOf("expense" to listOf("差旅"), "income" to listOf("货款"))
        ),
        "business_ledgers" to listOf("公司"),
        "fund_subjects" to listOf(mapOf("code" to "1001", "name" to "现金"), mapOf("code" to "1002", "name" to "银行")),
        "default_fund_subject" to "1002"
    )

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Depth-first search of the view tree that collects every view of the given type, the root
     * included.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Finds the one button with this label on the single overlay, and fails unless there is
     * exactly one.
     */
    private fun button(text: String) = find(overlays().single(), Button::class.java).single { it.text == text }

    @Test
    fun confirmReachesDartAndUnconfirmedIsNotified() {
        ShadowSettings.setCanDrawOverlays(true)
        val calls = dartAnswers(engine) { mapOf("success" to false) }
        // With the app in front, no card is shown and the call answers false.
        BookkeepingBubble.appForeground = true
        assertEquals(false, dartCall(engine, "notifyScreenshotReady", ready))
        BookkeepingBubble.appForeground = false
        assertEquals(true, dartCall(engine, "notifyScreenshotReady", ready))

        button("确认记账").performClick()
        idle()
        val confirm = calls.single()
        assertEquals("confirmDirect", confirm.method)
        assertEquals(listOf("t1", "t2"), confirm.argument<List<String>>("trigger_ids"))
        assertEquals("私人", confirm.argument<String>("ledger"))
        // t1 keeps its own category, 餐饮. t2 has none, so it takes 工资, the only income category of
        // 私人.
        assertEquals(listOf("餐饮", "工资"), confirm.argument<List<Map<*, *>>>("rows")!!.map { it["category"] })
        // 私人 is not a business ledger, so no fund subject code is sent.
        assertFalse((confirm.arguments as Map<*, *>).containsKey("fund_subject_code"))
        assertTrue(overlays().isEmpty())
        assertEquals("记账未完成", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun businessLedgerSendsFundSubjectAndIgnoreSendsDecision() {
        ShadowSettings.setCanDrawOverlays(true)
        val calls = dartAnswers(engine) { mapOf("success" to true) }
        dartCall(engine, "notifyScreenshotReady", ready)
        val spinners = find(overlays().single(), Spinner::class.java)
        // Choosing index 1 on the first spinner switches to 公司, which makes the last spinner, the
        // fund subject choice, visible.
        spinners.first().setSelection(1)
        idle()
        assertEquals(View.VISIBLE, spinners.last().visibility)
        button("确认记账").performClick()
        idle()
        val confirm: MethodCall = calls.single()
        assertEquals("公司", confirm.argument<String>("ledger"))
        // The fund subject defaults to default_fund_subject, 1002.
        assertEquals("1002", confirm.argument<String>("fund_subject_code"))
        // t1 keeps 餐饮, while t2 has no category and takes 货款 from 公司.
        assertEquals(listOf("餐饮", "货款"), confirm.argument<List<Map<*, *>>>("rows")!!.map { it["category"] })

        dartCall(engine, "notifyScreenshotReady", ready)
        button("忽略").performClick()
        idle()
        assertEquals("cardDecision", calls.last().method)
        // Ignore sends the new card's ledger, 私人, because the card was rebuilt from ready.
        assertEquals(mapOf("kind" to "screenshot", "action" to "ignore", "trigger_ids" to listOf("t1", "t2"), "ledger" to "私人"), calls.last().arguments)
        assertTrue(overlays().isEmpty())
        // A successful confirm posts no notification, unlike the failed one in the first test.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun withoutOverlayTheTotalsGoToASilentNotification() {
        assertEquals(true, dartCall(engine, "notifyScreenshotReady", ready))
        val notice = notifications().single()
        assertEquals("auto_bookkeeping_silent", notice.channelId)
        assertEquals(
            "已从截图中识别到 2 笔收支（支出 ¥12.50、收入 ¥30.00），点击进入视账本确认记账",
            notice.extras.getString(Notification.EXTRA_TEXT)
        )
    }

    @Test
    fun quotaTipFloatsWhenAllowedElseNotifies() {
        val quota = mapOf("title" to "AI 余额已用完", "body" to "请充值")
        assertEquals(false, dartCall(engine, "notifyScreenshotQuotaExhausted", quota))
        assertEquals("AI 余额已用完", notifications().single().extras.getString(Notification.EXTRA_TITLE))

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, dartCall(engine, "notifyScreenshotQuotaExhausted", quota))
        assertEquals(1, overlays().size)
        // Five seconds of main-looper time is enough for the floating tip to remove itself.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(overlays().isEmpty())

        assertEquals(true, dartCall(engine, "notifyScreenshotMessage", mapOf("title" to "识别失败", "body" to "请重试")))
        // Even with overlays allowed, notifyScreenshotMessage posts a notification, so there are
        // now two.
        assertEquals(2, notifications().size)
    }
}
