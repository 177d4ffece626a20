package com.prilario.market

import android.content.DialogInterface

/**
 * Carries the dialog's captured values so MainActivity can handle the click without a lambda
 * capturing them.
 */
internal class MainActivityDialogClickListener(
    private val activity: MainActivity,
    private val id: Long,
    private val first: String,
    private val second: String,
    private val third: String,
    private val flag: Boolean
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        activity.onDialogClick(id, first, second, third, flag, di, i)
    }
}
