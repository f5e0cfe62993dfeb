/*
 * Connects to a StreamBase server's monitor and turns each monitoring snapshot into flat, tagged
 * rows for operators, operator descriptions, queues, threads, streams, system figures, garbage
 * collectors and client connections, written as CSV, as HTML, or handed to an embedding caller.
 * snapshotReceived copies each snapshot into small record objects kept in sorted sets. printStats
 * filters those records by zero activity, name patterns and thresholds, and emits one row per
 * survivor through an OutputFormat. A PrintThread either drains a queue of per-snapshot bundles or
 * wakes on a fixed interval to print the latest sets, while collectStats blocks on the monitor
 * until it ends. main parses command-line options into static settings and instance flags, then
 * starts collection; CSV file output can roll by size or by time.
 */
package com.melnodor.sb.apps;

import org.apache.commons.cli.Option;
import org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseAdminClient.ListConnectionArgument;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.monitor.ModuleInfo;
import com.melnodor.sb.monitor.ModuleInfo.QueueInfo;
import com.melnodor.sb.monitor.MonitorListener;
import com.melnodor.sb.monitor.OperatorInfo;
import com.melnodor.sb.monitor.Snapshot;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.monitor.StreamInfo;
import com.melnodor.sb.monitor.SystemInfo;
import com.melnodor.sb.monitor.SystemInfo.GCInfo;
import com.melnodor.sb.monitor.ThreadInfo;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Acts as the monitor listener itself. One instance holds the most recent snapshot data and the
 * output formatter, and its header flags make each legend row print once per instance.
 */
public class FlatProfile implements MonitorListener {

	/**
	 * Minimum values for the -S, -I, -O and -C options, where -1 disables a threshold. When any
	 * threshold is enabled, an operator row is kept if it meets at least one enabled threshold.
	 */
	private static int sizeThreshold = -1;
	private static int inputThreshold = -1;
	private static int outputThreshold = -1;
	private static int timeThreshold = -1;

	/**
	 * Row tags written as the first column of each row. StudioOutputFormat keys on OPERATOR_TAG,
	 * and the stream tag differs from the system tag only by case.
	 */
	public static final String OPERATOR_TAG = "O";
	public static final String DESCRIBE_TAG = "D";
	public static final String QUEUE_TAG = "Q";
	public static final String THREAD_TAG = "T";
	public static final String SYSTEM_TAG = "S";
	public static final String GC_TAG = "G";
	public static final String STREAM_TAG = "s";
	public static final String CLIENT_TAG = "C";

	/**
	 * Each flag makes its '# tag=...' legend row print only before the first row of its kind for
	 * this instance, not once per snapshot.
	 */
	private boolean operatorHeaderDone		= false;
	private boolean descriptionHeaderDone	= false;
	private boolean queueHeaderDone 		= false;
	private boolean threadHeaderDone		= false;
	private boolean streamHeaderDone		= false;
	private boolean systemHeaderDone 		= false;
	private boolean GCHeaderDone 			= false;
	private boolean ClientHeaderDone 		= false;
	/**
	 * Server status lines gathered in main before the formatter is built, so that CSVOutput can
	 * write them into its file header.
	 */
	private static String[] statusInfo		= null;
	/**
	 * Roll limits set from --roll-size (in bytes) and --roll-time (in seconds); zero turns that
	 * kind of rolling off.
	 */
	private static int rollSizeBytes = 0;
	private static int rollTimeSec = 0;
	/**
	 * Output file path. It stays null for stdout, which makes CSVOutput.flush skip rolling.
	 */
	private static String filename;	
	/**
	 * clientPeriod is the --client-info interval counted in printStats calls, and clientCount
	 * counts calls since the last client dump; both are static and so shared by all instances.
	 */
	private static int clientPeriod = 0;
	private static int clientCount = 0;

	/**
	 * Maps each -F value to its formatter class; the enum constant name is the accepted option
	 * text.
	 */
	enum Format {
		csv(CSVOutput.class),
		html(HTMLOutput.class);

		/**
		 * Each constant keeps its own target stream, which defaults to stdout and is replaced by
		 * setOutput.
		 */
		private PrintStream out = System.out;
		private Class<? extends OutputFormat> formatClass;
		Format (Class<? extends OutputFormat> fc) {
			this.formatClass = fc;
		}

		/**
		 * Reflectively calls the formatter's PrintStream constructor with this constant's stream,
		 * so each formatter class needs a public constructor taking a PrintStream.
		 */
		public OutputFormat makeFormatter()throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
			return formatClass.getConstructor(PrintStream.class).newInstance(out);
		}

		public void setOutput(PrintStream ps) {
			out = ps;
		}
	}

	/**
	 * Background printer started by collectStats when sleepTime is non-zero.
	 */
	private class PrintThread extends Thread {

		/**
		 * -1 means print every snapshot from printQueue; any other value is the wait in
		 * milliseconds between prints of the latest snapshot.
		 */
		long sleepTime;

		public LinkedBlockingQueue<StatBundle> printQueue = new LinkedBlockingQueue<StatBundle>();

		PrintThread(long st) {
			super("SBProfilePrintThread");
			sleepTime = st;
		}

		public void run() {
			// Keeps running after done is set until the queued bundles are drained, so snapshots
			// received before the monitor stopped are still printed.
			while (!done || !printQueue.isEmpty()) {
				StatBundle stats = null;
				if (sleepTime == -1) {
					try {
						// A bounded poll rather than take lets the loop re-check done every 250 ms
						// and exit once the monitor has stopped.
						if ( (stats = printQueue.poll(250, TimeUnit.MILLISECONDS )) == null ) {
							continue;
						}
					} catch (InterruptedException e) {
						continue;
					}
				} else {
					// Interval mode leaves stats null, which makes printStats copy the live sets
					// instead of reading a bundle.
					Util.sleep(sleepTime);
				}
				try {
					printStats(stats);
				} catch (IOException e) {
					Msg.error(e);
				}
			}

		}
	}
	
	/**
	 * Sink for rows built by printStats. For each snapshot it receives printHeaders, then the
	 * rows, then printFooter, then flush.
	 */
	interface OutputFormat {

		public abstract void printHeaders(String ... columnNames) throws IOException;

		public abstract void printRow(String ... columns) throws IOException;

		/**
		 * Used for legend rows and for thread, stream, system, GC and client rows; a format may
		 * drop these.
		 */
		public abstract void printOptionalRow(String... columns)
				throws IOException;

		public abstract void printFooter(int zeroOps) throws IOException;

		public abstract void flush();

		public abstract void close();

	}

	/**
	 * Writes each printStats call as a complete HTML document holding one table. Optional rows are
	 * ignored, so only operator, description and queue rows appear.
	 */
	static class HTMLOutput implements OutputFormat {

		PrintStream out;

		public HTMLOutput(PrintStream ps) {
			this.out = ps;
		}

		/**
		 * Ignores the passed column names and uses its own fixed list as the table's heading row.
		 */
		public  void printHeaders(String ... columnNames) throws IOException {
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			out.println("<html> <head>");
			out.println("<title>SBD Operator Profile</title>");
			out.println("<h1>SBD Operator Profile</h1>");
			out.println("<p>" + new Date() + "</p>");
			out.println("</head>");
			out.println("<body>");
			out.println("<table border=\"1\" cellpadding=\"5\" cellspacing=\"2\">");
			printRow("th", getColumnNames());
		}

		public String[] getColumnNames() {
			return new String [] { "Type", "Operator/Queue Name", "Operator In/Queue Max Size", "Operator Out/Queue Current Size", "Operator Percent Time/Queue Timestamp", "Operator Time (ms)", "Operator Size", "Operator Timestamp"};
		}

		/**
		 * zeroOps counts rows suppressed as inactive, summed over operators, queues, threads and
		 * streams.
		 */
		public  void printFooter(int zeroOps) throws IOException {
			out.println("</table>");
			out.println("<hr>");
			if (zeroOps > 0) {
				out.println(Msg.format("{0} operators with zero accumulated time ignored", zeroOps));
				out.println("<hr>");
			}
			out.println("</body> </html>");
		}

		public void printRow(String ... columns) throws IOException {
			printRow("td", columns);
		}

		public void printOptionalRow(String ... columns) throws IOException {
		}

		/**
		 * colTag is th for the heading row and td for data; cell text is written as is, without
		 * HTML escaping.
		 */
		public void printRow(String colTag, String ... columns) throws IOException {
			out.println("  <tr align=\"right\">");
			for (String c : columns) {
				out.print("<" + colTag + ">" + c + "</" + colTag + ">");
			}
			out.println();
			out.println("  </tr>");
		}

		@Override
		public void flush() {
			out.flush();
		}

		@Override
		public void close() {
			// Leaves stdout open so that other output can continue after close.
			if ((out != null) && (out != System.out))
				out.close();
		}

	}
	/**
	 * Writes comma-separated rows, with '#' comment lines for file headers and legends, and rolls
	 * the output file when configured.
	 */
	static class CSVOutput implements OutputFormat {

		/**
		 * Static, so the stream currently being written is shared by every CSVOutput instance; ps
		 * is this instance's stream, which init publishes to out.
		 */
		static PrintStream out;
		/**
		 * Characters written since the last open, compared against rollSizeBytes; line separators
		 * are not counted.
		 */
		int count;
		/**
		 * Wall-clock time in milliseconds at which the time-based roll becomes due.
		 */
		long targetRollMS;
		PrintStream ps;

		public CSVOutput(PrintStream ps) {
			this.ps = ps;
			init();
		}

		/**
		 * Runs on construction and after every roll, so each new file starts with the header
		 * comments and fresh roll counters.
		 */
		private void init() {
			out = ps;
			if (statusInfo != null) {
				out.println(Msg.format("# Target information: {0}", Util.toString(statusInfo)));
			}			
			out.println(Msg.format("# Created by sbprofile {0} on host {1} at {2}", Version.VERSION_STRING, Util.getHostName(), new Date()));
			// For example, with rollTimeSec 3600, a file opened at time t rolls at the first flush
			// at or after t plus 3600000 ms.
			targetRollMS = System.currentTimeMillis() + rollTimeSec * 1000;
			count = 0;
		}

		public  void printRow(String ... columns) throws IOException {
			// For example, the columns O, op1 and 12 become 'O, op1, 12', which adds 11 to count.
			String data = Util.join(", ", columns);
			out.println(data);
			this.count += data.length();
		}

		public void printOptionalRow(String... columns) throws IOException {
			printRow(columns);
		}

		@Override
		public void close() {
			count = 0;
			targetRollMS = 0;
			if ((out != null) && (out != System.out))
				out.close();
		}

		@Override
		public void flush() {
			// Roll checks happen only here, once per printStats call, so a file can pass the size
			// limit by up to one snapshot's rows before it rolls.
			out.flush();
			if (filename != null) {
				if ((rollTimeSec != 0) && (targetRollMS <= System.currentTimeMillis()))
					rollFile();
				if ((rollSizeBytes != 0) && count > rollSizeBytes)
					rollFile();
			}
		}

		@Override
		public void printFooter(int zeroOps) throws IOException {
		}

		@Override
		public void printHeaders(String... columnNames) throws IOException {
		}

		/**
		 * Reopens the same path after Util.rollFile, choosing compression by the file suffix as
		 * main did.
		 */
		private void rollFile() {
			// Close the current output stream.
			out.close();

			// Roll the file
			Util.rollFile(filename, false, null);

			try {
				// main appends .gz for -c and .bz2 for -b, so these suffix tests reproduce the
				// chosen compression.
				if (filename.endsWith(".gz")) {
					ps = new PrintStream(new GZIPOutputStream(new FileOutputStream(filename, false)));
				}
				else if (filename.endsWith(".bz2")) {
					FileOutputStream fo = new FileOutputStream(filename, false);
					// Ant's CBZip2OutputStream does not write the 'BZ' magic bytes itself, so they
					// go straight to the file first.
					fo.write('B');
					fo.write('Z');
					ps = new PrintStream(new CBZip2OutputStream(fo));
				}
				else
					ps = new PrintStream(filename);
			} catch (FileNotFoundException e) {
				Msg.error(e);
			} catch (IOException e) {
				Msg.error(e);
			}
			// Publishes the new stream and writes the header comments into the new file.
			init();
		}
	}

	/**
	 * Copy of one operator's monitor values, taken when the snapshot arrives, so later printing
	 * does not depend on the monitor's objects.
	 */
	private class OpInfo {
		final String name;
		final int size;
		final double percentUsage;
		final long profilerUSDelta;
		final long profilerUS;
		final int in;
		final int out;
		final long totalProfilerMS;
		final String type;

		private OpInfo(OperatorInfo op) {
			this.name = op.getName();
			this.size = op.getSize();
			this.in = op.getInputTuplesEnqueuedDelta();
			this.out = op.getOutputTuplesEnqueuedDelta();
			// Converts the fraction to a percentage; for example, 0.125 becomes 12.5, later
			// formatted with at most two decimals.
			this.percentUsage = 100.0 * op.getPercentUsage();
			// profilerUSDelta is what printStats reports and tests against the time threshold;
			// profilerUS only feeds the zero-activity check.
			this.profilerUSDelta = op.getProfilerUSDelta();
			this.profilerUS = op.getProfilerUS();
			this.totalProfilerMS = op.getTotalProfilerMS();
			this.type = op.getType();
		}
	}

	private class ModInfo {
		final String name;
		final Collection<QueueInfo> queues;

		/**
		 * Stores clones of each queue record rather than the records the snapshot holds.
		 */
		private ModInfo(ModuleInfo info) {
			this.name = info.getName();
			List<QueueInfo> myQ = new ArrayList<QueueInfo>();
			for(QueueInfo q : info.queues()) {
				myQ.add((QueueInfo)q.clone());
			}
			queues = myQ;
		}
	}

	private class ThdInfo {
		final String name;
		final long userTimeDeltaUs;
		final long systemTimeDeltaUs;

		private ThdInfo(ThreadInfo info) {
			this.name = info.getName();
			this.userTimeDeltaUs = info.getUserTimeDeltaUS();
			this.systemTimeDeltaUs = info.getSystemTimeDeltaUS();
		}
	}

	/**
	 * Copy of the system-wide figures for one snapshot, including cloned garbage-collector entries
	 * for the G rows.
	 */
	private class SysInfo {
		final long maxMemory;
		final long usedMemory;
		final long freeMemory;
		final int totalNumberThreads;
		final int dequeueClientCount;
		final int timeRunning;
		List<GCInfo> gcInfo;

		private SysInfo(SystemInfo info) {
			this.maxMemory = info.getMaxMemory();
			this.usedMemory = info.getUsedMemory();
			this.freeMemory = info.getFreeMemory();
			this.totalNumberThreads = info.getTotalNumberThreads();
			this.dequeueClientCount = info.getDequeueClientCount();
			this.timeRunning = info.getTimeRunning();
			gcInfo = new ArrayList<GCInfo>();
			for(GCInfo gc : info.getGCollectors()) {
				gcInfo.add((GCInfo)gc.clone());
			}
		}
	}	

	private class StrInfo {
		final String name;
		final long totalTuples;
		final String type;

		private StrInfo(StreamInfo info) {
			this.name = info.getStreamProperties().getQualifiedName();
			// The type ends up as I, O, IO or empty, depending on the stream's direction flags.
			String t = "";
			if (info.getStreamProperties().isInputStream())
				t += "I";
			if (info.getStreamProperties().isOutputStream())
				t += "O";
			type = t;
			this.totalTuples = info.getNumTuples();
		}
	}	
	/**
	 * Holds one snapshot's records, queued for the print thread in every-snapshot mode. The sets
	 * are made fresh for each snapshot, so later snapshots do not alter a queued bundle.
	 */
	private class StatBundle {

		private final String timestamp;
		private final Set<OpInfo> opInfo;
		private final Set<ModInfo> modInfo;
		private final Set<ThdInfo> thdInfo;
		private final Set<StrInfo> strInfo;
		private final SysInfo sysInfo;

		StatBundle(String ts , Set<OpInfo> op, Set<ModInfo> mod, Set<ThdInfo> thd, Set<StrInfo> str,SysInfo sys) {
			timestamp = ts;
			opInfo = op;
			modInfo = mod;
			thdInfo = thd;
			sysInfo = sys;
			strInfo = str;
		}
	}

	/**
	 * Variant driven by an embedding caller. Its sleepTime of 0 means collectStats starts no print
	 * thread, and only operator data is enabled.
	 */
	public static class StudioFlatProfile extends FlatProfile {

		public StudioFlatProfile(StudioOutputFormat of) {
			// Zero-activity operators are printed, and no filter, queues, threads, system, streams
			// or timestamps are included. Each operator row therefore carries the six columns
			// listed by getColumnNames.
			super(of, 0, true, null, false, false, false,false, false);
		}

		/**
		 * Blocks in collectStats until the monitor stops; another thread calls pushLatestData to
		 * get output.
		 */
		public void startCollecting(StreamBaseClient client) throws StreamBaseException {
			collectStats(new StreamBaseMonitor(client));
		}

		public static String getColumnNames()[] {
			return new String[]{"Operator", "In", "Out", "Percent Time", "Time (ms)", "Size"};
		}

		/**
		 * Prints the most recent snapshot through the StudioOutputFormat; I/O errors are dropped.
		 */
		public void pushLatestData() {
			try {
				super.printStats(null);
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Adapter for embedding callers: every row except operator rows is discarded, and operator
	 * rows reach profilerData without their tag.
	 */
	public static abstract class StudioOutputFormat implements OutputFormat {

		@Override
		public void printFooter(int zeroOps) throws IOException {
		}

		@Override
		public void printHeaders(String... headers) throws IOException {
		}

		@Override
		public void printRow(String... data) throws IOException {
			if (!data[0].equals(OPERATOR_TAG)) {
				return;
			}
			// For example, O, op1, 5, 4, 12.5, 300, 2 is passed on as op1, 5, 4, 12.5, 300, 2.
			String[] removeTag = new String[data.length - 1];

			for (int i = 1; i < data.length; i++) {
				removeTag[i - 1] = data[i];
			}
			profilerData(removeTag);
		}

		@Override
		public void printOptionalRow(String... columns) throws IOException {
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

		public abstract void profilerData(String[] s);
	}

	/**
	 * Set by collectStats after the monitor returns. It is volatile because the print thread reads
	 * it to decide when to stop.
	 */
	private volatile boolean done = false;
	private final OutputFormat output;
	private final boolean printZeroOps;
	/**
	 * Null means no filtering; otherwise a row is kept if its name fully matches any one pattern.
	 */
	private final Set<Pattern> filterSet;
	private final boolean includeQueues;
	private final boolean includeThreads;
	private final boolean includeSystem;
	private final boolean includeStreams;
	private final boolean includeTimestamps;
	/**
	 * Latest snapshot's operators. snapshotReceived replaces or refills the set, and printStats
	 * copies it when it has no bundle.
	 */
	private Set<OpInfo> opInfos = makeOpInfo();
	private static Set<OpInfo> makeOpInfo() {
		// Orders by percent usage descending, then by name. Two records with the same percentage
		// and name count as one, and the TreeSet keeps the one added first.
		return Collections.synchronizedSet((new TreeSet<OpInfo>(
				new Comparator<OpInfo>() {
					@Override
					public int compare(OpInfo o1, OpInfo o2) {
						int cmp = Double.compare(o2.percentUsage, o1.percentUsage);
						if (cmp == 0) {
							return o1.name.compareTo(o2.name);
						}
						return cmp;
					}}
				)));
	}
	private Set<ModInfo> modInfos = makeModInfo();
	/**
	 * Module, thread and stream sets are ordered by name alone, so records with the same name
	 * collapse to one.
	 */
	private static Set<ModInfo> makeModInfo() {
		return Collections.synchronizedSet((new TreeSet<ModInfo>(
				new Comparator<ModInfo>() {

					@Override
					public int compare(ModInfo o1, ModInfo o2) {
						return o1.name.compareTo(o2.name);
					}
				}
				)));
	}
	private Set<ThdInfo> threadInfos = makeThdInfo();
	private static Set<ThdInfo> makeThdInfo() {
		return Collections.synchronizedSet((new TreeSet<ThdInfo>(
				new Comparator<ThdInfo>() {

					@Override
					public int compare(ThdInfo o1, ThdInfo o2) {
						return o1.name.compareTo(o2.name);
					}
				}
				)));
	}
	private Set<StrInfo> streamInfos = makeStrInfo();
	private static Set<StrInfo> makeStrInfo() {
		return Collections.synchronizedSet((new TreeSet<StrInfo>(
				new Comparator<StrInfo>() {

					@Override
					public int compare(StrInfo o1, StrInfo o2) {
						return o1.name.compareTo(o2.name);
					}
				}
				)));
	}
	/**
	 * Updated only in latest-snapshot mode; bundles carry their own SysInfo.
	 */
	private SysInfo sysInfo = null;
	private PrintThread printThread;
	private long sleepTime;
	private String snapTimestamp;
	/**
	 * Created in main for -D or --client-info. It is used for operator properties and connection
	 * listings, and close releases it.
	 */
	private StreamBaseAdminClient adminClient = null;
	/**
	 * Non-null only when -d or -D was given; each name in it has already had its D row printed.
	 */
	private HashSet<String> knownOperators = null;

	private FlatProfile(OutputFormat of, long sleepTime, boolean printZeroOps, Set<Pattern> filterSet, boolean includeQueues, boolean includeThreads, boolean includeSystem, boolean includeStreams, boolean includeTimestamps) {
		output = of;
		this.printZeroOps = printZeroOps;
		this.sleepTime = sleepTime;
		this.filterSet = filterSet;
		this.includeQueues = includeQueues;
		this.includeThreads = includeThreads;
		this.includeSystem = includeSystem;
		this.includeTimestamps = includeTimestamps;
		this.includeStreams = includeStreams;
	}

	/**
	 * Returns 7 names, or 8 with timestamps; the wording switches to combined operator/queue names
	 * when queue rows are included.
	 */
	public String[] getAdjustedColumnNames() {
		String[] args = new String[includeTimestamps ? 8 : 7];
		int i = 0;
		args[i++] = "Type";
		args[i++] = includeQueues ? "Operator/Queue Name" : "Operator";
		args[i++] = includeQueues ? "Operator Delta In/Queue Max Size" : "Delta In";
		args[i++] = includeQueues ? "Operator Delta Out/Queue Current Size" : "Delta Out";
		args[i++] = includeQueues ? "Operator Percent Time/Queue Timestamp" : "Percent Time";
		args[i++] = "Time (us)";
		args[i++] = "Size";
		if (includeTimestamps)
			args[i++] = "Timestamp";
		return args;
	}

	/**
	 * Builds and writes one snapshot's rows. stats is null for the latest live data, or a bundle
	 * taken from the print queue.
	 */
	private void printStats(StatBundle stats) throws IOException {
		Set<OpInfo> myOpInfos;
		Set<ModInfo> myModInfos;
		Set<ThdInfo> myThdInfos;
		Set<StrInfo> myStrInfos;
		SysInfo mySysInfo;
		String timestamp;	

		if (stats == null) {
			// In latest-snapshot mode, snapshotReceived clears and refills these same sets while
			// holding this monitor. Copying here therefore yields one consistent snapshot, which
			// is then printed without holding the monitor.
			synchronized (opInfos) {
				myOpInfos = makeOpInfo();
				myOpInfos.addAll(opInfos);
				myModInfos = makeModInfo();
				myModInfos.addAll(modInfos);
				myThdInfos = makeThdInfo();
				myThdInfos.addAll(threadInfos);
				myStrInfos = makeStrInfo();
				myStrInfos.addAll(streamInfos);				
				mySysInfo = sysInfo;
				timestamp = snapTimestamp;
			}
		} else {
			myOpInfos = stats.opInfo;
			myModInfos = stats.modInfo;
			myThdInfos = stats.thdInfo;
			mySysInfo = stats.sysInfo;
			myStrInfos = stats.strInfo;
			timestamp = stats.timestamp;
		}


		try {
			// Called for each snapshot; CSV ignores it, while HTML starts a new document each
			// time.
			output.printHeaders(getAdjustedColumnNames());

			int zeroOps = 0;
			for(OpInfo opInfo : myOpInfos) {
				int i;
				String args[];
				// An operator is inactive when it has no accumulated time, no tuples in or out and
				// no queued size. Unless -z was given, it is counted for the footer and skipped.
				if (!printZeroOps && opInfo.profilerUS <= 0 && opInfo.in <= 0 && opInfo.out <= 0 && opInfo.size <= 0) {
					zeroOps++;
					continue;
				}
				// matches() requires the whole name to match, so -f op will not match op1, but
				// op.* will.
				if (filterSet != null) {
					boolean found = false;
					for(Pattern pattern : filterSet) {
						Matcher match = pattern.matcher(opInfo.name);
						if (match.matches()) {
							found = true;
							break;
						}
					}
					if (!found)
						continue;
				}					
				boolean skipThreshold = false;
				// With thresholds set, a row survives if it meets any enabled one. For example,
				// with -I 100 and -C 500, an operator with 20 in and a time delta of 800 is kept,
				// and one with 20 in and a time delta of 300 is skipped.
				if (outputThreshold != -1 || inputThreshold != -1 || sizeThreshold != -1 || timeThreshold != -1) {
					skipThreshold = true;
				}
				if (skipThreshold) {
					if ((outputThreshold != -1) && (opInfo.out >= outputThreshold))
						skipThreshold = false;
					if ((inputThreshold != -1) && (opInfo.in >= inputThreshold))
						skipThreshold = false;
					if ((sizeThreshold != -1) && (opInfo.size >= sizeThreshold))
						skipThreshold = false;
					if ((timeThreshold != -1) && (opInfo.profilerUSDelta >= timeThreshold))
						skipThreshold = false;
				}						
				if (skipThreshold) {
					continue;
				}

				// In description mode, the first sighting of an operator emits its D row once,
				// before its first O row.
				if ((knownOperators != null) && !knownOperators.contains(opInfo.name)) {
					knownOperators.add(opInfo.name);
					String des = null;
					String[] props = null;
					try {
						des = opInfo.type;
						// Built-in operator types are not queried for properties; other types are
						// queried whenever an admin client exists.
						if (adminClient != null && !("map".equalsIgnoreCase(des) || "filter".equalsIgnoreCase(des) || "query".equalsIgnoreCase(des) || "union".equalsIgnoreCase(des) || "split".equalsIgnoreCase(des) || "aggregate".equalsIgnoreCase(des)))
							props = adminClient.getOperatorProperties(opInfo.name);
					} catch (StreamBaseException e) {}
					if (!descriptionHeaderDone) {
						descriptionHeaderDone = true;
						output.printOptionalRow(new String[]{"# " + DESCRIBE_TAG + "=Operator name, Description"});
					}
					// An extra properties column appears whenever an admin client exists,
					// including when it was created only for --client-info.
					args = new String[adminClient == null ? 3 : 4];
					i = 0;
					args[i++] = DESCRIBE_TAG;
					args[i++] = opInfo.name;
					args[i++] = des;
					if (adminClient != null) {
						// The properties are joined with commas inside one quoted field.
						args[i++] = String.format("null,\"%s\"",Util.join(", ", props));
					}
					output.printRow(args);
				}

				if (!operatorHeaderDone) {
					operatorHeaderDone = true;
					output.printOptionalRow(Msg.format("# {0}=Operator name, TPS In, TPS Out, Percentage in Operator, Microseconds in Operator, Size{1}",
							OPERATOR_TAG,
							includeTimestamps ? ", Timestamp" : "" ));
				}					

				args = new String[includeTimestamps ? 8 : 7];
				i = 0;
				args[i++] = OPERATOR_TAG;
				args[i++] = opInfo.name;
				// The # pattern prints whole numbers without grouping separators, so the values
				// hold no commas that would split CSV columns.
				args[i++] = MessageFormat.format("{0,number,#}",opInfo.in);
				args[i++] = MessageFormat.format("{0,number,#}",opInfo.out);
				args[i++] = MessageFormat.format("{0,number,###.##}",opInfo.percentUsage);
				args[i++] = MessageFormat.format("{0,number,#}",opInfo.profilerUSDelta);
				// A negative size is reported as N/A.
				args[i++] = opInfo.size >= 0 ? MessageFormat.format("{0,number,#}",opInfo.size) : "N/A";
				if (includeTimestamps)
					args[i++] = timestamp;
				output.printRow(args);
			}
			if (includeQueues) {
				for(ModInfo modInfo : myModInfos) {
					for(QueueInfo queInfo : modInfo.queues) {
						int i;
						String args[];

						// A queue whose maximum length is zero counts as inactive.
						if (!printZeroOps && queInfo.getMaxQueueLength() == 0) {
							zeroOps++;
							continue;
						}

						if (filterSet != null) {
							boolean found = false;
							for(Pattern pattern : filterSet) {
								Matcher match = pattern.matcher(queInfo.getName());
								if (match.matches()) {
									found = true;
									break;
								}
							}
							if (!found)
								continue;
						}					
						boolean skipThreshold = false;
						// Queues honour only the size threshold, tested against the current
						// length.
						if (sizeThreshold != -1) {
							skipThreshold = true;
						}
						if (skipThreshold) {
							if ((sizeThreshold != -1) && (queInfo.getCurrentQueueLength() >= sizeThreshold))
								skipThreshold = false;
						}
						if (skipThreshold) {
							continue;
						}
						if (!queueHeaderDone) {
							queueHeaderDone = true;
							output.printOptionalRow(Msg.format("# {0}=Queue name, Max Length, Current Length{1}",
									QUEUE_TAG,
									includeTimestamps ? ", Timestamp" : "") );
						}					

						args = new String[includeTimestamps ? 5 : 4];
						i = 0;
						args[i++] = QUEUE_TAG;
						args[i++] = queInfo.getName();
						args[i++] = MessageFormat.format("{0,number,#}", queInfo.getMaxQueueLength());
						args[i++] = MessageFormat.format("{0,number,#}", queInfo.getCurrentQueueLength());
						if (includeTimestamps)
							args[i++] = timestamp;
						output.printRow(args);
					}
				}
			}
			if (includeThreads) {
				for(ThdInfo myThdInfo : myThdInfos) {
					if (filterSet != null) {
						boolean found = false;
						for(Pattern pattern : filterSet) {
							Matcher match = pattern.matcher(myThdInfo.name);
							if (match.matches()) {
								found = true;
								break;
							}
						}
						if (!found)
							continue;
					}	
					int i;
					String[] args;

					// A thread with no CPU time in the interval is inactive. Only the time
					// threshold applies to threads, tested against user plus system microseconds.
					if (!printZeroOps && myThdInfo.userTimeDeltaUs+myThdInfo.systemTimeDeltaUs == 0) {
						zeroOps++;
						continue;
					}

					boolean skipThreshold = false;
					if (timeThreshold != -1) {
						skipThreshold = true;
					}
					if (skipThreshold) {
						if ((timeThreshold != -1) && (myThdInfo.userTimeDeltaUs+myThdInfo.systemTimeDeltaUs >= timeThreshold))
							skipThreshold = false;
					}
					if (skipThreshold) {
						continue;
					}					

					if (!threadHeaderDone) {
						threadHeaderDone = true;
						output.printOptionalRow(Msg.format("# {0}=Thread name, User CPU Microseconds, System CPU Microseconds{1}",
								THREAD_TAG,
								includeTimestamps ? ", Timestamp" : "") );
					}					

					args = new String[includeTimestamps ? 5 : 4];
					i = 0;
					args[i++] = THREAD_TAG;
					args[i++] = myThdInfo.name;
					args[i++] = MessageFormat.format("{0,number,#}", myThdInfo.userTimeDeltaUs);
					args[i++] = MessageFormat.format("{0,number,#}",myThdInfo.systemTimeDeltaUs);
					if (includeTimestamps)
						args[i++] = timestamp;
					output.printOptionalRow(args);
				}
			}
			if (includeStreams) {
				for(StrInfo strInfo : myStrInfos) {
					if (filterSet != null) {
						boolean found = false;
						for(Pattern pattern : filterSet) {
							Matcher match = pattern.matcher(strInfo.name);
							if (match.matches()) {
								found = true;
								break;
							}
						}
						if (!found)
							continue;
					}	
					int i;
					String[] args;

					// Streams have no threshold; only the name filter and the zero-tuple check
					// apply.
					if (!printZeroOps && strInfo.totalTuples == 0) {
						zeroOps++;
						continue;
					}

					if (!streamHeaderDone) {
						streamHeaderDone = true;
						output.printOptionalRow(Msg.format("# {0}=Stream name, Input/Output, Total number of tuples{1}",
								STREAM_TAG,
								includeTimestamps ? ", Timestamp" : "") );
					}					

					args = new String[includeTimestamps ? 5 : 4];
					i = 0;
					args[i++] = STREAM_TAG;
					args[i++] = strInfo.name;
					args[i++] = strInfo.type;
					args[i++] = MessageFormat.format("{0,number,#}",strInfo.totalTuples);
					if (includeTimestamps)
						args[i++] = timestamp;
					output.printOptionalRow(args);
				}
			}

			// mySysInfo may be null, for example before any snapshot has arrived, and the S and G
			// rows are then omitted.
			if (includeSystem && mySysInfo != null) {
				if (!systemHeaderDone) {
					systemHeaderDone = true;
					output.printOptionalRow(Msg.format("# {0}=Max Memory, Used Memory, Free Memory, Total Threads, Dequeue Clients, Seconds Running{1}",
							SYSTEM_TAG,
							includeTimestamps ? ", Timestamp" : "") );
				}
				int i;
				String args[];
				args = new String[includeTimestamps ? 8 : 7];
				i = 0;
				args[i++] = SYSTEM_TAG;
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.maxMemory);
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.usedMemory);
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.freeMemory);
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.totalNumberThreads);
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.dequeueClientCount);
				args[i++] = MessageFormat.format("{0,number,#}",mySysInfo.timeRunning);
				if (includeTimestamps)
					args[i++] = timestamp;
				output.printOptionalRow(args);
				if (mySysInfo.gcInfo != null){
					if (!GCHeaderDone) {
						GCHeaderDone = true;
						output.printOptionalRow(Msg.format("# {0}=Collector Name, Number of Collections, Collection Time MS{1}",
								GC_TAG,
								includeTimestamps ? ", Timestamp" : ""));
					}
					for (GCInfo myGCInfo : mySysInfo.gcInfo) {
						i = 0;
						args = new String[includeTimestamps ? 5 : 4];
						args[i++] = GC_TAG;
						args[i++] = myGCInfo.getName();
						args[i++] = MessageFormat.format("{0,number,#}",myGCInfo.getGCCount());
						args[i++] = MessageFormat.format("{0,number,#}",myGCInfo.getGCTimeMS());
						if (includeTimestamps)
							args[i++] = timestamp;
						output.printOptionalRow(args);
					}
				}
			}
			// Client rows are emitted on every clientPeriod-th call. For example, with
			// --client-info 3 they appear on the 3rd, 6th and 9th printed snapshot.
			if (clientPeriod != 0 && adminClient != null) {
				clientCount++;							
				if (clientCount >= clientPeriod) {
					clientCount = 0;
					if (!ClientHeaderDone) {
						ClientHeaderDone = true;
						output.printOptionalRow(Msg.format("# {0}=ConnectionID, Peer, Memory, Dequeued, Enqueued, Subscriptions{1}",
								CLIENT_TAG,
								includeTimestamps ? ", Timestamp" : ""));
					}
					sendClientInfo(timestamp);
				}
			}
			output.printFooter(zeroOps);
		} finally {
			// Flush runs even when a row fails, and it is where CSVOutput checks for rolling.
			output.flush();
		}
	}

	/**
	 * Listing failures are logged at debug level and leave the snapshot's other rows intact.
	 */
	private void sendClientInfo(String timestamp) {
		String[] clientInfos;
		try {
			clientInfos = adminClient.listConnections(ListConnectionArgument.all);
			for (String c:clientInfos) {
				output.printOptionalRow(getClientInfo(c,timestamp));
			}
		} catch (StreamBaseException e) {
			Msg.debug(e);
		} catch (IOException e) {
			Msg.debug(e);
		}
	}

	/**
	 * Parses a semicolon-separated list of key=value pairs. Parts that do not split into exactly
	 * two pieces on '=' are ignored, and missing keys become empty fields.
	 */
	private String[] getClientInfo(String statusString,String timestamp) {
		Map<String,String> statusMap = new HashMap<String,String>();
		List<String> parts = Util.split(";", statusString);
		for (String part:parts) {
			List<String> subParts = Util.split("=", part);
			if (subParts.size() == 2)
				statusMap.put(subParts.get(0), subParts.get(1));
		}
		int i=0;
		String args[]= new String[includeTimestamps ? 8 : 7];
		args[i++] = CLIENT_TAG;
		args[i++] = checkNull(statusMap.get("id"));
		args[i++] = checkNull(statusMap.get("peer")); 
		String mem = checkNull(statusMap.get("memory"));
		// An absent or empty memory value is written as the word null rather than left empty.
		if (Util.isEmpty(mem))
			mem = "null";
		else {
			// Units are decimal: '1.5mbytes' becomes 1500000 and '2kbytes' becomes 2000. Once
			// converted, the number no longer ends in a unit, so the later tests do not match, and
			// plain 'bytes' only has its suffix removed, so '512bytes' gives 512.
			if (mem.endsWith("gbytes")) {
				mem  = Long.toString(Math.round(Double.parseDouble(mem.substring(0,mem.indexOf("gbytes"))) * 1000000000));
			}
			if (mem.endsWith("mbytes")) {
				mem  = Long.toString(Math.round(Double.parseDouble(mem.substring(0,mem.indexOf("mbytes"))) * 1000000));
			}
			if (mem.endsWith("kbytes")) {
				mem  = Long.toString(Math.round(Double.parseDouble(mem.substring(0,mem.indexOf("kbytes"))) * 1000));
			}
			if (mem.endsWith("bytes")) {
				mem = mem.substring(0,mem.indexOf("bytes"));
			}
		}
		args[i++] = mem;
		args[i++] = checkNull(statusMap.get("dequeued"));
		args[i++] = checkNull(statusMap.get("enqueued"));
		// The quotes keep the value a single CSV field even if it contains commas.
		args[i++] = "\"" + checkNull(statusMap.get("subscriptions")) + "\"";
		if (includeTimestamps)
			args[i++] = timestamp;
		return args;
	}

	private String checkNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Closes the formatter, which leaves stdout open, and the admin client; the shutdown hook
	 * calls this after a final print.
	 */
	public void close() {
		if (output != null)
			output.close();
		if (adminClient != null) {
			adminClient.close();
			adminClient = null;
		}
	}

	public static StudioFlatProfile newStudioProfiler(StudioOutputFormat of) {
		return new StudioFlatProfile(of);
	}

	/**
	 * Blocking entry point: mon.run returns only when the monitor stops, after which done lets the
	 * print thread drain and the thread is joined. The monitor is closed even if run throws.
	 */
	public void collectStats(StreamBaseMonitor mon) throws StreamBaseException {
		// Operator detail is requested only in description mode.
		if (knownOperators != null)
			mon.enableOperatorDetail(true);
		try {
			// A sleepTime of 0, used for embedding, starts no thread, so nothing prints until
			// pushLatestData is called.
			if (sleepTime != 0) {
				printThread = new PrintThread(sleepTime);
				printThread.start();
			} else {
				printThread = null;
			}
			mon.addMonitorListener(this);
			mon.run();
			done  = true;
			Util.join(printThread);
		} finally {
			Util.close(mon);
		}
	}

	@Override
	public void snapshotReceived(Snapshot monSnap) {
		// Runs for each snapshot; holding this monitor keeps printStats from copying half-updated
		// sets.
		synchronized (opInfos) {
			// Every-snapshot mode hands each snapshot's sets to the print thread, so new sets are
			// made instead of clearing ones that may still wait in the queue.
			if (sleepTime == -1 && printThread != null) {
				opInfos = makeOpInfo();
				modInfos = makeModInfo();
				threadInfos = makeThdInfo();
				streamInfos = makeStrInfo();
			} else {
				opInfos.clear();
				modInfos.clear();
				threadInfos.clear();
				streamInfos.clear();
				sysInfo = new SysInfo(monSnap.getSystemInfo());
				snapTimestamp = monSnap.getTimestamp().toString(false);
			}

			for(Iterator<OperatorInfo> opIter = monSnap.operatorInfos(); opIter.hasNext(); ) {
				opInfos.add(new OpInfo(opIter.next()));
			}
			for(Iterator<ModuleInfo> modIter = monSnap.moduleInfos(); modIter.hasNext(); ) {
				modInfos.add(new ModInfo(modIter.next()));
			}
			for(Iterator<ThreadInfo> thIter = monSnap.threadInfos(); thIter.hasNext(); ) {
				threadInfos.add(new ThdInfo(thIter.next()));
			}
			for(Iterator<StreamInfo> strIter = monSnap.streamInfos(); strIter.hasNext(); ) {
				streamInfos.add(new StrInfo(strIter.next()));
			}
			if (sleepTime == -1 && printThread != null) {
				// The bundle gets its own SysInfo and timestamp, both taken from this same
				// snapshot.
				printThread.printQueue.add(new StatBundle(monSnap.getTimestamp().toString(false), opInfos, modInfos, threadInfos, streamInfos, new SysInfo(monSnap.getSystemInfo())));
			}
		}

	}

	/**
	 * Parses options into static settings and local flags, then builds a profiler and blocks while
	 * collecting until the monitor stops. Any exception is printed and the process exits with
	 * status 1.
	 */
	public static void main(String[] args) {
		final String ROLLTIME="roll-time";
		final String ROLLSIZE="roll-size";
		final String NOSTREAMS="no-streams";
		final String CLIENTS="client-info";
		CLI g = new CLI("sbprofile",
				CLI.newArgOption("u", null, "StreamBase URI").argName("sburi"),
				CLI.newArgOption("p", null, "Equivalent to '-u sb://localhost:<port>/'").argName("port"),
				CLI.newArgOption("s",null,null),
				CLI.newArgOption("o", "outfile", "Filename to send output to (default is stdout)"),
				CLI.newArgOption("c", "compressed-outfile", "Filename to send gzip compressed output to"),
				CLI.newArgOption("b", "bzip2-outfile", "Filename to send bzip2 compressed output to"),
				new Option("d", "description", false, "For each operator emit its type once."),
				new Option("D", "properties", false, "same as -d, except include any operator properties"),
				new Option("z", "printZeroOperators", false, "Print all operators, even those that have accumulated zero processing time"),
				CLI.newArgOption(null, "roll-size", "Valid when -c, -b or -o is used. Roll the output file when it gets to M megabytes."),
				CLI.newArgOption(null,"roll-time", "Valid when -c, -b or -o is used. Roll the output file when <roll-time> M (Minutes), H (Hours), or D (Days) have elapsed. Default is H."),				
				CLI.newArgOption(null,"client-info", "Include information on each client connection. Emit this information every X monitor cycles."),
				CLI.newArgOption("F", null, "Output format: csv (default) or html").argName("format"),
				CLI.newArgOption("i", null, "Print the latest snapshot every N seconds instead of every snapshot").argName("secs"),
				new Option("T", false, "Leave out timestamps"),
				new Option("Q", false, "Leave out queue rows"),
				CLI.newArgOption("f", null, "Only print operators and queues whose names match this regular expression; may be repeated").argName("regex"),
				CLI.newArgOption("S", null, "Only print operators and queues with at least this size").argName("n"),
				new Option("t", false, "Leave out thread rows"),
				new Option("Y", false, "Leave out system rows"),
				CLI.newArgOption("O", null, "Only print operators with at least this many tuples out").argName("n"),
				CLI.newArgOption("I", null, "Only print operators with at least this many tuples in").argName("n"),
				CLI.newArgOption("C", null, "Only print operators with at least this many microseconds in the operator").argName("n"),
				new Option(null, NOSTREAMS, false, "Leave out stream rows"));
		
		g.newHelpOptions().commandLineSyntax("[-u sburi | -p port ] [-h] [options]")
		.header("Exactly one of the -u or -p options must be present.\n");
		String uri=null;
		Format format = Format.csv;
		// -1 selects every-snapshot mode; -i N replaces it with N*1000 ms, so -i 5 gives 5000.
		long sleepTime = -1;
		boolean includeQueues = true;
		boolean includeThreads = true;
		boolean includeStreams = true;
		boolean includeSystem = true;
		boolean includeTimestamps = true;
		boolean includeDescription = false;
		boolean includeProperties = false;
		boolean dataFromFile = false;
		Set<Pattern> filterSet = null;
		boolean printZeroOps = false;

		for (Option o : g.parseForSomeNamedOptionsOnly(args) ) {
			// Long-only options have no short name and are matched here by their long name.
			if (null == o.getOpt()){
				if (ROLLTIME.equals(o.getLongOpt())) {
					String time = o.getValue();
					// The last character is taken as the unit unless it is a digit, and a bare number
					// or unknown letter counts as hours. For example, "30M" is 1800 seconds and "2D" is 172800.
					char option = time.substring(time.length() - 1, time.length()).charAt(0);
					switch (option) {
					case 'M':
					case 'm':
						rollTimeSec = Integer.parseInt(time.substring(0,time.length() - 1)) * 60;
						break;
					case 'H':
					case 'h':
						rollTimeSec = Integer.parseInt(time.substring(0,time.length() - 1)) * 3600;
						break;
					case 'D':
					case 'd':
						rollTimeSec = Integer.parseInt(time.substring(0,time.length() - 1)) * 86400;
						break;
					default:
						rollTimeSec = Integer.parseInt(Character.isDigit(option) ? time : time.substring(0,time.length() - 1)) * 3600;
						break;
					}
				} else if (ROLLSIZE.equals(o.getLongOpt())){       
					// Converts megabytes to bytes; for example, 10 becomes 10485760.
					rollSizeBytes = Integer.parseInt(o.getValue()) * 1024 * 1024;				
				} else if (CLIENTS.equals(o.getLongOpt())) {
					clientPeriod = Integer.parseInt(o.getValue());
				} else if (NOSTREAMS.equals(o.getLongOpt())){
					includeStreams = false;
				}
				continue;
			}
			switch (o.getId()) {
			case 'h':
				g.showUsageDiagnostic();
				break;
			case 'u':
				if (uri != null) {
					Msg.error("Multiple uri or file options specified.  Only 1 is valid");
					g.showUsageDiagnostic();
				}
				uri = o.getValue();
				break;
			case 'd':
				includeDescription = true;
				break;
			case 'D':
				includeProperties = true;
				break;
			// -s marks the source as file data; later, this skips every admin connection.
			case 's':
				if (uri != null) {
					Msg.error("Multiple uri or file options specified.  Only 1 is valid");
					g.showUsageDiagnostic();
				}	
				uri = o.getValue();
				dataFromFile = true;
				break;
			case 'p':
				try {
					int port = Integer.parseInt(o.getValue());
					uri = new StreamBaseURI("localhost", port).toString();
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad port number: {0}",o.getValue()));
					g.showUsageDiagnostic();
				}
				break;
			case 'o':
				filename = o.getValue();
				try {
					// The stream is stored on whichever format constant is current when -o is
					// parsed.
					format.setOutput(new PrintStream(filename));
				} catch (FileNotFoundException e) {
					Msg.error(e);
				}
				break;
			case 'c':
				// .gz is appended so that CSVOutput.rollFile recognises the compression when it
				// reopens the file.
				filename = o.getValue() + ".gz";
				try {
					format.setOutput(new PrintStream(new GZIPOutputStream(new FileOutputStream(filename, false))));
				} catch (Exception e) {
					Msg.error(e);
				}
				break;
			case 'b':
				filename = o.getValue() + ".bz2";
				FileOutputStream fo;
				try {
					fo = new FileOutputStream(filename, false);
					fo.write('B');
					fo.write('Z');
					format.setOutput(new PrintStream(new CBZip2OutputStream(fo)));

				} catch (Exception e) {
					Msg.error(e);
				}
				break;
			case 'F':
				String fmt = o.getValue();
				try {
					format = Format.valueOf(fmt);
				} catch (IllegalArgumentException e) {
					Msg.error(Msg.format("Unknown format {0}, only csv and html are valid formats", fmt));
					g.showUsageDiagnostic();
				}
				break;
			case 'i':
				sleepTime = Long.parseLong(o.getValue()) * 1000;
				break;
			case 'z':
				printZeroOps = true;
				break;
			case 'T':
				includeTimestamps = false;
				break;
			case 'Q':
				includeQueues = false;
				break;
			case 'f':
				// Each -f adds to the set, so a name that passes any one pattern is printed.
				if (filterSet == null) {
					filterSet = new HashSet<Pattern>();
				}
				for (String filter: o.getValues()) {
					filterSet.add(Pattern.compile(filter));
				}
				break;
			case 'S':
				try {
					sizeThreshold = Integer.parseInt(o.getValue());
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad size Thresh hold number: {0}",o.getValue()));
					g.showUsageDiagnostic();
				}
				break;
			case 't':
				includeThreads = false;
				break;
			case 'Y':
				includeSystem = false;
				break;
			case 'O':
				try {
					outputThreshold = Integer.parseInt(o.getValue());
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad output Thresh hold number: {0}",o.getValue()));
					g.showUsageDiagnostic();
				}
				break;
			case 'I':
				try {
					inputThreshold = Integer.parseInt(o.getValue());
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad input Thresh hold number: {0}",o.getValue()));
					g.showUsageDiagnostic();
				}
				break;				
			case 'C':
				try {
					timeThreshold = Integer.parseInt(o.getValue());
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad time Thresh hold number: {0}",o.getValue()));
					g.showUsageDiagnostic();
				}
				break;
			default:
				break;				
			}
		}
		try {
			// With neither -u nor -p, the library's default URI is used.
			if (uri == null) {
				uri = StreamBaseURI.DEFAULT_URI.toString();
			}
			if (!dataFromFile) {
				StreamBaseAdminClient admin = new StreamBaseAdminClient(uri);
				// Fetched before makeFormatter runs, so a CSV file's header can include it.
				statusInfo = admin.status(true);
				admin.close();
			}
			final FlatProfile prof = new FlatProfile(format.makeFormatter(),
					sleepTime,
					printZeroOps,
					filterSet,
					includeQueues,
					includeThreads,
					includeSystem,
					includeStreams,
					includeTimestamps);
			// On shutdown, including Ctrl-C, the latest snapshot is printed once more and the
			// output is closed.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				@Override
				public void run() {
					try {
						prof.printStats(null);
						prof.close();
					} catch (IOException e) {
						Msg.error(e);
					}
				}});
			if (!dataFromFile) {
				// Set before collectStats runs so that it enables operator detail; this is skipped
				// for file data.
				if (includeDescription || includeProperties)
					prof.knownOperators = new HashSet<String>();
				if (includeProperties || clientPeriod != 0)
					prof.adminClient = new StreamBaseAdminClient(uri);
			}
			// Blocks until the monitor finishes.
			prof.collectStats(new StreamBaseMonitor(uri));
		} catch (Exception e) {
			System.out.println(ErrorFormatter.format(e));
			Msg.debug(e);
			System.exit(1);
		}
	}

}
