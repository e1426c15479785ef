/*
 * Gson fills the Calendar list from the JSON key of that name.
 */
package io.lhd.mo3d

class HomeFeed (val Calendar: List<Calendar>)
