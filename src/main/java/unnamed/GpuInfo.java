/*
 * Reads the first line of the GPU info file under sysfs and returns its leading non-space
 * characters, or an empty string if the file can't be read.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GpuInfo {

    public static String getGpuName() {
        String gpuInfo = "";
        // Matches from the start of the line up to the first whitespace, so "A1 r0p1" gives "A1".
        final Pattern OPENGL_GPU_INFO = Pattern.compile("^\\S*");
        try (BufferedReader gpuInfoFileReader =
                     new BufferedReader(new FileReader("/sys/class/misc/mali0/device/gpuinfo"))) {
            String mLine = gpuInfoFileReader.readLine();
            Matcher matcher = OPENGL_GPU_INFO.matcher(mLine);
            if (matcher.find()) {
                gpuInfo = matcher.group(0);
            }
        } catch (IOException ignore) {}
        return gpuInfo;
    }

}
