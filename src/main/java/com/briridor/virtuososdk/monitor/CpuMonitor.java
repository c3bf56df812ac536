package com.briridor.virtuososdk.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CpuMonitor {
    
    public interface ICpUObserver {
        void processThresholdChange(int threshold, float value);
        void systemThresholdChange(int threshold, float value);
        void processLoadChange(float value);
        void systemLoadChange(float value);
        void notSupported();
    }

    public static final class Threshold {
        private Threshold() {};
        public static final int LOW = 0;
        public static final int NORMAL = 1;
        public static final int HIGH = 2;
        public static final int CRITICAL = 3;
    }
    
    public class CpuData {
        private float usage = 0;
        /**
         * If the usage ever goes above the threshold, it will 
         * be adjusted to reflect the highest usage. You can reset
         * peakUsage.
         */
        private float peakUsage = 0;
        /** 
         * If the threshold goes above, peak threshold 
         * will be adjusted to reflect the highest point. You can reset
         * peakThreshold.
         */
        private int peakThreshold = Threshold.LOW;
        private int threshold = Threshold.LOW;
        
        public float getUsage() {
            return usage;
        }
        
        public int getThreshold() {
            return threshold;
        }
        
        /**
         * Returns a bitmask: 1 means the threshold band changed and 2 means the usage value
         * changed. For example, going from 55 to 65 returns 3.
         */
        public synchronized int update(float usage) {
            float oldUsage = this.usage;
            this.usage = usage;
            int oldThreshold = this.threshold;
            // Band limits: below 20 is LOW, below 60 is NORMAL, below 90 is HIGH, and 90 or more
            // is CRITICAL. For example, 59.9 is NORMAL and 60 is HIGH.
            if (usage < 20)     this.threshold = Threshold.LOW;
            else if (usage < 60)     this.threshold = Threshold.NORMAL;
            else if (usage < 90) this.threshold = Threshold.HIGH;
            else this.threshold = Threshold.CRITICAL;
            int changed = 0;
            if (oldThreshold != this.threshold) changed |= 1;
            if (oldUsage != this.usage) changed |= 2;
            // update usage peak
            if (this.usage > peakUsage) {
                peakUsage = this.usage;
            }            
            // update peak threshold
            switch (peakThreshold) {
                case Threshold.LOW: peakThreshold = this.threshold; break;
                case Threshold.NORMAL: if (this.threshold != Threshold.LOW) peakThreshold = this.threshold; break;
                case Threshold.HIGH: if (this.threshold == Threshold.CRITICAL) peakThreshold = this.threshold; break;
                case Threshold.CRITICAL: break;
            }
                                    
            return changed;
        }
        
        /** 
         * Peak usage reflects the maximum observed usage value since 
         * peak values were set clear call clearPeak.
         * @return the usage
         */
        public synchronized float getPeakUsage() {
            return peakUsage;
        }
        
        /** 
         * Peak threshold reflects the maximum observed threshold value since 
         * peak values were set clear call clearPeak.
         * @return the peakThreshold
         */
        public synchronized int getPeakThreshold() {
            return peakThreshold;
        }
        
        /**
         * Clears (sets them equal to the current values) the peak data
         */
        public synchronized void clearPeak() {
            peakUsage = usage;
            peakThreshold = threshold;
        }
        
        /**
         * resets the peak data down to zero values 
         */
        public synchronized void resetPeak() {
            peakUsage = 0;
            // 0 is Threshold.LOW.
            peakThreshold = 0;
        }
        
    }
    
    public class CpuInfo {
        private CpuData systemData = new CpuData();
        private CpuData processData = new CpuData();
        
        public CpuData getSystemInfo() {
            return systemData;
        }
        
        public CpuData getProcessInfo() {
            return processData;
        }
        
        /**
         * Clears peak values down to the current measure
         */
        public synchronized void clearPeakData() {
            systemData.clearPeak();
            processData.clearPeak();
        }
        
        /**
         * Resets CPU peak data down to zero
         */
        public synchronized void resetPeakData() {
            systemData.resetPeak();
            processData.resetPeak();
        }
    }
    
    /* the singleton object */
    private static SoftReference<CpuMonitor> instanceReference;
    
    // Configuration values
    private volatile boolean monitoring = false;
    private volatile HandlerThread monitorThread;
    private int processId;
    private List<ICpUObserver> observers = null;
    private CpuInfo cpuInfo;
    private final AtomicBoolean supported = new AtomicBoolean(true);
    
    private CpuMonitor() {
        observers = new ArrayList<ICpUObserver>();
        cpuInfo = new CpuInfo();
        processId = android.os.Process.myPid();
    }
    
    /**
     * Get the singleton instance
     * @return the instance
     */
    public synchronized static CpuMonitor instance() {
        CpuMonitor result = null;
        if (instanceReference != null) {
            result = instanceReference.get();
        }
        if (result == null) {
            result = new CpuMonitor();
            instanceReference = new SoftReference<CpuMonitor>(result);
        }
        return result;
    }
    
    public synchronized void addObserver(ICpUObserver observer) {
        if (observer != null) {
            // On an unsupported platform the observer is told at once and is not kept.
            if (!supported.get()) {
                observer.notSupported();
                return;
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
        // can just start it now.
        startMonitoring();
    }
    
    /**
     * Removes the observer.
     * @param observer
     */
    public synchronized void removeObserver(ICpUObserver observer) {
        if (observer != null) {
            observers.remove(observer);

        }
    }
    
    
    /**
     * This will be true if the current platform supports CPU monitoring.  It becomes false
     * when the CPU statistics repeatedly cannot be read or evaluated.
     * 
     * If the platform is not supported then no monitoring can be done and supported will be false.
     *
     * Applications can use this to configure themselves based on whether this feature is available
     * or not.
     *
     * @return true if supported
     */
    public boolean supported() {
        return supported.get();
    }
    
    /**
     * Notify the observers in a change of status.
     * @param process change flags of the process data (1 threshold change, 2 load change)
     * @param system change flags of the system data (1 threshold change, 2 load change)
     */
    private void notifyObservers(int process, int system) {
        synchronized (this) {
            for (ICpUObserver observer : observers) {
                // Within each source, a threshold change takes precedence. An observer gets either
                // the threshold callback or the load callback for that source per cycle, never
                // both.
                if ((process & 1) == 1) observer.processThresholdChange(cpuInfo.processData.threshold, cpuInfo.processData.usage);
                else if ((process & 2) == 2) observer.processLoadChange(cpuInfo.processData.usage);
                if ((system & 1) == 1) observer.systemThresholdChange(cpuInfo.systemData.threshold, cpuInfo.systemData.usage);
                else if ((system & 2) == 2) observer.systemLoadChange(cpuInfo.systemData.usage);
            }
        }
    }
    
    /**
     * Notify observers that this platform is not supported and will not be monitored.
     */
    private void notifyNotSupported() {
        synchronized (this) {
            stopMonitoring();
            for (ICpUObserver observer : observers) {
                observer.notSupported();
            }
        }
    }
    
        
    /**
     * Start monitoring, return the new state.
     * @return true if started
     */
    public synchronized boolean startMonitoring() {
        // Make sure this is a supported platform
        if (!supported.get()) {
            return false;
        }
        // If we are already monitoring don't start again!
        if (monitoring) return monitoring;
        // The loop below runs until this flag turns false or its thread is replaced. The flag is also the guard against
        // starting a second thread.
        monitoring = true;
        // Create a handler thread to run the monitoring loop
        monitorThread = new HandlerThread("CPU monitoring");
        monitorThread.start();
        final HandlerThread thread = monitorThread;
        Handler handler = new Handler(monitorThread.getLooper());
        handler.post(new Runnable() {
            int fail = 0;
            public void run() {
                // start monitoring
                while (monitoring && monitorThread == thread) {
                    // Read data
                    MonitorUtil.StatUtil reader = new MonitorUtil.StatUtil();
                    String statCPU1 = reader.readSystem();
                    String statProc1 = reader.readProcess(processId);
                    // sleep for a second
                    try {
                        // The two readings taken one second apart form the sample interval used
                        // for both the system and process usage.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // Ignored on purpose
                        CnCLogger.Log.d("This exception has been caught and ignored.  It is logged for tracking purposes.", e);
                    }
                    // read data again
                    String statCPU2 = reader.readSystem();
                    String statProc2 = reader.readProcess(processId);
                    // update data
                    // int change reflects the status of the threshold and load change.  Both will be checked
                    // when they are collected. If both are checked it isguaranteed a data change has occurred so
                    // the proper check to perform will be
                    // 2&changed == 2 for data change 1&changed == 1 for threshold change
                    int changed = 0;
                    int tChanged = 0;
                    if (!TextUtils.isEmpty(statCPU1) && !TextUtils.isEmpty(statCPU2)) {
                        try {
                            CnCLogger.Log.d("CPU Stat 1("+statCPU1+") CPU Stat 2("+statCPU2+")");
                            float system = reader.calcSystemCpuUsage(statCPU1, statCPU2);
                            // A negative result leaves the stored usage, threshold and peaks
                            // unchanged.
                            if (system >= 0) {
                                tChanged = cpuInfo.systemData.update(system);
                            }
                            // Compute ticks
                            long totalPeriod = reader.getSystemUptime(statCPU1.split(" "));
                            // The difference in system uptime ticks between the two samples is the
                            // period that process usage is measured against.
                            totalPeriod = reader.getSystemUptime(statCPU2.split(" ")) - totalPeriod;
                            float process = reader.calcProcessCpuUsage(statProc1, statProc2, totalPeriod);
                            if (process >= 0) {
                                changed = cpuInfo.processData.update(process);
                            }
                            // A fully evaluated pair of readings resets the failure count, so
                            // only consecutive failures count.
                            fail = 0;
                            if ( changed > 0 || tChanged > 0) {
                                notifyObservers(changed, tChanged);
                            }
                        } catch (Exception e) {
                            fail++;
                            // compareAndSet lets only the first thread that sees more than 3
                            // consecutive failures (the 4th) turn support off and notify
                            // observers. notifyNotSupported also stops monitoring.
                            if (fail > 3 && supported.compareAndSet(true, false)) {
                                notifyNotSupported();
                            }
                        }
                    } else {
                        fail++;
                        // check supported
                        if (fail > 3 && supported.compareAndSet(true, false)) {
                            notifyNotSupported();
                        }
                    }
                    // wait for two seconds until next check.
                    try {
                        synchronized (this) {
                            // This waits on the Runnable's own monitor, so no other code wakes it.
                            // Together with the one-second sleep, each cycle takes about three
                            // seconds.
                            this.wait(2000);
                        }
                    } catch (InterruptedException e) {
                        CnCLogger.Log.d("This exception was caught and gracefully handled.  It is logged for reporting purposes.", e);
                        // An interrupt ends the loop for good, even if monitoring is still true.
                        break;
                    }
                }
            }
        });
        return monitoring;
    }
    
    /**
     * Stop monitoring
     */
    public synchronized void stopMonitoring() {
        
        if(monitorThread != null) {
            monitorThread.quit();
            monitorThread = null;
        }
        // The loop notices this flag only at the top of its next cycle, so a pass already in
        // progress may still notify observers.
        monitoring = false;
    }
    
    /**
     * Stops monitoring if running and removes all observers.
     */
    public synchronized void dispose() {
        if (monitoring) {
            stopMonitoring();
        }
        observers.clear();
    }
    
    /**
     * Supplies the usage of the current process as a percent ranging from 0 to 100.
     * @return load
     */
    public float processUsage() {
        return cpuInfo.processData.usage;
    }
    
    /**
     * Supplies the usage of the system as a percent ranging from 0 to 100.
     * @return load
     */
    public float systemUsage() {
        return cpuInfo.systemData.usage;
    }
    
    /**
     * Returns the threshold associated with the process CPU usage
     * @return Threshold.LOW, Threshold.Normal, Threshold.HIGH, Threshold.CRITICAL
     */
    public int processThreshold() {
        return cpuInfo.processData.threshold;
    }
    
    /**
     * Returns the threshold associated with the system CPU usage
     * @return Threshold.LOW, Threshold.Normal, Threshold.HIGH, Threshold.CRITICAL
     */
    public int systemThreshold() {
        return cpuInfo.systemData.threshold;
    }
}
