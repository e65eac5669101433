/*
 * Holds one entry of a metrics upload and turns it into a JSON object with the keys data, type,
 * start and end. Its fields are the joined values, the metric type, and the first and last
 * timestamps.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

class MetricPayload {

    private static final AsyncLogger logger = LoggerConfig.getLogger(MetricPayload.class);
    private String data;
    private String type;
    private Long start;
    private Long end;

    MetricPayload(String data, String type, Long start, Long end) {
        this.data = data;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // A null field leaves its key out, because JSONObject.put removes the key when given a
            // null value.
            result.put("data", this.data);
            result.put("type", this.type);
            result.put("start", this.start);
            result.put("end", this.end);
        } catch (JSONException ex) {
            // The exception is only logged, so the caller still gets an object, possibly missing
            // the later keys.
            logger.error(ex);
        }
        return result;
    }
}
