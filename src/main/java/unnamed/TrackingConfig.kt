/*
 * Carries tracking settings as nullable values: TrackingConfigBuilder collects them through
 * chained setters, and build copies its current fields into a TrackingConfig whose read-only
 * properties return them unchanged. Any value never set stays null, so readers must handle null
 * for each field. A builder can be reused, and each build call makes a new TrackingConfig from the
 * fields at that moment. Lists are stored by reference, so later changes to a mutable list show up
 * in the builder and in configs built from it. The builder defines equals, hashCode and toString
 * over all eleven fields, while TrackingConfig keeps identity equality.
 */
package unnamed

/**
 * Constructor parameters are private and underscore-prefixed, and the public properties below
 * expose them read-only; nothing checks ranges, so zero or negative numbers pass through as given.
 */
class TrackingConfig(
    private val _trackingModes: List<String>?,
    private val _reportUrl: String?,
    private val _outputConfigs: List<OutputConfig>?,
    private val _resX: Int?,
    private val _resY: Int?,
    private val _cameraFps: Int?,
    private val _movingAvgLength: Int?,
    private val _reportDelay: Int?,
    private val _sendDataToContentDelay: Int?,
    private val _highlightFaces: Boolean?,
    private val _showPreview: Boolean?
) {

    /**
     * Null only when the builder never received modes; an empty list stays empty rather than
     * becoming null.
     */
    val trackingModes: List<String>?
        get() = this._trackingModes

    val reportUrl: String?
        get() = this._reportUrl

    /**
     * Same list instance the builder held when build ran; no copy is made.
     */
    val outputConfigs: List<OutputConfig>?
        get() = this._outputConfigs

    val resX: Int?
        get() = this._resX

    val resY: Int?
        get() = this._resY

    val cameraFps: Int?
        get() = this._cameraFps

    val movingAvgLength: Int?
        get() = this._movingAvgLength

    val reportDelay: Int?
        get() = this._reportDelay

    val sendDataToContentDelay: Int?
        get() = this._sendDataToContentDelay

    /**
     * Three states: true, false, or null when the setter was never called.
     */
    val highlightFaces: Boolean?
        get() = this._highlightFaces

    val showPreview: Boolean?
        get() = this._showPreview

    /**
     * Builder for
     * [TrackingConfig].
     */
    class TrackingConfigBuilder @JvmOverloads constructor(
        private var trackingModes: List<String>? = null,
        private var reportUrl: String? = null,
        private var outputConfigurationsList: List<OutputConfig>? = null,
        private var resX: Int? = null,
        private var resY: Int? = null,
        private var cameraFps: Int? = null,
        private var movingAvgLength: Int? = null,
        private var reportDelay: Int? = null,
        private var sendDataToContentDelay: Int? = null,
        private var highlightFaces: Boolean? = null,
        private var showPreview: Boolean? = null
    ) {

        /**
         * Set the
         * [TrackingConfig.trackingModes].
         *
         * @param trackingMode tracking mode
         * @return Builder object
         */
        fun setTrackingModes(trackingMode: List<String>): TrackingConfigBuilder {
            // Replaces any earlier list rather than adding to it; like every setter here the
            // parameter is non-null, so only the constructor can put a null back.
            this.trackingModes = trackingMode
            return this
        }

        /**
         * Set the
         * [TrackingConfig.reportUrl]
         *
         * @param reportUrl url
         * @return Builder object
         */
        fun setReportUrl(reportUrl: String): TrackingConfigBuilder {
            // Any string is stored; no format check happens here.
            this.reportUrl = reportUrl
            return this
        }

        /**
         * Stores the list for TrackingConfig.outputConfigs, by reference.
         */
        fun setOutputConfigs(outputConfigurationsList: List<OutputConfig>): TrackingConfigBuilder {
            this.outputConfigurationsList = outputConfigurationsList
            return this
        }

        /**
         * Set the
         * [TrackingConfig.resX]
         *
         * @param resX resolution on x axis
         * @return Builder object
         */
        fun setResX(resX: Int): TrackingConfigBuilder {
            this.resX = resX
            return this
        }

        /**
         * Set the
         * [TrackingConfig.resY]
         *
         * @param resY resolution on y axis
         * @return Builder object
         */
        fun setResY(resY: Int): TrackingConfigBuilder {
            this.resY = resY
            return this
        }

        /**
         * Set the
         * [TrackingConfig.cameraFps]
         *
         * @param cameraFps camera FPS
         * @return Builder object
         */
        fun setCameraFps(cameraFps: Int): TrackingConfigBuilder {
            this.cameraFps = cameraFps
            return this
        }

        /**
         * Set the
         * [TrackingConfig.movingAvgLength]
         *
         * @param movingAvgLength moving average length
         * @return Builder object
         */
        fun setMovingAvgLength(movingAvgLength: Int): TrackingConfigBuilder {
            this.movingAvgLength = movingAvgLength
            return this
        }

        /**
         * Set the
         * [TrackingConfig.reportDelay]
         *
         * @param reportDelay the report delay
         * @return Builder object
         */
        fun setReportDelay(reportDelay: Int): TrackingConfigBuilder {
            this.reportDelay = reportDelay
            return this
        }

        /**
         * Stored as given and passed unchanged to TrackingConfig.sendDataToContentDelay on build.
         */
        fun setSendDataToContentDelay(sendDataToContentDelay: Int): TrackingConfigBuilder {
            this.sendDataToContentDelay = sendDataToContentDelay
            return this
        }

        /**
         * Set the
         * [TrackingConfig.highlightFaces]
         *
         * @param highlightFaces  should highlight; true or false
         * @return Builder object
         */
        fun setHighlightFaces(highlightFaces: Boolean): TrackingConfigBuilder {
            this.highlightFaces = highlightFaces
            return this
        }

        /**
         * Set the
         * [TrackingConfig.showPreview]
         *
         * @param showPreview show preview or not
         * @return Builder object
         */
        fun setShowPreview(showPreview: Boolean): TrackingConfigBuilder {
            this.showPreview = showPreview
            return this
        }

        /**
         * Build
         * [TrackingConfig]
         *
         * @return TrackingConfig
         */
        fun build() =
            TrackingConfig(
                trackingModes,
                reportUrl,
                outputConfigurationsList,
                resX,
                resY,
                cameraFps,
                movingAvgLength,
                reportDelay,
                sendDataToContentDelay,
                highlightFaces,
                showPreview)

        /**
         * Compares pending values field by field, so two builders with the same settings are equal
         * even though the configs they build are not, since TrackingConfig does not override
         * equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TrackingConfigBuilder) return false

            if (trackingModes != other.trackingModes) return false
            if (reportUrl != other.reportUrl) return false
            // List equality is by content; OutputConfig is a data class, so elements match when
            // from, to and outString match.
            if (outputConfigurationsList != other.outputConfigurationsList) return false
            if (resX != other.resX) return false
            if (resY != other.resY) return false
            if (cameraFps != other.cameraFps) return false
            if (movingAvgLength != other.movingAvgLength) return false
            if (reportDelay != other.reportDelay) return false
            if (sendDataToContentDelay != other.sendDataToContentDelay) return false
            if (highlightFaces != other.highlightFaces) return false
            if (showPreview != other.showPreview) return false

            return true
        }

        /**
         * Folds the same fields equals checks with a 31 multiplier, so equal builders hash equally
         * and a null field adds 0. Example: with only resX = 640 set, the result is 640 times 31
         * to the seventh power, which wraps around in Int arithmetic and can come out negative.
         */
        override fun hashCode(): Int {
            var result = trackingModes?.hashCode() ?: 0
            result = 31 * result + (reportUrl?.hashCode() ?: 0)
            result = 31 * result + (outputConfigurationsList?.hashCode() ?: 0)
            result = 31 * result + (resX ?: 0)
            result = 31 * result + (resY ?: 0)
            result = 31 * result + (cameraFps ?: 0)
            result = 31 * result + (movingAvgLength ?: 0)
            result = 31 * result + (reportDelay ?: 0)
            result = 31 * result + (sendDataToContentDelay ?: 0)
            // Boolean hashCode gives 1231 for true and 1237 for false, so both differ from the 0
            // used for null.
            result = 31 * result + (highlightFaces?.hashCode() ?: 0)
            result = 31 * result + (showPreview?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // Lists print through their own toString, so each OutputConfig appears in data-class
            // form.
            return "Builder(trackingModes=$trackingModes, reportUrl=$reportUrl, outputConfigurationsList=$outputConfigurationsList, resX=$resX, resY=$resY, cameraFps=$cameraFps, movingAvgLength=$movingAvgLength, reportDelay=$reportDelay, sendDataToContentDelay=$sendDataToContentDelay, highlightFaces=$highlightFaces, showPreview=$showPreview)"
        }
    }
}
