package unnamed

import com.github.rongi.rotate_layout.layout.RotateLayout
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView

class RotationStep(private val angle: Int, private val rotateLayout: RotateLayout, private val contentView: ContentView) : RotationAction {
    override fun apply() {
        var targetAngle = angle
        val degrees = rotateLayout.angle
        // 90 and 270 are swapped; any other angle returns without change. The swapped angle is
        // compared, so requesting 90 with the layout already at 270 changes and reloads nothing.
        when (targetAngle) {
            0, 180 -> {
            }
            90 -> targetAngle = 270
            270 -> targetAngle = 90
            else -> return
        }
        if (degrees != targetAngle) {
            rotateLayout.angle = targetAngle
            contentView.reload()
        }
    }
}
