/*
 * Shows a live hardware camera preview in a CameraView, drawn on either a SurfaceView holder or a
 * TextureView's SurfaceTexture. All camera work runs on one HandlerThread. When the surface is
 * created, a task is posted that opens, configures and starts the camera. When the surface is
 * destroyed, release queues a task that closes the camera and then quits the thread. The thread
 * exists only if the CAMERA permission was granted at construction. The preview and release flags
 * and the cached camera index sit in the companion, so every instance shares them.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.app.ActivityCompat
import android.view.SurfaceHolder
import android.view.TextureView

/**
 * Wrapper class for native Camera hardware to display inside local preview, using either
 * a TextureView or a SurfaceView.
 */
class CameraSourcePlayer(
        context: Context,
        private val useSurfaceView: Boolean) : TransformableView {

    private companion object {
        private val logger = LoggerConfig.getLogger(CameraSourcePlayer::class.java)

        /**
         * Holds the index that last opened during the scan in openCamera. Because it is static,
         * later instances open that index directly without scanning.
         */
        private var cachedCameraId: Int? = null
        private var hdmiInProperty = "ro.qbic.hdmiin"
        private var hdmiResolutionProperty = "persist.sys.hdmiin.resolution"

        private var previewing = false
        private var releasing = false

        @JvmStatic
        fun isPreviewing() = previewing

        @JvmStatic
        fun isReleasing() = releasing
    }

    private var camera: Camera? = null
    /**
     * Guards setupCamera so the device is opened and configured only once. closeCameraDevice
     * resets it, so the next surface callback reopens the camera.
     */
    private var configured = false
    private var handlerThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var previewSize: Camera.Size? = null
    private var requestedCameraId: Int? = null

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // Surface texture is ready, we can now setup our camera so the preview can be displayed
            startPreviewTask()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            release()
            return true
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            release()
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            startPreviewTask()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }
    }

    // Primary content of this wrapper class
    val previewView = CameraView(context, useSurfaceView, surfaceTextureListener, surfaceCallback)

    init {
        // Without the permission no thread or handler exists, so the surface callbacks post
        // nothing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startHandlerThread()
        } else {
            previewView.showNoSignal(true)
            logger.error("Missing Camera permission!")
        }
    }

    /**
     * Send a request to view the camera source player to the front of the hierarchy
     */
    override fun bringToFront() = previewView.bringToFront()

    private fun startPreviewTask() {
        // The task runs on the background thread, so setupCamera, the preview start and a later
        // release task run one at a time in the order they were posted.
        backgroundHandler?.post(object : Runnable {
            override fun run() {
                try {
                    previewing = true
                    setupCamera()
                    camera?.let {
                        if (useSurfaceView) {
                            it.setPreviewDisplay(previewView.surfaceView!!.holder)
                        } else {
                            it.setPreviewTexture(previewView.textureView!!.surfaceTexture)
                        }
                        it.startPreview()
                    }
                } catch (e: Exception) {
                    // Any exception thrown while opening, configuring or starting the camera ends
                    // here: the view shows no signal and the preview flag is reset.
                    previewView.showNoSignal(false)
                    previewing = false
                    logger.error("Failed to start camera preview!")
                }
            }
        })
    }

    override fun getTransformationMatrix(): Matrix? = null

    /** Opens the requested, the cached or the first available camera */
    private fun openCamera(): Camera? {

        // Cameras are tried in this order: an explicit requestedCameraId, then the cached index,
        // then a scan. A failure to open in the first two is not caught here; it reaches the catch
        // in startPreviewTask.
        if (null != requestedCameraId) {
            return Camera.open(requestedCameraId!!)
        }

        cachedCameraId?.let {
            return Camera.open(it)
        }

        // Iterates through the camera indices until one can be opened
        val cameraCount: Int = Camera.getNumberOfCameras()
        // Indices are tried in ascending order, and the first one that opens becomes the cached
        // index for all later instances.
        for (camIdx in 0..cameraCount) {
            try {
                val opened = Camera.open(camIdx)
                cachedCameraId = camIdx
                return opened
            } catch (e: RuntimeException) {
                if (camIdx == cameraCount) { return null }
                continue
            }
        }
        return null
    }

    private fun setupCamera() {
        if (!configured) {
            // A null camera leaves configured false, so the next surface callback tries to open
            // the camera again.
            camera = openCamera()
            if (null != camera) {
                val cameraParams = camera!!.parameters

                // non-standard hdmi-in display resolution setting
                val hdmiIn = SystemPropertiesHelper.get(hdmiInProperty, "")
                // Only the exact value "true" selects the fixed HDMI-in sizes. An unrecognised
                // resolution value falls back to 1920x1080, and previewSize is then read back from
                // the parameters.
                if (hdmiIn == "true") {
                    val hdmiResolution = SystemPropertiesHelper.get(hdmiResolutionProperty, "")
                    when(hdmiResolution) {
                        "1" -> cameraParams.setPreviewSize(1920, 1080)
                        "2" -> cameraParams.setPreviewSize(1280, 720)
                        "3" -> cameraParams.setPreviewSize(720, 480)
                        else -> cameraParams.setPreviewSize(1920, 1080)
                    }

                    previewSize = cameraParams.previewSize
                } else {
                    val availableSizes = cameraParams.supportedPreviewSizes
                    // The loop keeps a size only if it is at least as wide as, and strictly taller
                    // than, the best so far. For example, with [640x480, 1280x720, 1920x1080,
                    // 1280x960] the pick goes 640x480, 1280x720, 1920x1080 and stays there. An
                    // empty list throws here, which lands in the startPreviewTask catch.
                    previewSize = availableSizes[0]
                    for (size in availableSizes) {
                        if (size.width >= previewSize!!.width && size.height > previewSize!!.height) {
                            previewSize = size
                        }
                    }

                    cameraParams.setPreviewSize(previewSize!!.width, previewSize!!.height)
                }

                // Parameters take effect only once they are written back to the camera, and
                // configured is set only after that write succeeds.
                camera!!.parameters = cameraParams
                configured = true
            } else {
                previewView.showNoSignal(true)
                logger.error("Unable to open Camera!")
            }
        }
    }

    /**
     * Removes the preview views, then releases the camera and stops the background thread
     */
    fun release() {
        // Views are removed at once on the caller's thread, while the camera close is queued
        // behind any preview task already posted.
        previewView.removeAllViews()
        backgroundHandler?.post(object : Runnable {
            override fun run() {
                closeCameraDevice()
                quitHandlerThread()
            }
        })
    }

    /**
     * Stops the preview and releases the Camera device
     */
    private fun closeCameraDevice() {
        // Does nothing when no camera is open. configured and both flags are reset only after the
        // device has been released.
        camera?.let { cam ->
            releasing = true
            cam.stopPreview()
            cam.release()
            configured = false
            previewing = false
            releasing = false
        }

        camera = null
    }

    /**
     * Starts the background thread that handles the camera work
     */
    private fun startHandlerThread() {
        handlerThread = HandlerThread(SystemUtils.getTag(CameraSourcePlayer::class.java, "BackgroundThread"))
        handlerThread!!.start()
        backgroundHandler = Handler(handlerThread!!.looper)
    }

    /**
     * Drops pending callbacks and stops the background thread
     */
    private fun quitHandlerThread() {
        // Pending tasks are dropped first, so quitSafely ends the thread after the current task
        // instead of running a queued preview start.
        backgroundHandler?.removeCallbacksAndMessages(null)
        handlerThread?.quitSafely()
    }
}
