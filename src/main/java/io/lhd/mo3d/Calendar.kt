/*
 * One calendar entry; timeEN must read yyyy-MM-dd for its countdown to show.
 */
package io.lhd.mo3d

class Calendar(val timeEN: String, val timeAR :String,val day: String, val image : String)
