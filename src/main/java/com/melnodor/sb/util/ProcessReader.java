package com.melnodor.sb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** 
 * Wrapper class around {@link Process} which actively reads stdout/stderr of the 
 * given process.  The buffers can be accessed through the various getStd* methods.  
 */
public final class ProcessReader {
    /**
     * The outer class runs one reader per stream, so stdout and stderr go to separate buffers and
     * their relative order is lost.
     */
    private Process process;
    private ThreadReader outReader;
    private ThreadReader errReader;
    private String prefix;
    
    /**
     * Background thread that copies one stream of the process, line by line, into its own buffer
     * until end of stream.
     */
    private final class ThreadReader extends Thread {
        private Reader reader;
        /**
         * StringBuffer is synchronized because the reader thread appends while callers read and
         * delete from other threads.
         */
        private StringBuffer outputBuffer;
        /**
         * Counted down once, when run starts; waitForStart blocks on it.
         */
        private CountDownLatch waitForStart = new CountDownLatch(1);
        /**
         * Shared empty result for getAndRemoveOutputLines when no complete line is buffered.
         */
        private final String[] noData = new String[0];
        
        private void drainReader() throws IOException {
            String line;
            // Each line is stored with Util.LINE_SEPARATOR in place of its own terminator, so
            // "a\r\n" and "a\n" are stored alike. The loop ends only at end of stream or on an
            // IOException.
            var br = new BufferedReader(this.reader);
            while((line = br.readLine()) != null) {
                // The prefix, when set, goes in front of every line, not once per buffer.
                if (prefix != null) {
                    outputBuffer.append(prefix);
                }                
                // Line and separator are two appends, so a caller can briefly see a line without
                // its separator; getAndRemoveOutputLines copes by cutting at the last separator.
                outputBuffer.append(line).append(Util.LINE_SEPARATOR);
            } 
        }
        
        public ThreadReader(Reader reader) {
            this.reader = reader;
            this.outputBuffer = new StringBuffer();
        }
        
        /** 
         * Drains reader thread into outputBuffer.
         */
        @Override
        public void run() {
            // Signal before draining, so a returned waitForStart means the thread is running, not
            // that any output has arrived.
            waitForStart.countDown();
            try {
                drainReader();
            } catch (IOException e) {
                // An IOException, including one caused by close, just ends this thread and is only
                // logged.
                Msg.debug("drainReader failed: {0}", e);
            }
        }
        
        /**
         *  Wait until the reader has started in the background.
         */
        public void waitForStart() {
            try {
                waitForStart.await();
            } catch (InterruptedException e) {
                // The interrupt is logged and dropped, so the caller's interrupt flag is cleared
                // and this may return before the thread has started.
                Msg.debug(e);
            }
        }
        
        /**
         * Once invoked, this method <b>must</b> be called again to retrieve more output
         * from the process.
         * 
         * @return A {@link CharSequence} containing all output from process.  The return
         * value is reflective of the internal buffer at the time of the invocation.  Further
         * invocations are necessary to see what the process is doing. 
         */
        public CharSequence getOutput() {
            // Returns the live buffer itself, so later appends and removals show through the
            // returned value.
            return outputBuffer;
        }
        
        /**
         * Retrieve, and remove, this reader's set of data from the current buffer.  
         * 
         * @return A {@link CharSequence} containing only those data that have arrived in 
         * the output buffer since the last call to this method.
         */
        public CharSequence getAndRemoveOutput() {
            // Appends only ever go to the end, so text arriving after this length is read lies
            // past currentEnd and stays for the next call.
            int currentEnd = outputBuffer.length();
            var retSeq = outputBuffer.subSequence(0, currentEnd);
            outputBuffer.delete(0, currentEnd);
            return retSeq;
        }
        
        /**
         * Once invoked, this method <b>must</b> be called again to retrieve more output
         * from the process.
         * 
         * @return A {@link String[]} containing all output from process, one line per
         * element.  The return value is reflective of the internal buffer at the time of 
         * the invocation.  Further invocations are necessary to see what the process is doing. 
         */
        public String[] getOutputLines() {
            // String.split drops trailing empty strings, so the final separator adds no empty
            // element; an empty buffer still gives one element, "".
            return outputBuffer.toString().split(Util.isRunningOnWindows() ? "\r\n" : "\n"); 
        }
        
        /**
         * Retrieve, and remove, this reader's set of data from the current buffer, 
         * one line per {@link String}.  
         * 
         * @return A {@link String[]} containing only those data that have arrived in the output
         * buffer since the last call to this method. 
         */
        public String[] getAndRemoveOutputLines() {
            // Only whole lines are taken. With "\n" as separator, "a\nb\nc" gives lineEnd 3,
            // returns {"a", "b"} and leaves "c" buffered.
            int lineEnd = outputBuffer.lastIndexOf(Util.isRunningOnWindows() ? "\r\n" : "\n");
            if (lineEnd == -1) {
                return noData;
            }
            var retArray = outputBuffer.substring(0, lineEnd).toString().split(Util.isRunningOnWindows() ? "\r\n" : "\n");
            // Delete the separator too, so the next call starts at the next line.
            outputBuffer.delete(0, lineEnd + (Util.isRunningOnWindows() ? "\r\n" : "\n").length());
            return retArray;   
        }
        
        /**
         * Closes this reader, and signals the background thread to terminate.  
         */
        public void close() {
            // A blocking read does not end on interrupt; closing the reader is what stops
            // drainReader.
            this.interrupt();
            try {
                this.reader.close();
            } catch (IOException ignored) {}
            Util.join(this);
        }
    }

    /**
     * Set only by waitFor() once the process has exited; waitFor(long) reads it to decide its
     * result.
     */
    private AtomicBoolean processFinished = new AtomicBoolean(false);
    
    /**
     * Creates a ProcessReader for given process.  This reader reads from process' stdout and 
     * stderr, and writes to its stdin, and allows programmatic access to each.
     * 
     * @param pr A {@link Process} to wrap.
     */
    public ProcessReader(final Process pr, String prefix) {        
        this.process = pr;
        this.prefix = prefix;
        // Both streams are drained at once, so the process cannot stall writing to a full, unread
        // pipe.
        outReader = new ThreadReader(new InputStreamReader(this.process.getInputStream()));
        errReader = new ThreadReader(new InputStreamReader(this.process.getErrorStream()));
        outReader.start();
        errReader.start();
        // The constructor returns only after both reader threads are running.
        outReader.waitForStart();
        errReader.waitForStart();
    }
    
    public ProcessReader(final Process pr) {
        this(pr, null);
    }
        
    /**
     * Blocks until the wrapped process completes, regardless of exit status.  
     * @throws InterruptedException 
     */
    public void waitFor() throws InterruptedException {
        try {
            this.process.waitFor();
            // Set before the readers are joined, so waitFor(long) can report true while output is
            // still being drained.
            processFinished.set(true);
        } finally {
            // Readers are joined even if the wait is interrupted, and the nested finally joins
            // stderr even if joining stdout throws. Readers end only at end of stream, so these
            // joins wait for the process's streams to close.
            try {
                this.outReader.join();
            } finally {
                this.errReader.join();
            }
        }
    }
    
    /**
     * Blocks until the specified number of milliseconds has passed,
     * if the process has not exited in that time.  Immediately returns 
     * <code>true</code> if the process already exited.
     * 
     * If the value of <code>timeout</code> is 0, this call is identical
     * to {@link #waitFor()}.
     * 
     * @param timeout Time in milliseconds to wait for process to exit.
     * @return {@code true} if the process exits on its own before timeout
     * expires, {@code false} otherwise.
     * 
     * @throws InterruptedException
     */
    public boolean waitFor(final long timeout) throws InterruptedException {
        boolean ret = false;
        
        if (processFinished.get())
            ret = true;
        else {
            if (0 == timeout) {
                this.waitFor();
                ret = true;
            }
            else {
                // The blocking wait runs on a helper thread so that join(timeout) can bound it.
                Thread waitFor = new Thread() {
                    @Override
                    public void run() {
                        try {
                            ProcessReader.this.waitFor();
                        } catch (InterruptedException e) {
                            Msg.debug(e);
                        }
                    }
                };
                waitFor.start();
                // A negative timeout makes join throw IllegalArgumentException, after the helper
                // has already started.
                waitFor.join(timeout);
                // The flag is checked, not whether the helper finished, so true means the process
                // exited even if output is still being read.
                if (processFinished.get())
                    ret = true;
                else{
                    // Only the helper is interrupted; the process keeps running and is not
                    // destroyed.
                    waitFor.interrupt();
                    ret = false;
                }
            }
        }
        return ret;
    }
    
    /**
     * @return Exit value of the wrapped process.
     * 
     * @see Process#exitValue()
     */
    public int exitValue() {        
        // Throws IllegalThreadStateException if the process has not exited yet.
        return this.process.exitValue();
    }
    
    /**
     * Once invoked, this method <b>must</b> be called again to retrieve more output
     * from the process.
     * 
     * @return A {@link CharSequence} containing all stdout from running process.  The return
     * value is reflective of the internal buffer at the time of the invocation.  Further
     * invocations are necessary to see what the process is doing.
     */
    public CharSequence getStdOut() {
        return this.outReader.getOutput();
    }
    
    /**
     * Retrieve, and remove, this reader's set of data from the current buffer.  
     * 
     * @return A {@link CharSequence} containing only those data that have arrived in 
     * the output buffer since the last call to this method.
     */
    public CharSequence getAndRemoveStdOut() {
        return this.outReader.getAndRemoveOutput();
    }
    
    /**
     * Access internal buffer for debugging purposes.
     * 
     * Once invoked, this method <b>must</b> be called again to retrieve more output
     * from the process.
     * 
     * @return A {@link CharSequence} containing all stderr from the running process.  The return
     * value is reflective of the internal buffer at the time of the invocation.  Further
     * invocations are necessary to see what the process is doing.
     */
    public CharSequence getStdErr() {
        return this.errReader.getOutput();
    }
    
    /**
     * Retrieve, and remove, this reader's set of data from the current buffer.
     * 
     * @return A {@link CharSequence} containing only those data that have arrived in 
     * the output buffer since the last call to this method.
     */
    public CharSequence getAndRemoveStdErr() {
        return this.errReader.getAndRemoveOutput();
    }
    
    /**
     * Once invoked, this method <b>must</b> be called again to retrieve more output
     * from the process.
     * 
     * @return A {@link String[]} containing all stdout from the running process, one
     * line per element.  The return value is reflective of the internal buffer at 
     * the time of the invocation.  Further invocations are necessary to see what 
     * the process is doing.
     */
    public String[] getStdOutLines() {
        return this.outReader.getOutputLines();
    }
    
    
    /**
     * Retrieve, and remove, this reader's set of data from the current buffer.
     * 
     * @return A {@link String[]} containing all stdout from the running process, one
     * line per element.  The return value is reflective of the internal buffer at 
     * the time of the invocation.  Further invocations are necessary to see what 
     * the process is doing.
     */
    public String[] getAndRemoveStdOutLines() {
        return this.outReader.getAndRemoveOutputLines();
    }
    
    /**
     * Once invoked, this method <b>must</b> be called again to retrieve more output
     * from the process.
     * 
     * @return A {@link String[]} containing all stderr from the running process, one
     * line per element.  The return value is reflective of the internal buffer at 
     * the time of the invocation.  Further invocations are necessary to see what 
     * the process is doing.
     */
    public String[] getStdErrLines() {
        return this.errReader.getOutputLines();
    }
    
    /**
     * Retrieve, and remove, this reader's set of data from the current buffer.
     * 
     * @return A {@link String[]} containing all stderr from the running process, one
     * line per element.  The return value is reflective of the internal buffer at 
     * the time of the invocation.  Further invocations are necessary to see what 
     * the process is doing.
     */
    public String[] getAndRemoveStdErrLines() {
        return this.errReader.getAndRemoveOutputLines();
    }
    
    /**
     * @return {@link OutputStream} to stdin of wrapped process.
     * 
     * @see Process#getOutputStream()
     */
    public OutputStream getStdIn() {        
        return this.process.getOutputStream();
    }
    
    /**
     * Terminate process and close streams.
     * 
     * @see Process#destroy()
     */
    public void destroy() {
        // Destroy first so the process's streams end; close then interrupts, closes and joins each
        // reader, and stdin is closed last.
        this.process.destroy();        
        this.outReader.close();
        this.errReader.close();
        Util.close(this.getStdIn());
    }
    
    /**
     * @return The wrapped {@link Process} object.
     */
    public Process getProcess() {
        return this.process;
    }
}
