/*
 * Reads CPU, thread and hardware figures from Linux proc and sysfs files. getCpuUsage calls
 * readCpuStats, which parses each leading "cpu" line of /proc/stat into a CpuStat. It compares
 * each core's sample with the one kept in the static previousStats map and averages the busy
 * fractions over the core count from getCoreCount. Usage is therefore measured over the interval
 * between two calls, and the first call has no baseline. readCpuStats refuses to run on the main
 * looper's thread. The other public methods each read a single file on their own and return null,
 * 0 or a default string when it fails.
 */
package unnamed;

import android.os.Looper;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfo {

    /**
     * Captures the word after "Hardware", any tabs or spaces, and ": " in a /proc/cpuinfo line.
     * Because \w* stops at the first non-word character, "Hardware\t: Foo Bar" gives only "Foo".
     */
    private static final Pattern hardwarePattern = Pattern.compile("^Hardware[\\t\\s]*: (\\w*)");
    /**
     * Captures the digits after "Threads:" and any single character, so a status line
     * "Threads:\t12" gives "12".
     */
    private static final Pattern threadsPattern = Pattern.compile("^Threads:.(\\d*)");
    // extracts the cpu index from the label of a /proc/stat line
    private static final Pattern cpuIdPattern = Pattern.compile("cpu([0-9]*)");
    /**
     * Cached result of getCoreCount. It stays -1 until a lookup succeeds, so the sysfs listing is
     * repeated on each getCpuUsage call until then.
     */
    private static int coreCount = -1;
    /**
     * Last sample for each cpu id, kept between calls so that each call measures the time since
     * the previous one. Entries are replaced, never removed.
     */
    private static final SparseArray<CpuStat> previousStats = new SparseArray<>();
    private static final AsyncLogger logger = LoggerConfig.getLogger(CpuInfo.class);

    public static Long getCpuUsage() {

        SparseArray<CpuStat> currentStats;
        try {
            currentStats = readCpuStats();
        }
        catch (Exception e) {
            logger.error(e);
            return null;
        }

        double avgCpuUsage = 0;

        int statSize = currentStats.size();
        for (int i = 0; i < statSize; i++) {
            int cpuId = currentStats.keyAt(i);
            // Skips the summed line (id -1), so only single cores count toward the average.
            if (cpuId != -1) {

                CpuStat currentStat = currentStats.valueAt(i);

                // A core seen for the first time has no baseline and adds nothing, though its
                // sample is still stored. A first call therefore yields 0 once the core count is
                // known.
                CpuStat previousStat = previousStats.get(cpuId);
                if (previousStat != null) {
                    avgCpuUsage += computeUsage(previousStat, currentStat);
                }

                previousStats.put(cpuId, currentStat);
            }
        }

        if (coreCount <= 0) {
            Integer cores = getCoreCount();
            if (cores != null) {
                coreCount = cores;
            }
        }

        // Turns the sum of per-core fractions into a rounded percentage: cores at 0.4 and 0.6 sum
        // to 1.0, dividing by 2 gives 0.5, and the result rounds to 50.
        avgCpuUsage /= coreCount;

        return Math.round(100.0 * avgCpuUsage);
    }

    public static Long getCpuTemperature() {

        BufferedReader cpuTempFileReader;
        try {
            cpuTempFileReader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone0/temp"));
        }
        catch (FileNotFoundException e) {
            logger.warn("Cannot find Cpu temperature file!");
            return null;
        }

        String mLine;
        Long mResult = 0L;
        try {

            // Only the first line is used, divided by 1000 with integer division, so 45678 gives
            // 45. An empty file, a read failure or a close failure gives 0, while a missing file
            // gives null.
            if ((mLine = cpuTempFileReader.readLine()) != null) {
                mResult = Long.parseLong(mLine) / 1000;
            }

        } catch (IOException ignore) {
        } finally {
            try {
                cpuTempFileReader.close();
            } catch (IOException e) {
                mResult = 0L;
            }
        }

        return mResult;
    }

    /**
     * Busy fraction between two samples: counter deltas over their total, with idle and iowait
     * counted only in the total. Deltas of user 30, system 10, idle 50 and iowait 10 give 40 / 100
     * = 0.4. A zero total, as with two identical samples, gives 0. The guest counters are not
     * used.
     */
    private static double computeUsage(CpuStat prevInfo, CpuStat newInfo) {
        double denom = newInfo.user - prevInfo.user + newInfo.nice - prevInfo.nice +
                newInfo.system - prevInfo.system + newInfo.idle - prevInfo.idle +
                newInfo.iowait - prevInfo.iowait + newInfo.irq - prevInfo.irq +
                newInfo.softirq - prevInfo.softirq + newInfo.steal - prevInfo.steal;
        double num = newInfo.user - prevInfo.user + newInfo.nice - prevInfo.nice +
                newInfo.system - prevInfo.system +
                newInfo.irq - prevInfo.irq + newInfo.softirq - prevInfo.softirq +
                newInfo.steal - prevInfo.steal;
        return denom != 0 ? num / denom : 0;
    }

    private static SparseArray<CpuStat> readCpuStats() throws Exception {

        // Refuses to run on the main looper's thread. getCpuUsage catches the exception and
        // returns null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be invoked from the main thread.");
        }

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))){

            String line;
            SparseArray<CpuStat> cpuStats = new SparseArray<>();
            // Reads only the leading run of lines that start with "cpu" and stops at the first
            // other line. A parse error in any one line aborts the whole read.
            while ((line = reader.readLine()) != null && line.startsWith("cpu")) {
                CpuStat cpuStat = new CpuStat(line);
                cpuStats.put(cpuStat.cpuId, cpuStat);
            }
            return cpuStats;
        }

    }

    static class CpuStat {

        // cpuId = -1 for the SUM line of /proc/stat file, where values are summed up
        // for each cpu core
        public int cpuId;

        // time counters read from /proc/stat
        public long user;
        public long nice;
        public long system;
        public long idle;
        public long iowait;

        // hard and soft interruptions
        public long irq;
        public long softirq;

        public long steal;

        public long guest;
        public long guestNice;

        public CpuStat(String cpuStatLine) throws Exception {
            String[] bits = cpuStatLine.split(" +");
            // Needs the label plus exactly ten counters. Splitting on runs of spaces lets the
            // doubled space after the plain "cpu" label still yield 11 parts.
            if (bits.length != 11) {
                throw new Exception(String.format(Locale.ENGLISH, "Error while splitting /proc/stat line: %s", cpuStatLine));
            }

            this.cpuId = -1;
            Matcher cpuIdMatcher = cpuIdPattern.matcher(bits[0]);
            // For the plain "cpu" label the group is empty, so parseInt fails and the id stays -1.
            // A "cpu3" label gives 3.
            if (cpuIdMatcher.find() && cpuIdMatcher.groupCount() == 1) {
                try {
                    this.cpuId = Integer.parseInt(cpuIdMatcher.group(1));
                }
                catch (Exception ignored) {}
            }

            // Counters are parsed as long: the summed line of a multi-core device passes
            // Integer.MAX_VALUE within weeks of uptime.
            this.user = Long.parseLong(bits[1]);
            this.nice = Long.parseLong(bits[2]);
            this.system = Long.parseLong(bits[3]);
            this.idle = Long.parseLong(bits[4]);
            this.iowait = Long.parseLong(bits[5]);
            this.irq = Long.parseLong(bits[6]);
            this.softirq = Long.parseLong(bits[7]);
            this.steal = Long.parseLong(bits[8]);
            this.guest = Long.parseLong(bits[9]);
            this.guestNice = Long.parseLong(bits[10]);
        }

        @Override
        public String toString() {
            // Debug dump with one tab-indented counter per line, headed "Sum" for the summed line.
            return (cpuId == -1 ? "Sum\n" : "Cpu " + cpuId + "\n") +
                    "\t" + String.format(Locale.ENGLISH, "user => %s", user) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "nice => %s", nice) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "system => %s", system) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "idle => %s", idle) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "iowait => %s", iowait) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "irq => %s", irq) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "softirq => %s", softirq) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "steal => %s", steal) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "guest => %s", guest) + "\n" +
                    "\t" + String.format(Locale.ENGLISH, "guest_nice => %s", guestNice) + "\n";
        }

    }

    public static Integer getCoreCount() {
        int cpuCores;
        try {
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            File[] files = dir.listFiles(file -> Pattern.matches("cpu[0-9]+", file.getName()));

            // Return the number of cores (virtual CPU devices)
            cpuCores = files.length;
        }
        catch(Exception e) {
            logger.warn("Cannot find file for cpu cores!");
            return null;
        }

        return cpuCores;
    }

    public static Long getThreadCount() {

        try (BufferedReader br = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/status"))) {

            String line;
            while ((line = br.readLine()) != null) {
                // Returns on the first matching line. No match gives null, and so does an empty
                // digit group, because its parse error is caught.
                Matcher threadMatcher = threadsPattern.matcher(line);

                if (threadMatcher.find()) {
                    String threadCount = threadMatcher.group(1);
                    if (threadCount != null) {
                        return Long.parseLong(threadCount);
                    }
                }
            }
        }
        catch(Exception e) {
            logger.warn("Cannot find/parse file for thread count!");
            return null;
        }

        return null;
    }

    public static String getCpuHardware() {

        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {

            String line;
            String cpuHardware = "";
            // Every line is scanned, so the last Hardware line wins. With no such line the result
            // is the empty string.
            while ((line = br.readLine()) != null) {
                Matcher hardwareMatcher = hardwarePattern.matcher(line);

                if (hardwareMatcher.find()) {
                    cpuHardware = hardwareMatcher.group(1);
                }
            }

            return cpuHardware;
        }
        catch (IOException e) {
            return "no description";
        }

    }

}
