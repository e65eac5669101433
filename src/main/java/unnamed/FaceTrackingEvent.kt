package unnamed

import android.graphics.Rect
import android.view.View
import com.mivonia.velnonor.client.services.tracking.event.TrackerEventEnum

/**
 * Not a SensorEvent, so building one never changes eventCount and SensorEvent.dispatch cannot take
 * it. Each value is null unless its builder setter was called.
 */
class FaceTrackingEvent(
    private val _mode: String?,
    private val _event: TrackerEventEnum?,
    private val _faceId: Int?,
    private val _view: View?,
    private val _faceX: Float?,
    private val _faceY: Float?,
    private val _faceWidth: Int?,
    private val _faceHeight: Int?,
    private val _rect: Rect?
) {

    val mode: String?
        get() = this._mode

    val event: TrackerEventEnum?
        get() = this._event

    val faceId: Int?
        get() = this._faceId

    val view: View?
        get() = this._view

    val faceX: Float?
        get() = this._faceX

    val faceY: Float?
        get() = this._faceY

    val faceWidth: Int?
        get() = this._faceWidth

    val faceHeight: Int?
        get() = this._faceHeight

    val rect: Rect?
        get() = this._rect

    /**
     * Builder for
     * [FaceTrackingEvent].
     */
    class FaceTrackingEventBuilder @JvmOverloads constructor(
        private var mode: String? = null,
        private var event: TrackerEventEnum? = null,
        private var faceId: Int? = null,
        private var faceX: Float? = null,
        private var faceY: Float? = null,
        private var faceWidth: Int? = null,
        private var faceHeight: Int? = null,
        private var rect: Rect? = null,
        private var view: View? = null
    ) {

        /**
         * Set the mode
         *
         * @param mode tracking mode
         * @return FaceTrackingEventBuilder object
         */
        fun setMode(mode: String): FaceTrackingEventBuilder {
            // The builder constructor's order differs from the event's: view is last there but
            // fourth in FaceTrackingEvent, so positional or @JvmOverloads calls must follow the
            // builder's order.
            this.mode = mode
            return this
        }

        /**
         * Set the event
         *
         * @param event tracking event
         * @return FaceTrackingEventBuilder object
         */
        fun setEvent(event: TrackerEventEnum): FaceTrackingEventBuilder {
            this.event = event
            return this
        }

        /**
         * Set the faceId
         *
         * @param faceId id of the tracked face
         * @return FaceTrackingEventBuilder object
         */
        fun setFaceId(faceId: Int): FaceTrackingEventBuilder {
            this.faceId = faceId
            return this
        }

        /**
         * Set the faceX
         *
         * @param faceX x of the face in the camera frame
         * @return FaceTrackingEventBuilder object
         */
        fun setFaceX(faceX: Float): FaceTrackingEventBuilder {
            this.faceX = faceX
            return this
        }

        /**
         * Set the faceY
         *
         * @param faceY y of the face in the camera frame
         * @return FaceTrackingEventBuilder object
         */
        fun setFaceY(faceY: Float): FaceTrackingEventBuilder {
            this.faceY = faceY
            return this
        }

        /**
         * Set the faceWidth
         *
         * @param faceWidth face width
         * @return FaceTrackingEventBuilder object
         */
        fun setFaceWidth(faceWidth: Int): FaceTrackingEventBuilder {
            this.faceWidth = faceWidth
            return this
        }

        /**
         * Set the faceHeight
         *
         * @param faceHeight face height
         * @return FaceTrackingEventBuilder object
         */
        fun setFaceHeight(faceHeight: Int): FaceTrackingEventBuilder {
            this.faceHeight = faceHeight
            return this
        }

        /**
         * Set the rect
         *
         * @param rect face rect
         * @return FaceTrackingEventBuilder object
         */
        fun setRect(rect: Rect): FaceTrackingEventBuilder {
            this.rect = rect
            return this
        }

        /**
         * Set the view
         *
         * @param view face view
         * @return FaceTrackingEventBuilder object
         */
        fun setView(view: View?): FaceTrackingEventBuilder {
            // Only setter here that accepts null, so a view set earlier can be cleared; the others
            // can only assign a value.
            this.view = view
            return this
        }

        /**
         * Build
         * [FaceTrackingEvent]
         *
         * @return FaceTrackingEvent
         */
        fun build() =
            FaceTrackingEvent(mode, event, faceId, view, faceX, faceY, faceWidth, faceHeight, rect)
    }

}
