package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple Class to abstract the creation of asynchronous processors <br>
 * <code>runInThread(Callable&lt;T&gt;)</code> creates and starts a thread
 * that returns an instance of <code>Future</code><br>
 * <code>blockingRunInThread(Callable&lt;T&gt;)</code> creates and starts a
 * thread and waits on the result and then returns it.
 */
public class ThreadUtil {
    /**
     * A ThreadFactory which informs the ThreadRegister when threads are started and finished.
     */
    public static class RegisteringThreadFactory implements ThreadFactory {
        private final ThreadRegister registrar;
        
        public RegisteringThreadFactory(ThreadRegister registrar) {
            this.registrar = registrar;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The subclass overrides run so that registering happens on the new thread itself.
            // finally unregisters even when r throws.
            return new Thread(r) {
                @Override
                public void run() {
                    registrar.registerThread(this.getName());
                    try {
                        super.run();
                    } finally {
                        registrar.unregisterThread();
                    }
                }
            };
        }
    }
    /**
     * Shared by all Processors; it is advanced only when a register is given, numbering the names
     * passed to it.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private static class Processor<T> extends Thread {
        private final Runnable runnable;
        private final ThreadRegister threadRegister;

        private Processor(Runnable runnable, ThreadRegister threadRegister) {
            this.runnable = runnable;
            this.threadRegister = threadRegister;
        }

        @Override
        public void run() {
            if (threadRegister != null) {
                // The register gets "Processor:N", not the Thread's own name.
                threadRegister.registerThread("Processor:" + counter.incrementAndGet());
            }

            try {
                // runnable is a FutureTask, which stores any failure of the callable for get(), so
                // this normally returns.
                runnable.run();
            } finally {
                if (threadRegister != null) {
                    threadRegister.unregisterThread();
                }
            }
        }
    }

    /**
     * Runs the runnable in its own thread as a Processor. This will present any
     * unchecked exceptions or errors as the cause of the ExecutionException
     * when Future.get() is called.
     * 
     * @param runnable
     *            to run in its own thread of the Processor class.
     * @return a Future for the processor running.
     */
    public static <T> Future<T> runInThread(final Runnable runnable) {
        // The wrapper returns null, so get() on this Future yields null once the runnable
        // completes.
        return runInThread(new Callable<T>() {
            public T call() throws Exception {
                runnable.run();
                return null;
            }
        }, null);
    }

    /**
     * Runs the callable in its own thread as a Processor. This will present any
     * unchecked exceptions or errors as the cause of the ExecutionException
     * when Future.get() is called.
     * 
     * @param callable
     *            to run in its own thread of the Processor class.
     * @return a Future for the result of the processor running.
     */
    public static <T> Future<T> runInThread(Callable<T> callable) {
        return runInThread(callable, null);
    }

    /**
     * Runs the callable in its own thread as a Processor. This will present any
     * unchecked exceptions or errors as the cause of the ExecutionException
     * when Future.get() is called.<br>
     * If the ThreadRegister is set, the threads started and finished will be reported there.
     * 
     * @param callable
     *            to run in its own thread of the Processor class.
     * @param threadRegister The ThreadRegister, or null
     * @return a Future for the result of the processor running.
     */
    public static <T> Future<T> runInThread(Callable<T> callable, ThreadRegister threadRegister) {
        FutureTask<T> future = new FutureTask<T>(callable);
        Processor<T> t = new Processor<T>(future, threadRegister);
        t.start();
        return future;
    }

    /**
     * Runs the callable in its own thread of the Processor Class. This call
     * blocks until the instance of Callable is complete. Unchecked exceptions,
     * errors and StreamBaseExceptions thrown by the callable are rethrown
     * directly.
     * 
     * @param callable
     *            to run in its own thread of the Processor class.
     * @return the result of the processor running.
     * @throws StreamBaseException
     *             if the processor was interrupted or failed.
     * 
     */
    public static <T> T blockingRunInThread(final Callable<T> callable) throws StreamBaseException {
        return blockingRunInThread(callable, null);
    }

    /**
     * Runs the callable in its own thread of the Processor Class. This call
     * blocks until the instance of Callable is complete. Unchecked exceptions,
     * errors and StreamBaseExceptions thrown by the callable are rethrown
     * directly.
     * 
     * @param callable
     *            to run in its own thread of the Processor class.
     * @return the result of the processor running.
     * @throws StreamBaseException
     *             if the processor was interrupted or failed.
     * 
     */
    public static <T> T blockingRunInThread(final Callable<T> callable, ThreadRegister threadRegister) throws StreamBaseException {
        Future<T> result = runInThread(callable, threadRegister);
        try {
            return result.get();
        } catch (InterruptedException e) {
            // The processor thread is not cancelled and keeps running.
            throw new StreamBaseException("Processor was Interrupted", e);
        } catch (ExecutionException e) {
            // StreamBaseException, unchecked exceptions and errors are rethrown as they are. Any
            // other cause is wrapped.
            if (e.getCause() instanceof StreamBaseException) {
                throw (StreamBaseException) e.getCause();
            } else if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            } else if (e.getCause() != null) {
                throw buildExceptionMessage(e.getCause());
            } else {
                // With no cause, the ExecutionException itself is wrapped.
                throw buildExceptionMessage(e);
            }
        }
    }

    private static StreamBaseException buildExceptionMessage(Throwable e) {
        // If the message is empty, the class name is used, e.g. "Processor failed:
        // java.lang.IllegalStateException".
        String message = Util.isEmpty(e.getMessage()) ? e.getClass()
                .getName() : e.getMessage();
        return new StreamBaseException("Processor failed: " + message, e);
    }
}
