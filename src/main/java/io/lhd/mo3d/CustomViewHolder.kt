/*
 * Wraps a row view so a RecyclerView adapter can reach it through view.
 */
package io.lhd.mo3d

import android.support.v7.widget.RecyclerView
import android.view.View

class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view)
