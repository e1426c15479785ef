/*
 * Drives MainActivity under Robolectric and prints each screen's header texts and laid-out list
 * rows to standard output, so a run shows what a user would see. run builds the activity, then for
 * each tab keeps the current adapter before clicking. show waits until the list holds a different
 * adapter before it prints.
 */
package io.lhd.mo3d

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (./start): launches MainActivity, then taps the salary tab and the home tab, printing the screen each time. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, null)
        for (tab in listOf(R.id.navigation_dashboard, R.id.navigation_home)) {
            // Kept before the click so show can tell when the tab has put in a new adapter,
            // instead of printing the previous tab's rows.
            val old = activity.findViewById<RecyclerView>(R.id.viewRecyclerView).adapter
            activity.findViewById<View>(tab).performClick()
            show(activity, old)
        }
    }

    private fun show(activity: MainActivity, old: RecyclerView.Adapter<*>?) {
        val list = activity.findViewById<RecyclerView>(R.id.viewRecyclerView)
        // Polls up to 100 times, about 10 seconds, draining the main looper between sleeps so
        // results posted back from other threads get applied; on timeout it prints whatever is on
        // screen.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            // On the first call old is null, so any non-null adapter ends the wait.
            if (list.adapter != null && list.adapter !== old) break
            Thread.sleep(100)
        }
        println("\n== ${activity.title}")
        for (id in listOf(R.id.textdays, R.id.textArView, R.id.textEnView)) println(activity.findViewById<TextView>(id).text)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Only rows laid out as children are printed, not every item the adapter holds.
            println(listOf(R.id.textAr, R.id.textEn, R.id.textNu).joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
    }
}
