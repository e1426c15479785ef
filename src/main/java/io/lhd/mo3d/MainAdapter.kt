/*
 * Binds each calendar entry to a row showing its two time texts, a days-left count and a round
 * icon. The countdown is recomputed on every bind with the same arithmetic and the same +1
 * rounding as the activity's header, so the count follows the current time whenever a row is
 * rebound.
 */
package io.lhd.mo3d

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The feed is fixed for the adapter's lifetime. A new calendar arrives as a new adapter instance.
 */
class MainAdapter(val homeFeed: HomeFeed) : RecyclerView.Adapter<CustomViewHolder>() {

    val videoTitles = listOf("First title")

    override fun getItemCount(): Int {
        return homeFeed.Calendar.size
    }

    /**
     * Inflated with attachToRoot false, so the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent?.context)
        val cellForRow = layoutInflater.inflate(R.layout.row_views, parent, false)
        return CustomViewHolder(cellForRow)
    }
    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: CustomViewHolder?, position: Int) {
        // position ranges from 0 to one less than the list size, as given by getItemCount.
        val Calendar =  homeFeed.Calendar[position]



        holder?.view?.findViewById<TextView>(R.id.textAr)?.text = Calendar.timeAR + " " + Calendar.day
        holder?.view?.findViewById<TextView>(R.id.textEn)?.text = Calendar.timeEN


        val myDate = Calendar.timeEN
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // An unparseable timeEN becomes null and takes the blank branch below.
        val date = runCatching { sdf.parse(myDate) }.getOrNull()
        val currentDate = Date()

        // Past or malformed dates get no count.
        if (date != null && !currentDate.after(date)) {



            // find Diffrance
            var different = date.time - currentDate.time
            val days = different / (24 * 60 * 60 * 1000)
            different -= days * (24 * 60 * 60 * 1000)
            val hours = different / (60 * 60 * 1000)
            different -= hours * (60 * 60 * 1000)
            val minutes = different / (60 * 1000)
            different -= minutes * (60 * 1000)

            // For example, 0 days and 5 hours left gives 0 days, shown as 1.
            val resDate = days + 1

            holder?.view?.findViewById<TextView>(R.id.textNu)?.text = resDate.toString()
        } else {
            // Clearing is needed because a recycled row may still hold the count of the entry it
            // showed before.
            holder?.view?.findViewById<TextView>(R.id.textNu)?.text = ""
        }

        val view = holder?.view?.findViewById<ImageView>(R.id.imageView)


        // Exact string match. Any other value, including an empty one, gets the iconratb drawable.
        if (Calendar.image == "iconmoatn.png") {
            Glide.with(view).load(R.drawable.iconmoatn).apply(RequestOptions.circleCropTransform()).into(view)
        } else {
            Glide.with(view).load(R.drawable.iconratb).apply(RequestOptions.circleCropTransform()).into(view)
        }
    }

}
