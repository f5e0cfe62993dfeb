package com.melnodor.sb.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A utility for running a program in another process and handling its
 * output and error streams, built on {@link ProcessBuilder}.
 * Similar to {@link ProcessReader}.
 */
public class ProgramUse {
    /**
     * A description string to be present in diagnostic and error messages,
     * such as "Database load" or "Index created".
     */
    final String description;
    
    private final Logger runLogger;
    /**
     * Either null, a PrintStream or an org.slf4j Logger; see newLineWriter.
     */
    private final Object programLogger;
    private ProcessBuilder pb;
    /**
     * Replaced by each run(); handler threads use it to destroy the process on a pattern match.
     */
    private Process process;
    private Pattern interruptPattern;
    private final List<Thread> handlerThreads = new ArrayList<>();

    interface LineWriter {
        void lwWriteLine(String line);
    }
    
    LineWriter newPrintStreamLineWriter(final PrintStream ps) {
        return new LineWriter() {
            @Override
            public void lwWriteLine(String line) {
                ps.println(line);
                // Flush every line so output appears as it arrives.
                ps.flush();
            }
        };
    }
    
    LineWriter newLogErrorLineWriter(final Logger prgLogger) {
        return new LineWriter() {
            @Override
            public void lwWriteLine(String line) {
                prgLogger.error(line);
            }
        };
    }
    
    LineWriter newLogInfoLineWriter(final Logger prgLogger) {
        return new LineWriter() {
            @Override
            public void lwWriteLine(String line) {
                prgLogger.info(line);
            }
        };
    }
    
    private LineWriter newLineWriter(Object l, boolean isErrorOutput) {
        if (null == l)
            return newPrintStreamLineWriter(isErrorOutput ? System.err : System.out);
        if (l instanceof PrintStream)
            return newPrintStreamLineWriter((PrintStream) l);
        
        // Any other non-null type fails here with ClassCastException, which happens in run() after
        // the process has already started.
        Logger logger = (Logger) l;
        if (isErrorOutput)
            return newLogErrorLineWriter(logger);
        return newLogInfoLineWriter(logger);
    }
    
    private Runnable newOutputHandler(InputStream is, Object l, boolean isErrorOutput) {
        // Decodes the stream with the platform default charset.
        final BufferedReader bri = new BufferedReader(new InputStreamReader(is));        
        final LineWriter lw = newLineWriter(l, isErrorOutput);
        return new Runnable() {
            @Override
            public void run() {
                String line;
                try {
                    while ((line = bri.readLine()) != null) {
                        // The line is written before the pattern check, so a matching line still
                        // reaches the output.
                        lw.lwWriteLine(line);
                        if (interruptPattern != null) {
                            if (interruptPattern.matcher(line).find()) { 
                                lw.lwWriteLine("Got a line matching the pattern " + interruptPattern);
                                // Every matching line calls destroy again; lines already buffered
                                // may still be written until the stream ends.
                                process.destroy();
                            }
                        }
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bri.close();
                    } catch (IOException e) {}
                }
            }
        };
    }
    
    private void handleProcessStream(String threadName, InputStream is, 
                                     Object l, boolean isErrorOutput) {
        Runnable handler = newOutputHandler(is, l, isErrorOutput);
        // The thread is kept so that run() can join it before returning.
        var thread = new Thread(handler, threadName); 
        handlerThreads.add(thread);
        thread.start();
    }

    /**
     * Create a ProgramUse.
     * 
     * @param description A description string to be present in diagnostic 
     *                    and error messages, such as "Database load" 
     *                    or "Index created".
     *                    
     * @param args The process builder arguments to run the program.
     * 
     * @param logger A {@link org.slf4j.Logger} for diagnostic messages.
     * @param programLogger If this is an {@link org.slf4j.Logger}, redirect the 
     *                  program's output and error streams to this logger. 
     *                  If {@code programLogger} is a {@link java.io.PrintStream}, 
     *                  output is directly written to that stream. If {@code programLogger} 
     *                  is {@code null}, the program inherits this process's
     *                  standard input, output and error.
     */
    public ProgramUse(String description, List<String> args,
                        Logger logger, Object programLogger) {
        this.description = description;
        this.runLogger = logger;
        this.programLogger = programLogger;
        pb = new ProcessBuilder(args);
        // With no programLogger the child shares this process's streams, so run() starts no
        // handler threads.
        if (null == this.programLogger)
            pb.inheritIO();
    }
    
    /**
     * Set an interrupt pattern. When a line of the program's output matches
     * it, the process is destroyed.
     * @param pattern a Pattern or null
     */
    public void setInterruptPattern(Pattern pattern) {
        interruptPattern = pattern;
    }

    /**
     * Add/replace an environment variable for the program (called before run()).
     * @param name The name of the new or updated environment variable.
     * @param value The value of the new or updated environment variable.
     */
    public void setEnvironmentVariable(String name, String value) {
        // Only affects processes started after this call, since ProcessBuilder takes the
        // environment at start.
        pb.environment().put(name, value);
    }
    
    /**
     * Remove an environment variable for the program (called before run()).
     * @param name The name of the environment variable to remove. 
     * If the environment variable does not exist, this method has no effect.
     */
    public void removeEnvironmentVariable(String name) {
        pb.environment().remove(name);
    }
    
    /**
     * Get the program's environment in preparation for changes (also called before run()).
     * @return The program's environment variable mapping.
     */
    public Map<String, String>getEnvironment() {
        return pb.environment();
    }

    /**
     * Connect the program's input stream.
     * @param source As per {@link ProcessBuilder#redirectInput(ProcessBuilder.Redirect)}.
     */
    public void redirectInput(ProcessBuilder.Redirect source) {
        pb.redirectInput(source);
    }

    /**
     * Set the program's working directory.
     * @param directory Path to the working directory for the program.
     */
    public void setWorkingDirectory(File directory) {
        pb.directory(directory);
    }
    
    /**
     * Run the program until it completes.
     * @return The program's exit status, or 255 if the wait was interrupted.
     */
    public int run() throws IOException {
        try {
            // Each call starts a new process and replaces the previous one in the field.
            handlerThreads.clear();
            process = pb.start();
            if (null != programLogger) {
                handleProcessStream(this.description + ": standard output",
                                    process.getInputStream(),
                                    programLogger, false);
                handleProcessStream(this.description + ": error output",
                                    process.getErrorStream(),
                                    programLogger, true);
            }

            int status = process.waitFor();
            for (Thread t : handlerThreads)
                t.join();
            return status;
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller. The process is not destroyed, and 255
            // cannot be told apart from a real exit status of 255.
            Thread.currentThread().interrupt();
            return 255;
        }
    }
}
