package unnamed

import com.google.android.gms.vision.CameraSource

/**
 * Constructor order starts cameraFacing, resX, resY, while the builder starts with showPreview, so
 * positional arguments must not be carried over between them.
 */
class CameraConfig(
    private val cameraFacing: Int?,
    private val resX: Int?,
    private val resY: Int?,
    val showPreview: Boolean?,
    val cameraSource: CameraSource?,
    val avgFaceNumber: String?,
    val barcode: String?
) {

    /**
     * Explicit getters because resX, resY and cameraFacing are private; the other fields are
     * public properties.
     */
    fun getResX(): Int? {
        return resX
    }

    fun getResY(): Int? {
        return resY
    }

    fun getCameraFacing(): Int? {
        return cameraFacing
    }

    /**
     * Builder for
     * [CameraConfig].
     */
    class CameraConfigBuilder @JvmOverloads constructor(
        private var showPreview: Boolean? = null,
        private var cameraSource: CameraSource? = null,
        private var avgFaceNumber: String? = null,
        private var barcode: String? = null,
        private var resX: Int? = null,
        private var resY: Int? = null,
        private var cameraFacing: Int? = null
    ) {

        /**
         * Set the showPreview
         *
         * @param showPreview show preview or not
         * @return CameraConfigBuilder object
         */
        fun setShowPreview(showPreview: Boolean?): CameraConfigBuilder {
            // Every setter in this builder accepts null, so any field can be cleared after being
            // set, unlike TrackingConfigBuilder.
            this.showPreview = showPreview
            return this
        }

        /**
         * Set the cameraSource
         *
         * @param cameraSource camera source
         * @return CameraConfigBuilder object
         */
        fun setCameraSource(cameraSource: CameraSource?): CameraConfigBuilder {
            this.cameraSource = cameraSource
            return this
        }

        /**
         * Set the average face number
         *
         * @param avgFaceNumber average face number
         * @return CameraConfigBuilder object
         */
        fun setAvgFaceNumber(avgFaceNumber: String?): CameraConfigBuilder {
            this.avgFaceNumber = avgFaceNumber
            return this
        }

        /**
         * Set the barcode
         *
         * @param barcode barcode
         * @return CameraConfigBuilder object
         */
        fun setBarcode(barcode: String?): CameraConfigBuilder {
            this.barcode = barcode
            return this
        }

        /**
         * Set the resX
         *
         * @param resX x resolution
         * @return CameraConfigBuilder object
         */
        fun setResX(resX: Int?): CameraConfigBuilder {
            this.resX = resX
            return this
        }

        /**
         * Set the resY
         *
         * @param resY y resolution
         * @return CameraConfigBuilder object
         */
        fun setResY(resY: Int?): CameraConfigBuilder {
            this.resY = resY
            return this
        }

        /**
         * Set the camera facing
         *
         * @param cameraFacing camera facing (front or the back of the device)
         * @return CameraConfigBuilder object
         */
        fun setCameraFacing(cameraFacing: Int?): CameraConfigBuilder {
            this.cameraFacing = cameraFacing
            return this
        }

        /**
         * Build
         * [CameraConfig]
         *
         * @return CameraConfig
         */
        fun build() =
            CameraConfig(cameraFacing, resX, resY, showPreview, cameraSource, avgFaceNumber, barcode)

        /**
         * cameraSource compares through its own equals; strings and numbers compare by value.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CameraConfigBuilder) return false

            if (showPreview != other.showPreview) return false
            if (cameraSource != other.cameraSource) return false
            if (avgFaceNumber != other.avgFaceNumber) return false
            if (barcode != other.barcode) return false
            if (resX != other.resX) return false
            if (resY != other.resY) return false
            if (cameraFacing != other.cameraFacing) return false

            return true
        }

        /**
         * Same 31-multiplier fold with null as 0, e.g. only cameraFacing = 1 gives 1, only resY =
         * 2 gives 2·31 = 62.
         */
        override fun hashCode(): Int {
            var result = showPreview?.hashCode() ?: 0
            result = 31 * result + (cameraSource?.hashCode() ?: 0)
            result = 31 * result + (avgFaceNumber?.hashCode() ?: 0)
            result = 31 * result + (barcode?.hashCode() ?: 0)
            result = 31 * result + (resX ?: 0)
            result = 31 * result + (resY ?: 0)
            result = 31 * result + (cameraFacing ?: 0)
            return result
        }

        /**
         * Labelled "Builder", not with the class name, in log output.
         */
        override fun toString(): String {
            return "Builder(showPreview=$showPreview, cameraSource=$cameraSource, avgFaceNumber=$avgFaceNumber, barcode=$barcode, resX=$resX, resY=$resY, cameraFacing=$cameraFacing)"
        }
    }
}
