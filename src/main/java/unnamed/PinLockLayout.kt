/*
 * A ConstraintLayout that inflates R.layout.pinlock_layout into itself and takes over the back
 * key, passing every other key to the default dispatch.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import com.digitalpixel.client.R
import com.mivonia.velnonor.client.lock.ApplicationLockService

class PinLockLayout(
    context: Context,
    private val lockCallback: ApplicationLockService.OverlayController) : ConstraintLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.pinlock_layout, this)
    }

    /**
     * Back down hides the overlay through the lock callback, then sends the user to the home screen.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // These flags start the home activity in a new task and clear the existing
                    // one. The overlay is hidden before home starts.
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    lockCallback.hideOverlay()
                    context.startActivity(startMain)
                    // Returning false reports the down event as unhandled. Back up and other
                    // actions fall through to super.
                    return false
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
