/*
 * Runs a low-priority daemon thread that periodically asks the platform ThreadMXBean for threads
 * deadlocked on monitors and hands their ThreadInfo to a callback. The loop waits on a static lock
 * shared by all instances for up to the detection period. detectDeadlocksNow notifies that lock to
 * force an immediate check in every running detector. The thread ends after the first reported
 * deadlock or on any error from the management API, and never loops if the bean could not be
 * obtained. DefaultCallback prints a report to standard error, and main stages a two-thread
 * deadlock to exercise it.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import org.welrano.common.log.EventTrace;
import org.welrano.common.log.LogEntry;
import org.welrano.common.log.LogFormatter;

/** Detects deadlocks in threads.
 * Provides default deadlock reporting and callbacks to allow for custom handling.
 */
public class DeadlockDetector extends Thread {
    /**
     * Milliseconds between checks: 30000, i.e. 30 seconds.
     */
    private static final int DETECTION_PERIOD = 30000;
    private ThreadMXBean threadMxBean;
    private final Callback callback;
    private static final Object lock = new Monitor("DeadlockDetector");

    /** Creates a DeadlockDetector.
     * @param callback is called on deadlock detection
     */
    public DeadlockDetector(Callback callback) {
        super("Deadlock detector");
        super.setPriority(MIN_PRIORITY);
        super.setDaemon(true);
        this.callback = callback;
        try {
            // Left null on failure, which makes run exit at once.
            this.threadMxBean = ManagementFactory.getThreadMXBean();
        } catch(Throwable ex) {
            Debug.error(ex);
            Debug.warn("Deadlock detection is not supported (see previous error) and has been disabled");
            threadMxBean = null;
        }
    }

    @Override
    public void run() {
        while(threadMxBean != null) {
            synchronized(lock) {
                try {
                    // Returns when the period elapses or when detectDeadlocksNow calls notifyAll.
                    lock.wait(DETECTION_PERIOD);
                } catch(InterruptedException ex) {
                    // An interrupt is only logged; a check still runs and the loop continues.
                    Debug.warn(ex);
                }
            }
            try {
                // Stops after one report, so the same deadlock is not reported every period.
                if (detectDeadlocks()) break;
            } catch(Throwable ex) {
                Debug.error(ex);
                Debug.warn("Deadlock detection is not supported (see previous error) and has been disabled");
                break;
            }
        }
    }

    public static void detectDeadlocksNow() {
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    private boolean detectDeadlocks() {
        final long[] ids = threadMxBean.findMonitorDeadlockedThreads();
        // findMonitorDeadlockedThreads returns null when no thread is deadlocked.
        if (ids == null || ids.length == 0) return false;

        final ThreadInfo[] threads;

        if (Platform.isBelowJava16()) {
            // Integer.MAX_VALUE as the maximum depth requests full stack traces.
            threads = threadMxBean.getThreadInfo(ids, Integer.MAX_VALUE);
        } else {
            // The three-argument getThreadInfo is called reflectively. Its true flags also request
            // locked monitors and ownable synchronizers, which DefaultCallback prints.
            threads = (ThreadInfo[])ReflectUtils.invokeMethod(
                ThreadMXBean.class, threadMxBean, "getThreadInfo",
                new Class[]{ long[].class, boolean.class, boolean.class },
                new Object[]{ ids, true, true } );
        }
        if (threads == null) return false;

        // The callback runs on the detector thread itself.
        callback.threadsDeadlocked(threads);
        return true;
    }

    public static interface Callback {
        void threadsDeadlocked(ThreadInfo[] threads);
    }

    public static class DefaultCallback implements Callback {
        @Override
        public void threadsDeadlocked(ThreadInfo[] threads) {
            System.err.println("*** Deadlock detected ***");
            for(ThreadInfo thread : threads) {
                // getThreadInfo yields null entries for threads that are no longer alive.
                if (thread == null) continue;
                System.err.println("Thread " + thread.getThreadId() + ": " + thread.getThreadName());

                System.err.println(" Stack Trace:");

                final StackTraceElement[] stack = thread.getStackTrace();
                if (stack != null) for(StackTraceElement item : stack) System.err.println("  " + item.toString());

                if (!Platform.isBelowJava16()) {

                    System.err.println(" Monitors:");
                    Object[] monitors = (Object[])ReflectUtils.invokeMethod(ThreadInfo.class, thread, "getLockedMonitors", new Class[]{}, new Object[]{} );
                    if (monitors != null) for(Object monitor : monitors) System.err.println("  " + monitor.toString());

                    System.err.println(" Locks:");
                    Object[] locks = (Object[])ReflectUtils.invokeMethod(ThreadInfo.class, thread, "getLockedSynchronizers", new Class[]{}, new Object[]{} );
                    if (locks != null) for(Object lock : locks) System.err.println("  " + lock.toString());

                }

                final String lockName = thread.getLockName();
                if (lockName != null) {
                    System.err.println(" Blocked on " + lockName);
                }
                final long blockedBy = thread.getLockOwnerId();
                // getLockOwnerId is -1 when no thread owns the awaited lock.
                if (blockedBy >= 0) {
                    System.err.println(" Blocked by thread " + blockedBy);
                }
            }


            System.err.println("*** Event log ***");
            // Appends the recorded event log entries after the thread details.
            List<LogEntry> logEntries = EventTrace.getLogEntries();
            for (LogEntry entry : logEntries) {
                System.err.println(entry.toString());
            }


            System.err.println("*** End of Deadlock report ***");
        }
    }

    public static void main(String[] args) {
        LogFormatter.setup();

        DeadlockDetector dld = new DeadlockDetector(new DefaultCallback());
        dld.start();


        final Object lock1 = new Object();
        final Object lock2 = new Object();

        // Each thread takes one lock and sleeps 2 s so the other can take its lock. It then
        // requests the other's lock, forming a cycle because the two acquire in opposite order.
        Thread t1 = new Thread() {
            @Override
            public void run() {
                synchronized(lock1) {
                    ThreadUtils.sleep(2000);
                    synchronized(lock2) {
                        ThreadUtils.sleep(2000);
                    }
                }
            }
        };

        Thread t2 = new Thread() {
            @Override
            public void run() {
                synchronized(lock2) {
                    ThreadUtils.sleep(2000);
                    synchronized(lock1) {
                        ThreadUtils.sleep(2000);
                    }
                }
            }
        };

        Debug.debug("Starting thread 1");
        Debug.debug("Starting thread 2");
        t1.start();
        t2.start();
        // Each join times out after 10 s because the threads never finish. Being non-daemon, they
        // keep the JVM alive until the detector's first check, about 30 s after start, reports
        // them.
        ThreadUtils.join(t1, 10000L);
        ThreadUtils.join(t2, 10000L);

    }

}
