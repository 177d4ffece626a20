package com.prilario.market

import android.view.View

/**
 * Passes a view click and its captured values through to MainActivity's shared click handler.
 */
internal class MainActivityViewClickListener(
    private val activity: MainActivity,
    private val id: Long,
    private val first: String,
    private val second: String,
    private val third: String,
    private val flag: Boolean
) : View.OnClickListener {

    override fun onClick(p1: View) {
        activity.onViewClick(id, first, second, third, flag, p1)
    }
}
