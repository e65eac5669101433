/*
 * Measures a WebView page's frame rate. start posts a probe to a main-thread handler, and the
 * probe injects a script and then reposts itself. The script reports through a JavaScript bridge
 * object, and values enter the ten-entry sample queue only through addSample. getAverageFps reads
 * and empties that queue. One shared instance is exposed through the companion, and both start and
 * stop clear the queue and remove every pending handler callback, so a second start never leaves
 * two probes running.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.Queue

class FpsMonitor private constructor() {
    var isRunning: Boolean = false
        private set

    private var probe: FpsProbe? = null
    private val samples: Queue<Int> = BoundedDeque<Int>(10)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Integer division truncates: the samples 59, 60 and 60 sum to 179 and average to 59.
     */
    fun getAverageFps(): Int {
        var fps = 0
        for (sample in samples) {
            fps += sample
        }
        // With no samples the average is 0. Samples are cleared after every read, so each average
        // covers only samples added since the previous call.
        if (samples.size > 0) fps /= samples.size
        samples.clear()

        return fps
    }

    fun start(webView: WebView) {
        samples.clear()
        // Passing null removes every callback queued on this handler, including a probe left from
        // an earlier start.
        handler.removeCallbacksAndMessages(null)
        probe = FpsProbe(webView)
        handler.post(probe!!)
        isRunning = true
    }

    fun stop() {
        // This cancels the next scheduled probe, but a measurement already running inside the page
        // is not stopped by it.
        handler.removeCallbacksAndMessages(null)
        samples.clear()
        isRunning = false
    }

    fun addSample(fps: Int) {
        samples.add(fps)
    }

    // Measures the page's frame rate for one second and reports it back through the JS bridge, every 5 seconds
    private inner class FpsProbe(private val webView: WebView) : Runnable {

        override fun run() {
            val script = "(function(){var fpsAnimationFrameRequest = null;var fpsStopAnimationFrameRequestTimeout = null;function getAvgFPSOfLastSecond() {stopFPSAnimationFrameRequest();var time = {old: 0,new: 0};var results = [];var animate = function (t) {var fps = 0;fpsAnimationFrameRequest = requestAnimationFrame(animate);time.new = t;if (time.new && time.old) {fps = 1000 / (time.new - time.old);if (fps > 60) {fps = 60}results.push(fps);}time.old = time.new;};fpsStopAnimationFrameRequestTimeout = setTimeout(function() {stopFPSAnimationFrameRequest();var resultFps = 0;var sum = 0;results.forEach(function(resultItem) {sum += resultItem;});if(results.length){resultFps = Math.ceil(sum / results.length);}window.msd.measuredFps(resultFps);}, 1000);animate();}function stopFPSAnimationFrameRequest() {clearTimeout(fpsStopAnimationFrameRequestTimeout);fpsStopAnimationFrameRequestTimeout = null;cancelAnimationFrame(fpsAnimationFrameRequest);fpsAnimationFrameRequest = null;}return getAvgFPSOfLastSecond();})()"
            webView.evaluateJavascript(script, null)
            // Because each run reposts itself, the loop continues until stop or start clears the
            // handler's queue.
            handler.postDelayed(this, 5000)
        }
    }

    companion object {
        @JvmStatic
        val instance = FpsMonitor()
    }
}
