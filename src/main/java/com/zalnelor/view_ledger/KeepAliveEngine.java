/*
 * Keeps a single process-wide Flutter engine in static volatile fields, registers it under
 * ENGINE_ID in FlutterEngineCache and hands it to MainActivity.Companion. getOrCreateEngine reuses
 * that engine unless markDartStall was called within the last 60 seconds and force is false; in
 * that case it discards the engine and builds a new one. discardEngine drops every reference to
 * the engine but leaves it alive. The remaining fields and getters expose creation time, the force
 * and reuse flags, and the discard count.
 */
package com.zalnelor.view_ledger;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * 常驻 Flutter 引擎：创建后放入引擎缓存并交给 MainActivity；
 * Dart 侧未回执时放弃旧引擎（不销毁）并重建。
 */
public final class KeepAliveEngine {
    /** 常驻引擎在引擎缓存中的 ID */
    public static final String ENGINE_ID = "view_ledger_keep_alive_engine";
    public static final String LOG_TAG = "AutoBookkeeping";

    public static final KeepAliveEngine INSTANCE = new KeepAliveEngine();

    public static volatile io.flutter.embedding.engine.FlutterEngine engine = null;
    public static volatile long createdAtMillis = 0L;
    public static volatile boolean forceRequested = false;
    public static volatile boolean engineReused = false;

    /**
     * 累计放弃的常驻引擎数。
     */
    public static volatile int discardedCount = 0;
    /**
     * 最近一次记录 "Dart 侧未回执" 的时间（uptimeMillis），0 表示没有记录。
     * 记录后 60 秒内视为停滞。
     */
    public static volatile long dartStallAt = 0L;

    /**
     * 放弃已缓存的常驻引擎：清空引用并从引擎缓存移除。
     * 不调用 destroy()：引擎可能仍挂在界面上，销毁会导致界面闪退。
     */
    public final void discardEngine() {
        // The engine is captured before the field is cleared, so the count rises only when there
        // really was an engine. Calling this with no engine still resets the cache and state.
        io.flutter.embedding.engine.FlutterEngine e = engine;
        engine = null;
        createdAtMillis = 0L;
        MainActivity.Companion.setCachedEngine(null);
        try { FlutterEngineCache.getInstance().remove(ENGINE_ID); } catch (Exception ignored) {}
        if (e != null) discardedCount++;
        engineReused = false;
        Log.w(LOG_TAG, "常驻 Flutter 引擎已放弃（不销毁：可能已被 ROM 冻结或仍挂在界面上，销毁会导致界面闪退）；"
            + "已放弃 " + discardedCount + " 个，准备重建新引擎");
    }

    public final synchronized io.flutter.embedding.engine.FlutterEngine getOrCreateEngine(
        Context context, boolean force) {
        // 已有引擎时复用；非强制且 Dart 侧停滞时放弃并重建
        io.flutter.embedding.engine.FlutterEngine existing = engine;
        if (existing != null) {
            // Example: a stall marked at uptime 100000 makes a call at 130000 see 30000 < 60000,
            // so it is stalled and rebuilds unless force is true. A call at 170000 sees 70000, so
            // it reuses the engine. A dartStallAt of 0 never counts as stalled.
            boolean stalled = dartStallAt > 0L
                && SystemClock.uptimeMillis() - dartStallAt < 60_000L;
            if (force || !stalled) {
                engineReused = true;
                return existing;
            }
            Log.w(LOG_TAG, "Dart 侧此前未回执（可能被 ROM 冻结），放弃旧常驻引擎并重建");
            discardEngine();
            // The timestamp is reset so the new engine is not discarded on the next non-forced
            // call within the same window.
            dartStallAt = 0L;
        }
        // forceRequested describes the most recent creation only. The reuse path above changes
        // engineReused but leaves forceRequested as it was.
        forceRequested = force;
        engineReused = false;
        Context applicationContext = context.getApplicationContext();
        io.flutter.embedding.engine.FlutterEngine fresh =
            new io.flutter.embedding.engine.FlutterEngine(applicationContext);
        // The capture channel is registered before the Dart entrypoint runs, so handlers are
        // already in place when Dart code starts.
        MainActivity.Companion.registerCaptureChannel(fresh, applicationContext);
        // 执行默认 Dart 入口
        fresh.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        // 放入引擎缓存
        FlutterEngineCache.getInstance().put(ENGINE_ID, fresh);
        engine = fresh;
        // This uses uptimeMillis, the same clock as dartStallAt, so creation and stall times can
        // be compared directly.
        createdAtMillis = SystemClock.uptimeMillis();
        MainActivity.Companion.setCachedEngine(fresh);
        Log.i(LOG_TAG, "常驻 Flutter 引擎已创建");
        return fresh;
    }

    /** 累计放弃的引擎数（诊断用）。 */
    public final int getDiscardedCount() { return discardedCount; }
    /** 最近一次记录 Dart 停滞的时间点（诊断用）。0 表示没有记录。 */
    public final long getDartStallAt() { return dartStallAt; }

    /** 当前常驻引擎，没有时为 null。 */
    public final io.flutter.embedding.engine.FlutterEngine getEngine() { return engine; }

    public final long getCreatedAt() { return createdAtMillis; }
    public final boolean isForceRequested() { return forceRequested; }
    public final boolean isEngineReused() { return engineReused; }

    public final boolean hasEngine() { return engine != null; }

    /**
     * 记录 Dart 侧未回执；之后 60 秒内非强制获取引擎时将放弃旧引擎并重建。
     */
    public final void markDartStall() {
        // uptimeMillis stops while the device is in deep sleep, so the 60-second window counts
        // only awake time.
        dartStallAt = SystemClock.uptimeMillis();
        Log.w(LOG_TAG, "已记录：Dart 侧未回执，下次进入主界面时将重建常驻引擎");
    }
}
