package io.brinenex.lark.activities.main

import android.location.Location
import io.brinenex.lark.activities.main.geofence.GeofenceFilter
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UsageCounterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file get() = File(app.filesDir, "usageCounter.bn")
    private val counter = UsageCounter.instance
    private fun now() = Calendar.getInstance().timeInMillis

    /** UsageCounter's state is static: each case starts from a saved "count,pauseTill" read by init. */
    private fun start(count: Int, pauseTill: Long) { file.writeText("$count,$pauseTill"); counter.init(app) }
    private fun saved(): List<Long> { counter.flush(); return file.readText().split(',').map { it.toLong() } }

    @After fun leaveNoPause() = start(0, 0)

    /** One use after [idle] ms past the pause: the saved count and the new pause in whole seconds. */
    private fun use(count: Int, state: BillingState? = null, idle: Long = 0): Pair<Long, Long> {
        start(count, now() - idle)
        val before = now()
        counter.count(state)
        val (c, till) = saved()
        return c to (till - before) / 1000
    }

    @Test fun pauseGrowsWithUse() {
        assertEquals(3L to 2L, use(2))
        assertEquals(10L to 30L, use(9, BillingState(false)))
        assertEquals(20L to 120L, use(19))
        assertTrue(counter.isUsagePaused())
        start(20, now() - 1000)
        assertFalse(counter.isUsagePaused())
    }

    @Test fun idleHoursPayBackAndPremiumLowersTheCount() {
        assertEquals(9L to 24L, use(10, idle = 9_000_000)) // 2.5 idle hours pay back 2
        assertEquals(1L to 1L, use(1, idle = 50 * 3_600_000L)) // never below 0
        assertEquals(4L, use(5, BillingState(true)).first)
        assertEquals(0L to 1L, use(0, BillingState(true))) // count 0 still pauses 1 s
    }

    @Test fun savedReadBackAndCorruptFileDropped() {
        use(2)
        counter.count(null) // 4 in memory, not saved
        counter.init(app)
        assertEquals(3L, saved()[0])
        file.delete()
        counter.init(app) // a missing file is written anew
        assertEquals("3", file.readText().substringBefore(','))
        start(-3, 0)
        assertEquals(0L, saved()[0])
        start(4, now())
        for (bad in listOf("x,1", "7", "")) {
            file.writeText(bad)
            counter.init(app)
            assertFalse(bad, file.exists())
        }
        assertEquals(7L, saved()[0]) // "7" restored the count before the time field failed
    }

    private fun at(lat: Double, lon: Double) = Location("test").apply { latitude = lat; longitude = lon }

    @Test fun geofenceAlertsOnceOutsideTheRegion() {
        // the flag is static, once per process: clear it so this case sees the first alert, then put it back
        val alerted = GeofenceFilter::class.java.getDeclaredField("alerted").apply { isAccessible = true }
        val before = alerted.getBoolean(null)
        alerted.setBoolean(null, false)
        val filter = GeofenceFilter.instance
        assertFalse(filter.shouldAlert(null))
        assertFalse(filter.shouldAlert(at(52.5, 13.4)))
        assertFalse(filter.shouldAlert(at(69.9, -14.9)))
        assertTrue(filter.shouldAlert(at(45.0, 13.4))) // an edge counts as outside
        assertFalse(filter.shouldAlert(at(-33.9, 151.2)))
        alerted.setBoolean(null, before)
    }
}
