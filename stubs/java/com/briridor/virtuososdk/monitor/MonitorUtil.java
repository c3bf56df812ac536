// Stand-in for the Virtuoso download SDK's MonitorUtil: reads /proc to measure CPU use.
package com.briridor.virtuososdk.monitor;

import java.io.BufferedReader;
import java.io.FileReader;

public final class MonitorUtil {
    private MonitorUtil() {
    }

    public static final class StatUtil {

        private static String firstLine(String path) {
            try (BufferedReader r = new BufferedReader(new FileReader(path))) {
                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        /** The aggregate "cpu" line of /proc/stat. */
        public String readSystem() {
            return firstLine("/proc/stat");
        }

        public String readProcess(int pid) {
            return firstLine("/proc/" + pid + "/stat");
        }

        private static long[] ticks(String line) {
            String[] parts = line.trim().split("\\s+");
            long[] t = new long[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                t[i - 1] = Long.parseLong(parts[i]);
            }
            return t;
        }

        /** Total ticks of a /proc/stat cpu line, split on spaces. */
        public long getSystemUptime(String[] parts) {
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].isEmpty()) {
                    total += Long.parseLong(parts[i]);
                }
            }
            return total;
        }

        /** Busy share (0 to 100) between two /proc/stat readings, or -1. */
        public float calcSystemCpuUsage(String first, String second) {
            try {
                long[] a = ticks(first);
                long[] b = ticks(second);
                long total = 0;
                long idle = 0;
                for (int i = 0; i < Math.min(a.length, b.length); i++) {
                    total += b[i] - a[i];
                }
                idle = (b[3] - a[3]) + (b.length > 4 ? b[4] - a[4] : 0);
                return total <= 0 ? -1 : 100f * (total - idle) / total;
            } catch (Exception e) {
                return -1;
            }
        }

        /** The process's share (0 to 100) of the ticks between two /proc/pid/stat readings, or -1. */
        public float calcProcessCpuUsage(String first, String second, long totalPeriod) {
            try {
                if (totalPeriod <= 0) {
                    return -1;
                }
                return 100f * (processTicks(second) - processTicks(first)) / totalPeriod;
            } catch (Exception e) {
                return -1;
            }
        }

        private static long processTicks(String stat) {
            String after = stat.substring(stat.lastIndexOf(')') + 2);
            String[] f = after.split("\\s+");
            // utime and stime are fields 14 and 15 of the line, 12 and 13 after the name
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        }
    }
}
