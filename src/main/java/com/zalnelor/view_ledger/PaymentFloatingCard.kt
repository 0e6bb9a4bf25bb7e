/*
 * Builds overlay windows from recognised payment rows: a bottom card with spinners for ledger,
 * per-row category and fund subject, and a short-lived text tip. Choosing a ledger refills every
 * row's category spinner and shows the fund spinner only for business ledgers. The card's buttons
 * send MainActivity either an ignore decision or a confirmation carrying the edited rows, then
 * close the card. addOverlay and removeOverlay are shared with the bubble.
 */
package com.zalnelor.view_ledger

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

/**
 * 截图识别结果浮窗与悬浮提示
 *
 * 卡片列出识别到的每笔收支，可选账本、分类与资金科目；「确认记账」交给 Dart 落库，「忽略」回传决策。
 */
object PaymentFloatingCard {
    private const val TIP_DURATION_MS = 4000L

    /**
     * Holds the card currently on screen; showScreenshotCard replaces it and dismissCard clears
     * it.
     */
    private var cardView: View? = null

    /** Dart 下发的一笔识别结果（trigger_id、type、amount、category、note）。 */
    class ScreenshotRow(val entry: Map<*, *>) {
        /**
         * Missing keys and null values read as an empty string; other values go through toString.
         */
        fun readAmount(): String = entry["amount"]?.toString() ?: ""
        fun readType(): String = entry["type"]?.toString() ?: ""
        fun readTriggerId(): String = entry["trigger_id"]?.toString() ?: ""
        fun readCategory(): String = entry["category"]?.toString() ?: ""
        fun readNote(): String = entry["note"]?.toString() ?: ""
    }

    // 只保留带金额的条目
    fun parseScreenshotRows(entries: List<*>): List<ScreenshotRow> =
        entries.filterIsInstance<Map<*, *>>()
            .map { ScreenshotRow(it) }
            .filter { it.readAmount().isNotBlank() }

    /**
     * Returns false without showing anything when overlay permission is missing or no row has an
     * amount. Any earlier card is removed only after those checks, so a later addOverlay failure
     * leaves no card on screen.
     */
    fun showScreenshotCard(
        context: Context,
        entries: List<*>,
        ledger: String,
        ledgers: List<String>,
        allCategories: Map<String, Pair<List<String>, List<String>>>,
        businessLedgers: List<String>,
        fundSubjects: List<Pair<String, String>>,
        defaultFundSubject: String
    ): Boolean {
        val app = context.applicationContext
        if (!Settings.canDrawOverlays(app)) return false
        val rows = parseScreenshotRows(entries)
        if (rows.isEmpty()) return false
        dismissCard()

        val card = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            val pad = (12 * app.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        card.addView(label(app, "订单截图识别结果", 16f))

        // If the given ledger is not in the list, indexOf gives -1 and setItems leaves the spinner
        // on its default item.
        val ledgerSpinner = spinner(app, ledgers, ledgers.indexOf(ledger))
        card.addView(ledgerSpinner)

        // Category spinners start empty and line up with rows by index; applyLedger fills them.
        val categorySpinners = rows.map { row ->
            card.addView(label(app, "${row.readType()} ¥${row.readAmount()} ${row.readNote()}".trim(), 14f))
            spinner(app, emptyList(), 0).also { card.addView(it) }
        }

        // A default code not found in fundSubjects gives -1, so no selection is set.
        val fundSpinner = spinner(
            app, fundSubjects.map { it.second },
            fundSubjects.indexOfFirst { it.first == defaultFundSubject }
        )
        card.addView(fundSpinner)

        // 账本变化时刷新各行分类与资金科目的显示
        fun applyLedger(chosen: String) {
            // A ledger absent from allCategories gives null, and orEmpty then leaves only the
            // row's own category.
            val categories = allCategories[chosen]
            rows.forEachIndexed { i, row ->
                val own = row.readCategory()
                // Rows whose type is "支出" take the first list of the pair; all others take the
                // second.
                val options = (if (row.readType() == "支出") categories?.first else categories?.second)
                    .orEmpty().toMutableList()
                // A recognised category outside the list is put first so it stays selectable and
                // selected; an empty one usually selects nothing.
                if (own.isNotEmpty() && own !in options) options.add(0, own)
                setItems(categorySpinners[i], options, options.indexOf(own))
            }
            fundSpinner.visibility =
                if (chosen in businessLedgers) View.VISIBLE else View.GONE
        }
        // Starts from the given ledger when it is listed, else the first listed one, else the
        // given ledger itself when the list is empty.
        applyLedger(ledger.takeIf { it in ledgers } ?: ledgers.firstOrNull() ?: ledger)
        ledgerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyLedger(ledgers[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Empty trigger ids are dropped, so the list sent can be shorter than rows.
        val triggerIds = rows.map { it.readTriggerId() }.filter { it.isNotEmpty() }
        fun chosenLedger(): String = ledgerSpinner.selectedItem?.toString() ?: ledger

        val buttons = LinearLayout(app).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(app).apply {
            text = "忽略"
            setOnClickListener {
                MainActivity.sendCardDecision(app, "screenshot", "ignore", triggerIds, chosenLedger())
                dismissCard()
            }
        })
        buttons.addView(Button(app).apply {
            text = "确认记账"
            setOnClickListener {
                // Each row's map is copied with its key order kept, and only its category is
                // replaced, by the spinner's choice or by the recognised one when the spinner has
                // none.
                val confirmedRows = rows.mapIndexed { i, row ->
                    LinkedHashMap<Any?, Any?>(row.entry).apply {
                        this["category"] = categorySpinners[i].selectedItem?.toString() ?: row.readCategory()
                    }
                }
                // A fund code is sent only while the spinner is visible, meaning a business
                // ledger; a position outside fundSubjects gives an empty code.
                val fundCode = if (fundSpinner.visibility == View.VISIBLE) {
                    fundSubjects.getOrNull(fundSpinner.selectedItemPosition)?.first ?: ""
                } else ""
                MainActivity.sendConfirmDirect(
                    app, "screenshot", triggerIds, confirmedRows, chosenLedger(),
                    fundSubjectCode = fundCode
                )
                dismissCard()
            }
        })
        card.addView(buttons)

        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // The card spans the screen width at the bottom; on failure cardView is not set.
        if (!addOverlay(app, card, ViewGroup.LayoutParams.MATCH_PARENT, wrap, Gravity.BOTTOM)) return false
        cardView = card
        return true
    }

    // 小浮窗提示，几秒后自动移除
    fun showFloatingTip(context: Context, title: String, body: String): Boolean {
        val app = context.applicationContext
        if (!Settings.canDrawOverlays(app)) return false
        // An empty body shows only the title; otherwise the title and body go on two lines.
        val tip = label(app, if (body.isEmpty()) title else "$title\n$body", 14f).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0xE0333333.toInt())
            val pad = (10 * app.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        if (!addOverlay(app, tip, wrap, wrap, Gravity.TOP or Gravity.CENTER_HORIZONTAL)) {
            return false
        }
        // Tips are not tracked, so each one is removed by its own delayed post after 4000 ms, and
        // several can be on screen at once.
        Handler(Looper.getMainLooper()).postDelayed({ removeOverlay(tip) }, TIP_DURATION_MS)
        return true
    }

    fun dismissCard() {
        val card = cardView ?: return
        cardView = null
        removeOverlay(card)
    }

    private fun label(context: Context, text: String, size: Float) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(Color.BLACK)
    }

    private fun spinner(context: Context, items: List<String>, selected: Int) =
        Spinner(context, Spinner.MODE_DROPDOWN).apply { setItems(this, items, selected) }

    private fun setItems(spinner: Spinner, items: List<String>, selected: Int) {
        spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        if (selected >= 0) spinner.setSelection(selected)
    }

    // 悬浮窗的添加与移除，悬浮记账球也用这两个
    internal fun addOverlay(context: Context, view: View, width: Int, height: Int, gravity: Int): Boolean {
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath.
        val params = WindowManager.LayoutParams(
            width, height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { this.gravity = gravity }
        // Exceptions from addView are logged and reported as false, so callers keep no reference
        // to a view that never appeared.
        return try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
            true
        } catch (e: Exception) {
            Log.w("AutoBookkeeping", "显示悬浮窗失败", e)
            false
        }
    }

    internal fun removeOverlay(view: View) {
        // Reaches the window manager through the view's own context; a failure, such as a view
        // that is not attached, is only logged.
        try {
            (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
        } catch (e: Exception) {
            Log.w("AutoBookkeeping", "移除悬浮窗失败", e)
        }
    }
}
