/*
 * Tests how KeepAliveEngine creates and keeps its engine. The first getOrCreateEngine runs Dart
 * and stores the engine in both FlutterEngineCache and MainActivity.cachedEngine; later calls
 * return that engine. After markDartStall, a call with true as its second argument still reuses
 * the stalled engine. A call with false discards it, counts the discard and builds a replacement
 * that is stored in both places.
 */
package com.zalnelor.view_ledger

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4: the keep-alive engine. */
class KeepAliveEngineTest : AppTest() {
    private val keepAlive = KeepAliveEngine.INSTANCE

    @Test
    fun engineIsCreatedCachedHandedOnAndReused() {
        val engine = keepAlive.getOrCreateEngine(app, false)
        assertSame(engine, FlutterEngineCache.getInstance().get(KeepAliveEngine.ENGINE_ID))
        assertSame(engine, MainActivity.cachedEngine)
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertEquals(false, dartCall(engine, "getLaunchHeadless"))
        assertSame(engine, keepAlive.getOrCreateEngine(app, false))
    }

    @Test
    fun stalledEngineIsRebuiltUnlessForced() {
        val first = keepAlive.getOrCreateEngine(app, false)
        // Read before the stall, so the rebuild shows up as exactly one more discard.
        val discarded = keepAlive.discardedCount
        keepAlive.markDartStall()
        assertSame(first, keepAlive.getOrCreateEngine(app, true))
        val second = keepAlive.getOrCreateEngine(app, false)
        assertNotSame(first, second)
        assertSame(second, FlutterEngineCache.getInstance().get(KeepAliveEngine.ENGINE_ID))
        assertSame(second, MainActivity.cachedEngine)
        assertEquals(discarded + 1, keepAlive.discardedCount)
        assertSame(second, keepAlive.getOrCreateEngine(app, false))
    }
}
