/*
 * Holds minimum, maximum and average face counts and turns them into a JSONObject keyed
 * minFaceNum, maxFaceNum and avgFaceNum.
 */
package unnamed

import org.json.JSONObject

data class TrackingReportData(
    val avgFaceNum: Int,
    val minFaceNum: Int,
    val maxFaceNum: Int
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("minFaceNum", this.minFaceNum)
        json.put("maxFaceNum", this.maxFaceNum)
        json.put("avgFaceNum", this.avgFaceNum)
        return json
    }

    companion object TrackingReportDataCompanion

}
