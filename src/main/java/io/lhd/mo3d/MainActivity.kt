/*
 * Shows a countdown to the next date in one of two remote calendars, picked with a bottom
 * navigation bar. onCreate starts push notifications, loads a banner ad, wires the navigation
 * listener and fetches the "moatn" calendar. Each tab tap sets the title and calls fetchJson,
 * which downloads and parses the feed on an OkHttp background thread. It then posts the header
 * text and the list adapter to the UI thread. lastApi is written on each fetch and read on the UI
 * thread, so only the most recently requested calendar reaches the screen. viewNumber limits the
 * interstitial ad to the first tab tap.
 */
package io.lhd.mo3d

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.GsonBuilder
import com.onesignal.OneSignal
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {
    /**
     * Starts at 1 and becomes 2 on the first tab tap. Nothing resets it, so the interstitial is
     * built at most once per activity instance.
     */
    var viewNumber = 1
    /**
     * Assigned only inside the first tab tap. showInterstitialAd is reached only from the listener
     * attached right after that assignment.
     */
    lateinit var mInterstitialAd: InterstitialAd
    // The calendar of the last tab opened; an older response that arrives later is not shown.
    var lastApi = ""

    /**
     * Shows nothing if the ad has not finished loading.
     */
    fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    /**
     * Returning true marks the tapped item as selected. An unknown item id falls through to false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                title = "موعد حساب المواطن"
                // Calling this first sets lastApi to "moatn", so a response still pending for the
                // other tab is dropped when it arrives.
                fetchJson("moatn")
                // Only the first tab tap after launch builds an ad. The launch fetch in onCreate
                // does not touch viewNumber.
                if (viewNumber == 1) {
                    viewNumber += 1
                    //show ad
                    mInterstitialAd = InterstitialAd(this)
                    mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                    // onAdLoaded calls showInterstitialAd, so the ad opens as soon as it finishes
                    // loading rather than on a later tap.
                    mInterstitialAd.adListener = object: AdListener() {
                        override fun onAdLoaded() {
                            showInterstitialAd()
                        }

                    }
                }

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {

                title = "موعد الراتب"
                fetchJson("rateb")
                // Shares viewNumber with the home branch, so only whichever tab is tapped first
                // builds an ad.
                if (viewNumber == 1) {
                    viewNumber += 1
                    //show ad
                    mInterstitialAd = InterstitialAd(this)
                    mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                    mInterstitialAd.adListener = object: AdListener() {
                        override fun onAdLoaded() {
                            showInterstitialAd()
                        }

                    }
                }

                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Notifications are shown as system notifications even while the app is in the foreground.
        // The user is unsubscribed when notifications are turned off.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        title = "موعد حساب المواطن"
        // Loads the first calendar directly, without going through the navigation listener.
        fetchJson("moatn")

        // The adapter is only set from a runnable posted to the main thread, which runs after
        // onCreate returns, so this layout manager is already in place by then.
        val recyclerView = findViewById<RecyclerView>(R.id.viewRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)


    }

    /**
     * api is the file name without its extension. The request is asynchronous, so this returns
     * before any data arrives.
     */
    fun fetchJson(api : String) {
        println("Attempting to Fetch JSON")
        lastApi = api
        // The base can be overridden by the "calendar.base" system property. For example, api
        // "rateb" gives the base followed by "rateb.json".
        val url = System.getProperty("calendar.base", "https://www.calendar-data.example/calendar/")+ api + ".json"
        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()
        // Both callbacks run off the main thread, so every view change below goes through
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
                val body = response?.body()?.string()
                val gson = GsonBuilder().create()
                // runCatching turns a Gson parse exception into null, so a malformed body is
                // handled by the check below instead of crashing.
                val homeFeed = runCatching { gson.fromJson(body, HomeFeed::class.java) }.getOrNull()
                // Only the first entry drives the header countdown. An error status, a body that is
                // not a feed, an empty list or a malformed date fails like a lost connection.
                val Calendar = homeFeed?.Calendar?.getOrNull(0)
                // onFailure is called directly with a null exception so that every bad-data case
                // shows the same toast as a network error.
                if (response?.isSuccessful != true || Calendar == null) return onFailure(call, null)
                val myDate = Calendar.timeEN
                // The parsed Date is midnight of that day in the device's time zone.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val date = runCatching { sdf.parse(myDate) }.getOrNull() ?: return onFailure(call, null)
                val currentDate = Date()
                // A first date whose midnight has already passed, including today's, leaves the
                // screen unchanged and shows no toast.
                if (!currentDate.after(date)) {


                    // Diffrance
                    var diff = date.time - currentDate.time
                    // Long division truncates, so a remaining 1.9 days gives days 1.
                    val days = diff / (24 * 60 * 60 * 1000)
                    diff -= days * (24 * 60 * 60 * 1000)
                    val hours = diff / (60 * 60 * 1000)
                    diff -= hours * (60 * 60 * 1000)
                    val minutes = diff / (60 * 1000)
                    diff -= minutes * (60 * 1000)
                    // Adds 1 so that a partial day counts as a full day: 36 hours left gives days
                    // 1, shown as 2.
                    val resDate = days + 1

                    runOnUiThread {
                        // api is the value captured for this call. If another tab was requested
                        // since, this result is discarded.
                        if (api != lastApi) return@runOnUiThread
                        // The adapter gets the whole feed, so the list shows every entry, not only
                        // the first.
                        findViewById<RecyclerView>(R.id.viewRecyclerView).adapter = MainAdapter(homeFeed)
                        // Shows the count followed by fixed Arabic text.
                        findViewById<TextView>(R.id.textdays).text = "$resDate يوم"
                        findViewById<TextView>(R.id.textArView).text = "${Calendar.timeAR} ${Calendar.day}"
                        findViewById<TextView>(R.id.textEnView).text = Calendar.timeEN
                    }
                }


            }

            // Also reached directly with a null exception. It does not check lastApi, so a failure
            // of an older request still shows a toast.
            override fun onFailure(call: Call?, e: IOException?) {
                println("Failed to execute request")
                runOnUiThread { Toast.makeText(this@MainActivity, "تعذر تحميل المواعيد", Toast.LENGTH_LONG).show() }
            }
        })
    }
}
