/*
 * Keeps one round overlay showing the current ledger name, driven by a switch, a ledger list and a
 * current ledger stored in one preferences file. updateBubble decides what happens: it shows the
 * bubble only when the switch is on, overlay permission is granted and appForeground is false, and
 * removes it otherwise. A long press rotates to the next saved ledger and reports it through
 * MainActivity, parking it under a pending key when that report fails.
 */
package com.zalnelor.view_ledger

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import org.json.JSONArray

/**
 * 悬浮记账球
 *
 * 开关、账本列表与当前账本保存在 SharedPreferences 中，重启后仍在。
 * 开关已打开、有悬浮窗权限且视账本不在前台时显示；点按截屏记账，长按切换到下一个账本。
 */
object BookkeepingBubble {
    private const val PREFS_NAME = "bookkeeping_bubble"
    private const val KEY_ENABLED = "bubble_enabled"
    private const val KEY_LEDGERS = "bubble_ledgers"
    private const val KEY_CURRENT = "bubble_current_ledger"
    private const val KEY_PENDING = "bubble_pending_ledger"

    /** 应用自身界面在前台时被隐藏为 true；悬浮球再次显示时清除。 */
    @Volatile
    var suppressed = false

    /** MainActivity 在前台时为 true，此时不显示悬浮球。 */
    @Volatile
    var appForeground = false

    /**
     * Non-null only after an overlay was added, so showBubble updates the text instead of adding a
     * second window, and removeBubble does nothing while it is null.
     */
    private var bubbleView: TextView? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isBubbleEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setBubbleEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        // Storing the switch alone does not change the screen; this call applies it at once.
        updateBubble(context)
    }

    fun saveLedgers(context: Context, ledgers: List<String>, current: String) {
        prefs(context).edit()
            .putString(KEY_LEDGERS, JSONArray(ledgers).toString())
            .putString(KEY_CURRENT, current)
            .apply()
        // Only the visible text is refreshed; showing or hiding is left to updateBubble.
        bubbleView?.text = current
    }

    // 取出长按切换后 Dart 未收到的账本，只返回一次
    fun takePendingLedger(context: Context): String? {
        val store = prefs(context)
        // Reading and then removing the key returns each pending ledger once; later calls give
        // null until another failed switch stores one.
        val pending = store.getString(KEY_PENDING, null) ?: return null
        store.edit().remove(KEY_PENDING).apply()
        return pending
    }

    // 按开关、悬浮窗权限与前台状态显示或移除悬浮球
    fun updateBubble(context: Context) {
        // The application context ties the overlay and preferences to the application rather than
        // to a caller that may be an activity about to finish.
        val app = context.applicationContext
        if (isBubbleEnabled(app) && Settings.canDrawOverlays(app) && !appForeground) {
            showBubble(app)
        } else {
            removeBubble()
        }
    }

    // 应用自身界面已在前台：移除悬浮球并标记 suppressed
    fun hideBubble() {
        removeBubble()
        suppressed = true
    }

    private fun currentLedger(context: Context): String = prefs(context).getString(KEY_CURRENT, null) ?: ""

    private fun savedLedgers(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_LEDGERS, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun showBubble(context: Context) {
        suppressed = false
        val shown = bubbleView
        if (shown != null) {
            shown.text = currentLedger(context)
            return
        }
        val density = context.resources.displayMetrics.density
        val view = TextView(context).apply {
            text = currentLedger(context)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 12f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF2E7D32.toInt())
            }
            setOnClickListener { ScreenCaptureActivity.start(context) }
            setOnLongClickListener {
                switchLedger(context)
                true
            }
        }
        val size = (56 * density).toInt()
        // If adding fails, bubbleView stays null, so the next updateBubble tries again.
        if (PaymentFloatingCard.addOverlay(context, view, size, size, Gravity.END or Gravity.CENTER_VERTICAL)) {
            bubbleView = view
        }
    }

    private fun removeBubble() {
        val view = bubbleView ?: return
        // The field is cleared before removal, and removeOverlay only logs its failures, so the
        // bubble counts as gone either way.
        bubbleView = null
        PaymentFloatingCard.removeOverlay(view)
    }

    // 长按：切换到下一个账本并通知 Dart；Dart 不可达时留作待取
    private fun switchLedger(context: Context) {
        val ledgers = savedLedgers(context)
        if (ledgers.isEmpty()) return
        // A current ledger missing from the list gives index -1, so the rotation starts at the
        // first ledger. Example: with ledgers A, B and current B, (1 + 1) % 2 = 0 gives A.
        val next = ledgers[(ledgers.indexOf(currentLedger(context)) + 1) % ledgers.size]
        prefs(context).edit().putString(KEY_CURRENT, next).apply()
        bubbleView?.text = next
        if (!MainActivity.notifyLedgerSwitched(next)) {
            prefs(context).edit().putString(KEY_PENDING, next).apply()
        }
    }
}
