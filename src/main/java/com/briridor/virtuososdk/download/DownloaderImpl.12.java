package com.briridor.virtuososdk.download;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own rejection handler for the pool, and as an observer of CPU readings.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
    private Settings settings;

    /**
     * Single-threaded, so work handed to it runs one task at a time, in submission order.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

    // Monitors
    private BatteryMonitor batteryMonitor;

    // DownloadProvider interface
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    // Our current download thread
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);

    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    CnCThreadPoolExecutor threadPool;
    CnCReentrantLock.AwaitableCondition condition;
    VirtuosoEngineStatus engineStatus = null;

    // download context holder
    static class DownloadContext
    {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext()
        {
        }
    }

    /**
     * Plain int codes rather than an enum; NONE (0) means no stop reason is recorded.
     */
    public static final class StopReason
    {
        public static final int NONE = 0;
        public static final int BLOCKED = 1;
        public static final int PRIORITY_CHANGE = 2;
        public static final int FILE_REMOVED = 3;
        public static final int FILE_EXPIRED = 4;
    }

    //
    // Throughput meter helper class

    static class ThroughputMeter implements DownloaderInterfaces.IThroughput
    {
        private double markStart = 0.0;
        private long elapsed = 0;
        private long lastTime = 0;
        /**
         * The no-argument constructor keeps this at Long.MAX_VALUE, so the window never resets.
         */
        private long windowMillis = Long.MAX_VALUE;

        ThroughputMeter()
        {
        }

        ThroughputMeter(long windowMillis)
        {
            this.windowMillis = windowMillis;
        }

        public void start()
        {
            lastTime = new Date().getTime();
        }

        public void addBytes(long newBytes)
        {
            synchronized (this)
            {
                long now = new Date().getTime();

                // Once the window is full, the call clears the totals and drops its own bytes.
                // Counting resumes from the next call.
                if (elapsed >= windowMillis)
                {
                    markStart = 0.0;
                    elapsed = 0;
                }
                else
                {
                    elapsed += (now - lastTime);
                    double bytes = (double) newBytes;
                    markStart += bytes;
                }

                // Updated on both branches, so each interval runs from the previous addBytes()
                // call.
                lastTime = now;
            }
        }

        @Override
        public double mbs()
        {
            // Integer division to whole seconds. Example: 1,310,720 bytes over 5,400 ms gives
            // 1,310,720 / 131,072 = 10 megabits over 5 s, so 2.0.
            long sec = elapsed / 1000;

            if (elapsed > 0)
            {
                // bytes per megabit
                double mb = 131072.0;
                return (markStart / mb) / (double) sec;
            }

            return 0.0;
        }

        /**
         * Leaves lastTime untouched, so the next addBytes() counts the time since the last add
         * before the reset.
         */
        public void reset()
        {
            elapsed = 0;
            markStart = 0.0;
        }
    }

    static final class DownloadMessage
    {
        final int type;
        final IEngVAsset asset;
        int messageIndex;
        final DownloadThread worker;
        final DownloaderImpl downloader;
        final IEngVSegmentedFile file;
        final IEngVirtuosoFileSegment segment;

        DownloadMessage(int type, IEngVSegmentedFile file, IEngVirtuosoFileSegment seg, DownloadThread w, DownloaderImpl downloader)
        {
            // The segmented file is passed in as the asset, with index -1, so file is set only if
            // its type is 4.
            this(type, file, seg, -1, w, downloader);
        }

        DownloadMessage(int type, IEngVAsset asset, int index, DownloadThread w, DownloaderImpl downloader)
        {
            this(type,asset,null,  index, w, downloader);
        }


        DownloadMessage(int type, IEngVAsset asset, IEngVirtuosoFileSegment seg, int index, DownloadThread w, DownloaderImpl downloader)
        {
            this.type = type;
            // asset type 4 is a segmented file
            file = ((asset.getType() == 4) ? (IEngVSegmentedFile) asset : null);
            this.asset = asset;
            segment = seg;
            messageIndex = index;
            worker = w;
            this.downloader = downloader;
        }

        Dependency[] initialMessages()
        {
            // The tracking id is the segment's id when there is a segment, otherwise the asset's
            // id. The message type becomes the priority.
            return nextMessages(new Dependency(segment == null? asset.getId() : segment.getId(),type));
        }

        /**
         * Returns only the immediate follow-ups for a type, all with the same id. 20 and 30 share
         * the first five; 20 adds 30. Types -1, 0, 7, 8 and 10 have none. Any other type throws.
         */
        Dependency[] nextMessages(Dependency dep)
        {
            switch (dep.priority)
            {
                case 20:
                    return new Dependency[]{new Dependency(dep.id,8), new Dependency(dep.id,9), new Dependency(dep.id,10), new Dependency(dep.id,7), new Dependency(dep.id,15), new Dependency(dep.id,30)};
                case 30:
                    return new Dependency[]{new Dependency(dep.id,8), new Dependency(dep.id,9), new Dependency(dep.id,10), new Dependency(dep.id,7), new Dependency(dep.id,15)};
                case 9:
                    return new Dependency[]{new Dependency(dep.id,8)};
                case -1:
                case 0:
                case 7:
                case 8:
                case 10:
                    return  new Dependency[]{};
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }
    }

    public static final class DownloadStop
    {
        /**
         * Volatile and synchronized both. The counters are cleared together with the flag in
         * reset().
         */
        private volatile boolean stopRequested = false;
        int attempts = 0;
        int failures = 0;

        public synchronized void stop(boolean stop)
        {
            stopRequested = stop;
        }

        public synchronized boolean isSet()
        {
            return stopRequested;
        }

        synchronized void reset()
        {
            stopRequested = false;
            attempts = 0;
            failures = 0;
        }
    }

    static class DependencyHook implements CnCThreadPoolExecutor.Hook
    {
        private List<Dependency> dependencies;
        private List<Dependency> retries;
        private CnCReentrantLock.AwaitableCondition condition;
        private CnCThreadPoolExecutor executor;
        private OrderedBlockingDeque<DownloadProgressRunnable> queue;
        private CnCReentrantLock lock;
        private boolean shuttingDown=false;


        /**
         * One lock and one dependency list are shared with the condition and predicate, so
         * tracking, waiting and signalling are serialized.
         */
        public DependencyHook(CnCReentrantLock lock, List<Dependency> dependencies, List<Dependency> retries, CnCReentrantLock.AwaitableCondition condition, CnCThreadPoolExecutor executor,  OrderedBlockingDeque<DownloadProgressRunnable> queue)
        {
            this.lock = lock;
            this.dependencies = dependencies;
            this.retries = retries;
            this.condition = condition;
            this.executor = executor;
            this.queue = queue;
        }

        public void shutdown()
        {
            shuttingDown = true;
        }

        /**
         * Once these are null, replaceInQueue() would fail. Call this only after no more
         * submissions can arrive.
         */
        public void release2()
        {
            executor = null;
            queue = null;
        }

        @Override
        public void onStartRun(Runnable r, Thread t) {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix() + "Starting Run for " + ((INamedRunnable)r).Name() + " thread : " + t.getName());

        }

        @Override
        public boolean onEndRun(Runnable r, Throwable t) {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix() + "Ending Run for " + ((INamedRunnable)r).Name());
            // Always false, whatever the throwable.
            return false;

        }

        @Override
        public boolean allowExecution(Runnable r)
        {
            boolean allow = true;
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                String lp = logPrefix();
                try
                {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) r).Runnable();
                    CnCLogger.Log.dev(lp + " - Permit Execution request for " + runnable);
                    CnCLogger.Log.dev(lp + " - Permit Execution dependencies list :  " + dependencies);
                    CnCLogger.Log.dev(lp + "awaiting dependancyCondition");
                    condition.awaitUntil(runnable.TaskIdentifier());

                    CnCLogger.Log.dev(lp + "dependancyCondition okay");
                } catch (InterruptedException e)
                {
                    // An interrupt during shutdown still permits the run. Any other interrupt
                    // refuses it.
                    if(!shuttingDown)
                    {
                        CnCLogger.Log.e(lp + " Permit Execution request interrupted .");
                        e.printStackTrace();
                        allow = false;
                    }
                    else
                    {
                        CnCLogger.Log.v(lp+" Permit execution request interrupted for shutdown");
                    }
                }
                finally
                {
                    lock.unlock();
                }

                CnCLogger.Log.dev(lp + " Permit Execution request okay = " + allow);
            }

            return allow;
        }


        @Override
        public void onBeforeExecute(Thread t, Runnable r) {
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                CnCLogger.Log.dev(logPrefix() + "Starting Execution for " + ((CnCDependancyExecutor.DependantTask)r).TaskIdentifier() + " named: " + ((INamedRunnable)((CnCDependancyExecutor.DependantTask)r).Runnable()).Name() + " in thread : " + t.getName());

            }
        }

        @Override
        public void onAfterExecute(Runnable r, Throwable t)
        {
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                String lp = logPrefix();
                try
                {
                    lock.lock();
                    Runnable runnable = ((CnCDependancyExecutor.DependantTask)r).Runnable();
                    if(runnable instanceof DownloadProgressRunnable)
                    {
                        DownloadProgressRunnable dpr = (DownloadProgressRunnable)runnable;
                        // Tracking is limited to runnables with a file, matching the add in
                        // shouldSubmit().
                        if (dpr.state.file != null)
                        {

                            CnCLogger.Log.dev(lp + "Ending Execution  for " + dpr.TaskIdentifier() + " named: " + dpr.Name() + " of type " + messageTypeName(dpr.priority));

                            // Relies on Dependency equality. Only one matching entry is removed
                            // per completed run.
                            int ind = dependencies.indexOf(dpr.TaskIdentifier());
                            if (ind >= 0)
                            {
                                dependencies.remove(ind);

                                CnCLogger.Log.dev(lp + " Removed " + dpr.TaskIdentifier() + " from dependency list.");
                            }
                            else
                            {
                                CnCLogger.Log.w(lp + " could NOT remove " + dpr.TaskIdentifier() + " from dependency list index less than 0.");
                            }

                            // 9 is the segment complete message type
                            if (dpr.priority == 9)
                            {
                                if (dpr.state.segment != null && dpr.state.worker != null)
                                {
                                    CnCLogger.Log.dev(lp + "onEndRun Unregistering  " + dpr.state.segment.getId() + " from loaded set");

                                    boolean complete = segmentComplete(dpr.state.segment);
                                    if (!complete)
                                    {
                                        CnCLogger.Log.e(lp + "onEndRun of  SEGMENT_COMPLETE " + dpr.state.segment.getId() +" is not  correct size");
                                    }

                                }
                            }

                           CnCLogger.Log.dev(lp + " onAfterExecute Removing tracker of  " + dpr.Name());

                            CnCLogger.Log.dev(lp + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
                        }
                        CnCLogger.Log.dev(lp + "onAfterExecute Signalling conditions for continue");
                        // Signalled for every DownloadProgressRunnable, even untracked ones, so
                        // waiters are never left unwoken.
                        condition.signalAwaitableConditon();

                    }
                }

                finally
                {
                    lock.unlock();
                }

            }

        }


            @Override
        public boolean shouldSubmit(Runnable r)
        {
            String lp= logPrefix();
            try
            {
                lock.lock();
                boolean submit = true;
                if(r instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable dpr = (DownloadProgressRunnable)r;
                    if(dpr.state.file != null)
                    {
                        if(dependencies.contains(dpr.TaskIdentifier()))
                        {
                           boolean replaced = replaceInQueue(dpr,(Dependency)dpr.TaskIdentifier());
                            // When the replace fails, the task is submitted and tracked again, so
                            // the list can hold the same id more than once.
                            submit=!replaced ;
                            CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " one already submitted for processing. Tried replace with result "+replaced );
                        }
                        else if(retries.contains(dpr.TaskIdentifier()))
                        {

                            // readiness is set by DependantTaskRunner just before it resubmits.
                            if(dpr.isReady())
                            {
                                CnCLogger.Log.dev(lp + " Storing submission of Retry : " + dpr.Name());
                                retries.remove(dpr.TaskIdentifier());
                            }
                            else
                            {
                                CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " one already awaiting retry." );
                                submit = false;
                            }
                        }
                         else if(((Dependency)dpr.TaskIdentifier()).isPlaceholder() && dependencies.contains(((Dependency)dpr.TaskIdentifier()).toReplacement()))
                        {
                            boolean replaced = replaceInQueue(dpr,((Dependency)dpr.TaskIdentifier()).toReplacement());
                            submit=!replaced ;
                            CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " upgrading already submitted task for processing. Tried replace with result "+replaced );
                        }
                        else
                        {
                            CnCLogger.Log.dev(lp+" Storing submission of : "+dpr.Name());
                        }
                        if (submit)
                        {

                            dependencies.add(new Dependency((Dependency) dpr.TaskIdentifier()));
                        }
                    }
                }
                return submit;
            }
            finally
            {
                lock.unlock();
            }


        }

        private boolean segmentComplete(IEngVirtuosoFileSegment seg)
        {
            boolean result = false;
            double cl = seg.getContentLength();
            double cs = seg.getCurrentSize();
           // Size equality is checked through DoubleCompare rather than ==, on values held as
           // doubles.
           result  = !CommonUtil.DoubleCompare.equals(cs,cl) ? false : true;
            if(!result)
            {
                CnCLogger.Log.w("Current size does not match content length: current size: " + cs + ", content length: " + cl);
            }
            return result;

        }


        private  boolean replaceInQueue(DownloadProgressRunnable from,  Dependency to)
        {
            // Callers such as shouldSubmit() already hold this lock, so this depends on it being
            // reentrant.
            try
            {
                lock.lock();
                return queue.replace(from, new Filter()
                {
                    @Override
                    public Object apply(Object o)
                    {
                        return replacementFor((Runnable) o);
                    }

                    // Returns null for queued entries with another id, so only a task tracked
                    // under `to` is swapped for `from`.
                    public Runnable replacementFor(Runnable queued)
                    {
                        if (((IDependancyRunnable) queued).TaskIdentifier().equals(to))
                        {
                            return executor.createReplacementTask((FutureTask) queued, from);
                        }
                        return null;
                    }
                });
            }
            finally {
                lock.unlock();
            }


        }


        @Override
        public void onSubmitted(Runnable r, Future<?> future)
        {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix()+"Submitted " + ((INamedRunnable)r).Name() + " for Execution");

        }

        private String logPrefix()
        {
            return " ThreadId: ("+Thread.currentThread().getId()+") ";
        }

    }

    /**
     * Resubmits a waiting task's runnable after marking it ready, so the retry gate in
     * shouldSubmit() admits it.
     */
    static class DependantTaskRunner implements Runnable{

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor=executor;
            this.lock=lock;
        }

        @Override
        public void run()
        {
            if(task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    // Held across setReady() and submit(), so shouldSubmit() cannot see the flag
                    // without the submission that follows it.
                    lock.lock();
                    DownloadProgressRunnable dpr = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) task).Runnable();
                    dpr.setReady(true);
                    executor.submit(dpr);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }


    }

    int activeDownloads = 0;

    static class RetryState
    {
        boolean active = false;
        long bytesRead = 0;
        int count = 0;

        private RetryState()
        {
        }
    }
    RetryState retryState = new RetryState();

    /**
     * Used as the wait predicate for the shared condition. It is evaluated against the same list
     * the hook maintains.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<Dependency> dependencies;


        @Override
        public boolean complete(Object object)
        {
            return checkDependencies((Dependency)object);
        }

        public DependencyPredicate(List<Dependency> dependencies)
        {
            this.dependencies = dependencies;
        }

        public boolean checkDependencies(Dependency dependency)
        {
            // Tasks that need no dependencies pass at once. Others wait while any tracked entry is
            // one they depend on.
            if(dependency.needsDependencies())
            {
                for(Dependency val : dependencies)
                {
                    if(dependency.dependsOn(val))
                    {
                        CnCLogger.Log.dev("Dependancy : "+val + " not yet complete for "+ dependency);
                        return false;

                    }
                }
                CnCLogger.Log.dev("Dependancies for "+dependency+"completed ");
            }
            return true;
        }
    }

}
