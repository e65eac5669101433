/*
 * Parses a JSON sensor configuration and acts on the entries of its sensors array in order. A
 * MODULE entry passes its settings object to ModuleSettingsLoader.applySettings. A CAMERA entry
 * becomes an Intent for TrackerService carrying tracker modes, timing values, flags and event
 * ranges, starts that service and ends the loop. Any JSONException stops the service instead.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.mivonia.velnonor.client.services.tracking.TrackerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorConfigLoader {

    private static final AsyncLogger logger = LoggerConfig.getLogger(SensorConfigLoader.class);

    /**
     * Processes a sensor configuration
     * @param config the sensor configuration as JSON
     */
    public static void applySensorConfig(Context context, String config) {
        // A JSONException anywhere aborts the rest of the loop and stops TrackerService; MODULE
        // settings applied before the failure stay in effect.
        try {
            // Parse config
            JSONObject configJson = new JSONObject(config);

            // Process sensor object
            JSONArray sensors = configJson.getJSONArray("sensors");
            // Entries run in array order and the loop ends at the first CAMERA. For example, with
            // MODULE, CAMERA, MODULE, the first module is applied, the service starts, and the
            // last module is never read. Types other than these two are skipped.
            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensorObj = (JSONObject) sensors.get(i);

                // Determine sensor type and configure
                if (sensorObj.getString("type").equals("CAMERA")) {
                    Intent intent = new Intent(context, TrackerService.class);

                    // Get the settings
                    JSONObject settingsObj = sensorObj.getJSONObject("settings");

                    //ArrayList<String>
                    JSONArray typeArray = settingsObj.getJSONArray("trackerMode");
                    // Each trackerMode element is read with getString and passed on in its
                    // original order.
                    ArrayList<String> typeList = new ArrayList<>();
                    for (int j = 0; j < typeArray.length(); j++) {
                        typeList.add(typeArray.getString(j));
                    }
                    intent.putStringArrayListExtra("trackerMode", typeList);

                    //String
                    intent.putExtra("reportUrl", settingsObj.getString("reportUrl"));

                    //int
                    intent.putExtra("cameraFps", settingsObj.getInt("cameraFps"));
                    // getInt and getString throw JSONException when a key is absent, so every one
                    // of these settings is required; only showPreview and showFaces, read with
                    // optBoolean, fall back to false.
                    intent.putExtra("sendToContentDelay", settingsObj.getInt("sendToContentDelay"));
                    intent.putExtra("reportDelay", settingsObj.getInt("reportDelay"));
                    intent.putExtra("cameraResolution", settingsObj.getString("cameraResolution"));
                    intent.putExtra("mavglength", settingsObj.getInt("mavglength"));

                    //boolean
                    intent.putExtra("showPreview", settingsObj.optBoolean("showPreview", false));
                    intent.putExtra("showFaces", settingsObj.optBoolean("showFaces", false));

                    // Add the event ranges
                    JSONObject eventsObj = sensorObj.getJSONObject("events");
                    JSONArray  ranges    = eventsObj.getJSONArray("ranges");

                    ArrayList<OutputConfig> rangeList = new ArrayList<>();
                    //OutputConfig
                    for (int j = 0; j < ranges.length(); j++) {
                        JSONObject range = ranges.getJSONObject(j);

                        // Each range object must have from, to and value; each becomes one
                        // OutputConfig, kept in array order and sent as the events extra.
                        rangeList.add(new OutputConfig(
                                range.getInt("from"),
                                range.getInt("to"),
                                range.getString("value")));
                    }
                    intent.putExtra("events", rangeList);

                    context.startService(intent);

                    // Stop at the first camera sensor
                    break;
                } else if (sensorObj.getString("type").equals("MODULE")) {
                    ModuleSettingsLoader.applySettings(context, sensorObj.getJSONObject("settings"));
                }
            }
        } catch (JSONException e) {
            logger.error("Cannot parse sensor configuration! " + e);
            // Just end the service on error
            context.stopService(new Intent(context, TrackerService.class));
        }
    }

}
