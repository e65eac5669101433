/*
 * Shows a camera preview by inflating a layout and adding either a SurfaceView or a TextureView to
 * the inner camera layout, chosen once by the constructor flag and wired to the callback the
 * caller passes. Only the chosen view field is non-null, and the other stays null for the view's
 * life. showNoSignal may be called from any thread: on the main thread it updates the overlay at
 * once, and from any other thread it posts the update to the UI queue. The overlay shows a message
 * and blackens the preview, and nothing in this class hides it again.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.digitalpixel.client.R

@SuppressLint("ViewConstructor")
class CameraView(context: Context, private val useSurfaceView: Boolean, textureListener: TextureView.SurfaceTextureListener, surfaceCallback: SurfaceHolder.Callback) : RelativeLayout(context) {
    private val cameraLayout: RelativeLayout
    private val noSignalText: TextView

    var textureView: TextureView? = null
    var surfaceView: SurfaceView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.camera_source_layout, this)

        // The !! makes construction throw if the inflated layout lacks either id, so both ids must
        // exist in that layout file.
        cameraLayout = findViewById<RelativeLayout>(R.id.cameraLayout)!!
        noSignalText = findViewById<TextView>(R.id.no_hdmi_in_signal)!!

        if (useSurfaceView) {
            surfaceView = SurfaceView(context)
            surfaceView?.holder?.addCallback(surfaceCallback)
            cameraLayout.addView(surfaceView)
        } else {
            textureView = TextureView(context)
            textureView?.surfaceTextureListener = textureListener
            cameraLayout.addView(textureView)
        }
    }

    private fun blackenSurface() {
        if (useSurfaceView) {
            surfaceView?.setBackgroundColor(Color.BLACK)
        } else {
            textureView?.setBackgroundColor(Color.BLACK)
        }
    }

    private fun setNoSignalTextView(hdmiError: Boolean) {
        // Only the first call while the text is GONE has any effect, so a later call with a
        // different hdmiError leaves the first message in place.
        if (noSignalText.visibility == View.GONE) {
            if (hdmiError) {
                noSignalText.text = context.getString(R.string.view_hdmi_error)
            } else {
                noSignalText.text = context.getString(R.string.view_hdmi_in_no_signal)
            }
            noSignalText.visibility = View.VISIBLE
            blackenSurface()
        }
    }

    fun showNoSignal(hdmiError: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setNoSignalTextView(hdmiError)
        } else {
            noSignalText.post(object : Runnable {
                override fun run() {
                    setNoSignalTextView(hdmiError)
                }
            })
        }
    }
}
