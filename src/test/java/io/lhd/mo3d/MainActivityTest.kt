/*
 * Tests MainActivity against a local HTTP server that serves JSON calendar feeds, and points the
 * app at that server through the calendar.base system property. Each feed entry is dated a given
 * number of days from today, so the expected header and row texts can be predicted. launch builds
 * the activity and pumps the main looper until an adapter appears. Tests then click tabs, swap
 * bodies in files or stop the server, and check the request log, title, header views and rows.
 */
package io.lhd.mo3d

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Feed names in request order; copy-on-write because server handler threads append while the
     * test thread reads.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Dates are fixed when the test instance is built, e.g. feed(5, 40, -3) gives entries 5 and 40
     * days ahead and 3 days ago; tests replace entries before launch.
     */
    private val files = mutableMapOf("moatn" to feed(5, 40, -3), "rateb" to feed(20, 50))
    /**
     * Port 0 lets the system choose a free port, which start reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before fun start() {
        server.createContext("/c/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/c/").removeSuffix(".json")
            requests += name
            val body = files.getValue(name).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Set after start so the bound port is known; launch relies on the activity reading this
        // base URL.
        System.setProperty("calendar.base", "http://127.0.0.1:${server.address.port}/c/")
    }

    @After fun stop() = server.stop(0)

    /**
     * Today plus n days as yyyy-MM-dd in the default time zone, e.g. n = -3 gives the date three
     * days ago.
     */
    private fun day(n: Int) = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + n * 86400000L))

    /**
     * Builds {"Calendar":[...]} with one object per offset; timeAR and day carry the offset, e.g.
     * ar5 and d5, so assertions can tell the entries apart.
     */
    private fun feed(vararg days: Int) = days.joinToString(",", """{"Calendar":[""", "]}") {
        """{"timeEN":"${day(it)}","timeAR":"ar$it","day":"d$it","image":"iconmoatn.png"}"""
    }

    /**
     * Up to 50 rounds of about 100 ms; on timeout it returns silently and the asserts that follow
     * report the failure.
     */
    private fun idle(until: () -> Boolean) {
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(100)
        }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.viewRecyclerView)

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle { activity.list.adapter != null }
        return activity
    }

    private fun assertHeader(activity: MainActivity, days: Int) {
        // The header reflects the first entry: the day count followed by an Arabic word, then
        // timeAR and day joined by a space, then the date.
        assertEquals(listOf("$days يوم", "ar$days d$days", day(days)), listOf(R.id.textdays, R.id.textArView, R.id.textEnView).map { activity.text(it) })
    }

    @Test fun launchShowsHomeCalendar() {
        val activity = launch()
        assertEquals("موعد حساب المواطن", activity.title)
        assertEquals(listOf("moatn"), requests)
        assertHeader(activity, 5)
        assertEquals(3, activity.list.childCount)
    }

    @Test fun salaryTabReplacesCalendarAndHomeTabFetchesItAgain() {
        val activity = launch()
        activity.findViewById<View>(R.id.navigation_dashboard).performClick()
        // The rateb feed has two entries, so two children mark the salary list as loaded.
        idle { activity.list.childCount == 2 }
        assertEquals("موعد الراتب", activity.title)
        assertEquals(2, activity.list.childCount)
        assertHeader(activity, 20)
        activity.findViewById<View>(R.id.navigation_home).performClick()
        // Going back home fetches moatn again instead of reusing the first result, so three
        // requests are made.
        idle { requests.size == 3 }
        assertEquals(listOf("moatn", "rateb", "moatn"), requests)
    }

    @Test fun rowsCountFutureDatesOnly() {
        val rows = launch().list
        val row = { i: Int, id: Int -> rows.getChildAt(i).findViewById<TextView>(id).text.toString() }
        // Counts are days remaining, 5 and 40, while the entry three days past shows an empty
        // count.
        assertEquals(listOf("ar5 d5", "5", "40", ""), listOf(row(0, R.id.textAr), row(0, R.id.textNu), row(1, R.id.textNu), row(2, R.id.textNu)))
    }

    @Test fun pastFirstEntryLeavesScreenAlone() {
        // A past first entry leaves the header empty and sets no adapter, even though the later
        // entry is in the future.
        files["moatn"] = feed(-1, 5)
        val activity = launch()
        assertEquals("", activity.text(R.id.textdays))
        assertNull(activity.list.adapter)
    }

    @Test fun unreachableServerLeavesAppUp() {
        server.stop(0)
        val activity = launch()
        assertFalse(activity.isFinishing)
        assertEquals("", activity.text(R.id.textEnView))
        assertNull(activity.list.adapter)
    }

    @Test fun badResponsesDoNotCrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        // Exceptions left unhandled on any thread are collected here rather than ending the run;
        // the finally block removes the handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // A non-JSON body, an unparsable first date, and an unparsable second date after a
            // valid first one.
            for (body in listOf("<html>Server Error</html>", feed(5).replace(day(5), "soon"), feed(5, 6).replace(day(6), "soon"))) {
                files["moatn"] = body
                launch()
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test fun interstitialOnFirstTabTapOnly() {
        val activity = launch()
        // Reading the ad before any tab tap throws; the first tap sets it and the second leaves
        // the same object in place.
        assertTrue(runCatching { activity.mInterstitialAd }.isFailure)
        activity.findViewById<View>(R.id.navigation_dashboard).performClick()
        val ad = activity.mInterstitialAd
        activity.findViewById<View>(R.id.navigation_home).performClick()
        assertSame(ad, activity.mInterstitialAd)
    }
}
