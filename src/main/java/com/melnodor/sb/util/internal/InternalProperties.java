package com.melnodor.sb.util.internal;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.security.SBDecipherImpl;

import java.io.File;

/**
 * A collection of system-properties that are internally used by the SB code
 * base. In general, all properties should only be used internally. Property
 * names should generally start with 'streambase' or one of the well-known
 * non-streambase prefixes such as 'java.'.
 */
public class InternalProperties {

	/** Standard System Java Properties. */
	public static class System {

		/** Java Classpath from the System Properties. */
		public static final String CLASS_PATH = Util.getSystemProperty("java.class.path");

		/** The path where Java was installed. */
		public static final String JAVA_HOME = Util.getSystemProperty("java.home");

		/** The Operating System name. */
		public static final String OS_NAME = Util.getSystemProperty("os.name");

		/** The User's home directory. */
		public static final String USER_HOME = Util.getSystemProperty("user.home");

		/**
		 * true if running on Windows, false otherwise.
		 */
		public static final boolean IS_WINDOWS = OS_NAME.indexOf("Windows") >= 0;

		/**
		 * Use 64-bit images when true, false use 32-bit images (default).
		 */
		public static final boolean USE_64BIT_IMAGES =
				Util.getBooleanSystemProperty("streambase.use-64bit-images");

		/**
		 * true if running on Mac OS X, false otherwise.
		 */
		public static final boolean IS_MACOSX = OS_NAME.equals("Mac OS X");

		/** Use DirectByteBuffers when sending and receiving tuples when true. */
		public static final boolean DIRECT_BYTEBUFFERS =
				Util.getBooleanSystemProperty("streambase.direct-byte-buffers", false);

		/** Output a stack trace if a warning is issued, false otherwise. */
		public static final boolean JAVA_OPERATOR_STACKTRACE_ON_WARN =
				Util.getBooleanSystemProperty("streambase.java-operator.stacktrace-on-warn", false);

		/** Send all Java Operator outputs asynchronously. */
		public static final boolean JAVA_SEND_ALL_ASYNC =
				Util.getBooleanSystemProperty("streambase.java-operator.send-all-async", false);

		/** When true avoid deadlock when Java Operator(s) are suspended. */
		public static final boolean JAVA_AVOID_DEADLOCK =
				Util.getBooleanSystemProperty("streambase.java-operator.avoid-deadlock-on-suspend", true);

		/** When true the xinclude element is respected in sbapp XML files. */
		public static final boolean DO_XINCLUDE = Util.getBooleanSystemProperty("streambase.java-do-xinclude", true);

		/**
		 * Inside InternalProperties the simple name System means this nested class, which is why
		 * the other classes here write java.lang.System in full.
		 */
		private System() {
			// internal constructor to prevent instantiation
		}

	}

	/** Properties for sbxmltest. */
	public static class XMLTest {

		/**
		 * If true then only exceptions that are made will be printed and not
		 * the contents of the files that the exceptions are made from.
		 */
		public static final boolean EXCEPTIONS_ONLY =
				Util.getBooleanSystemProperty("streambase.xmltest.exceptionsonly");

		/**
		 * If this is defined then sbxmltest will use it as the filePath when
		 * checking to see if files are valid.
		 */
		public static final String FILE_REGEX = Util.getSystemProperty("streambase.xmltest.fileregex");

		/**
		 * If this is defined then sbxmltest will only execute tests whose names
		 * match this non-wildcard regex
		 */
		public static final String TEST_REGEX = Util.getSystemProperty("streambase.xmltest.testregex");

		/** How many times to run a "repeated" test */
		public static final int REPEAT = Util.getIntSystemProperty("streambase.xmltest.repeat", 1);

		/**
		 * If defined then sbxmltest will check for XML file exceptions in every
		 * known location, not just certain locations
		 */
		public static final boolean CHECK_ALL_LOCATIONS =
				Util.getBooleanSystemProperty("streambase.xmltest.check-all-locations");

		/**
		 * If defined then sbxmltest will just check that the StreamSQL exists,
		 * is properly formatted, and parses.
		 */
		public static final boolean PARSE_SSQL_ONLY =
				Util.getBooleanSystemProperty("streambase.xmltest.ssql-parse-only");

		/**
		 * If true then translation should not happen and the raw StreamSQL
		 * files should be passed to the compiler to be parsed. Also, don't
		 * check for corresponding XML files. Parsing will still occur internal
		 * to the compiler.
		 */
		public static final boolean SKIP_SSQL_CONVERSION =
				Util.getBooleanSystemProperty("streambase.xmltest.skip-ssql-conversion", true);

		/**
		 * If defined then sbxmltest will just ensure that the StreamSQL is
		 * translated without error--it does not try to execute the StreamSQL
		 * using the resource tests.
		 */
		public static final boolean STREAMSQL_CONVERT_ONLY =
				Util.getBooleanSystemProperty("streambase.xmltest.ssql-convert-only");

		/**
		 * If defined then only "pure" StreamSQL tests will be run ( if any ).
		 */
		public static final boolean STREAMSQL_TESTS_ONLY =
				Util.getBooleanSystemProperty("streambase.xmltest.ssql-only");

		/** The number of Studio builds to test. */
		public static final int STUDIO_TESTS = Util.getIntSystemProperty("streambase.xmltest.studio", 1);

		/**
		 * The path to the sbxmltest template files. If not set, this value
		 * defaults to $(TEST_HOME)/src/test/resources/xml.
		 */
		public static final String PATH;

		// the PATH initialization logic. The streambase.xmltest.path system
		// property overrides all
		static {
			// PATH is final and assigned only at the end of this block, so either exception below
			// leaves XMLTest uninitialized; the JVM wraps it in ExceptionInInitializerError, and
			// later uses of the class fail.
			String path = Util.getSystemProperty("streambase.xmltest.path");
			// Reading Test.TEST_HOME here initializes Test first. Both values are logged even when
			// unset.
			Msg.info("TEST_HOME: " + Test.TEST_HOME);
			Msg.info("XMLPATH: " + path);
			// When streambase.xmltest.path gives no value, the path is built from
			// streambase.test.home; an explicit path always takes precedence.
			if (Util.isEmpty(path)) {
				String homeStr = Test.TEST_HOME;
				// Only null is rejected at this point; the existence check below covers everything
				// else.
				if (homeStr == null) {
					throw new StreamBaseRuntimeException(Msg.format(
							"To run XMLTest, at least one of the following properties must be defined: {0}, {1}",
							"streambase.xmltest.path", "streambase.test.home"));
				}
				File home = new File(homeStr);
				// For example, a TEST_HOME of /opt/t gives /opt/t/src/test/resources/xml on Unix.
				path = home.getPath() + File.separator + "src" + File.separator + "test" + File.separator + "resources"
						+ File.separator + "xml";
			}
			// This check applies to the explicit property as well as the derived path. File.exists
			// is also true for a plain file.
			if (!new File(path).exists()) {
				throw new StreamBaseRuntimeException(Msg.format("XML test directory does not exist: {0}", path));
			}
			// INCLUDE_DIRECTORY reads PATH by simple name, so its declaration must stay after this
			// block. A blank final read before it is definitely assigned does not compile.
			PATH = path;
		}

		/**
		 * The directory containing non-test include documents. This defaults to
		 * a directory named 'includes' below the value in 'streambase.xmltest.path'
		 */
		public static final String INCLUDE_DIRECTORY = Util.getSystemProperty("streambase.xmltest.include-directory",
				new File(PATH, "includes").getAbsolutePath());

		/** If true run generate the XML. */
		public static final boolean RUN_GENERATE =
				Util.getBooleanSystemProperty("streambase.xmltest.run-generate", true);

		/**
		 * Print out the execution directory and do not delete temporary
		 * directories if true, false otherwise.
		 */
		public static final boolean DEBUG_ENABLED =
				Util.getBooleanSystemProperty("streambase.xmltest.debug-enabled", false);

		/** If true then re-run time sensitive tests. */
		public static final boolean RERUN_TIME_SENSITIVE_TESTS =
				Util.getBooleanSystemProperty("streambase.xmltest.rerun-time-sensitive-tests", true);

		/** When true ensures all generated class names are unique. */
		public static final boolean UNIQUIFY_CLASS_NAMES =
				Util.getBooleanSystemProperty("streambase.xmltest.uniquify-class-names", true);

		/**
		 * The ratio by which test XMLs are randomly selected for running.
		 * Range: [0,1]
		 */
		public static final double RANDOM_FRACTION =
				Util.getDoubleSystemProperty("streambase.xmltest.random-fraction", 1.0);

		/** Private Constructor (non-instantiable) */
		private XMLTest() {
			// private constructor
		}
	}

	/** StreamBase Properties. */
	public static class StreamBase {

		/** A constant string pointing to StreamBase HOME. */
		public static String HOME = Util.isEmpty(java.lang.System.getenv("TIBCO_EP_HOME")) ? Util
				.getSystemProperty("streambase.home") : java.lang.System
				.getenv("TIBCO_EP_HOME");

		/** A constant string pointing to LiveView HOME. */
		public static String LIVEVIEW_HOME = Util.getSystemProperty("liveview.home");
		

		/** A constant string pointing to the streambase adapter directory. */
		public static String ADAPTER_LIB_DIR = Util.getSystemProperty("streambase.adapter-lib-dir", HOME
				+ File.separatorChar + "lib" + File.separatorChar + "adapter");

		/** A constant string pointing to the streambase operator directory. */
		public static String OPERATOR_LIB_DIR = Util.getSystemProperty("streambase.operator-lib-dir", HOME
				+ File.separatorChar + "lib" + File.separatorChar + "operator");

		/** A constant string pointing to the log4j jar directory. */
		public static String LOG4J_LIB_DIR = Util.getSystemProperty("streambase.log4j-lib-dir", HOME + File.separatorChar + "lib" + File.separatorChar
				+ "ext");

		/** A constant string defining the location of the streambase license file. */
		public final static String STREAMBASE_LICENSE_FILE = java.lang.System.getenv("STREAMBASE_LICENSE");
		
		/** The classname to use for StreamBase Security Decipher. Defaults to SBDecipherImpl. */
		public static final String STREAMBASE_SECURITY_DECIPHER_CLAZZ =
				Util.getSystemProperty("streambase.decipher-classname", SBDecipherImpl.class.getName());


		/**
		 * Canonical way to print stack traces. If false then stack traces are
		 * quiesced.
		 */
		public static final boolean PRINT_JAVA_STACK_TRACES =
				Util.getBooleanSystemProperty("streambase.java-stack-traces", false);

		/** Run in low latency mode when true. */
		public static final boolean LOW_LATENCY_MODE =
				Util.getBooleanSystemProperty("streambase.low-latency-mode", false);

		/** Allow Java operator shutdown to run unsynchronized when true. */
		public static final boolean OPERATOR_UNSYNCHRONIZED_SHUTDOWN =
				Util.getBooleanSystemProperty("streambase.java-operator.unsynchronized-shutdown", false);

		/** Private constructor (non-instantiable). */
		private StreamBase() {
			// Empty constructor
		}

		/**
		 * This method will update some of the local variables when the install
		 * changes.
		 * 
		 * @param home
		 *            The new SB_HOME
		 */
		public static void setSBHome(String home) {
			// The assert runs only with assertions enabled. Without them, a null home is
			// concatenated as the text "null", giving "null/lib/adapter".
			assert (home != null);
			// HOME must be assigned before the lines below, because each default path is built
			// from it.
			StreamBase.HOME = home;
			// An explicit system property still wins; only the HOME-based default is recomputed.
			// For example, home /opt/sb gives /opt/sb/lib/adapter.
			StreamBase.ADAPTER_LIB_DIR = Util.getSystemProperty("streambase.adapter-lib-dir", HOME + File.separatorChar
					+ "lib" + File.separatorChar + "adapter");
			StreamBase.OPERATOR_LIB_DIR =
					Util.getSystemProperty("streambase.operator-lib-dir", HOME + File.separatorChar + "lib"
							+ File.separatorChar + "operator");
			StreamBase.LOG4J_LIB_DIR = Util.getSystemProperty("streambase.log4j-lib-dir", HOME + File.separatorChar + "lib"
					+ File.separatorChar + "ext");
			// After this call, LIVEVIEW_HOME comes from streambase.liveview-dir or HOME/liveview,
			// not from liveview.home as at class load. STREAMBASE_LICENSE_FILE and the other
			// fields keep their load-time values.
			StreamBase.LIVEVIEW_HOME = Util.getSystemProperty("streambase.liveview-dir", HOME + File.separatorChar + "liveview");
		}

	}

	/** StreamBase test properties. */
	public static class Test {

		/** The test harness home directory. */
		public static final String TEST_HOME = Util.getSystemProperty("streambase.test.home");

		/** The functional test harness home directory. */
		public static final String FUNCTIONAL_TEST_HOME = Util.getSystemProperty("streambase.functional-test.home");

		/** The performance test harness home directory. */
		public static final String PERF_TEST_HOME =
				Util.getSystemProperty("streambase.performance-test.home");

		/** The stability test harness home directory. */
		public static final String STABILITY_TEST_HOME =
				Util.getSystemProperty("streambase.stability-test.home");

		/** The samples test harness home directory. */
		public static final String SAMPLES_TEST_HOME = Util.getSystemProperty("streambase.samples-test.home");

		/** Verify that .sbd files comply with the schema defined in the XSD. */
		public static final boolean CHECK_SBD = Util.getBooleanSystemProperty("streambase.test.check-sbd");

		/** How long to run long run tests. */
		public static final double LONG_RUN_TEST_HOURS =
				Util.getDoubleSystemProperty("streambase.test.hours", -1.0);

		/**
		 * How frequently (in hours) to print intermediate reports from long run
		 * tests.
		 */
		public static final double LONG_RUN_REPORT_INTERVAL =
				Util.getDoubleSystemProperty("streambase.test.report-hours", -1.0);

		/** Allow tests to specify the port for binding (default is -1). */
		public static final int TEST_PORT = Util.getIntSystemProperty("streambase.test.port", -1);

		/**
		 * The number of tuples to send. A negative value means there is no
		 * tuple limit.
		 */
		public static final int TUPLE_LIMIT = Util.getIntSystemProperty("streambase.test.tuplelimit", -1);

		/** The performance factor for performance tests that allow it. */
		public static final int PERF_FACTOR =
				Util.getIntSystemProperty("streambase.test.perfFactor", 10);

		/** The number of schema widths for performance tests that allow it. */
		public static final int NUM_SCHEMA_WIDTHS =
				Util.getIntSystemProperty("streambase.test.numSchemaWidths", 10);

		public static final int RANDOM_TUPLE_MAX_BUFFER_SIZE =
				Util.getIntSystemProperty("streambase.test.random-tuple.max-buffer-size", 128);

		/**
		 * The value is read as a plain int; no range check is applied here.
		 */
		public static final int RANDOM_TUPLE_NULL_PERCENT =
				Util.getIntSystemProperty("streambase.test.random-tuple.null-percent", 10);

		public enum LoCMode {CPP, JAVA, BOTH}
		
		public static final LoCMode LotsOClientsMode = getLOCSystemProperty("streambase.test.locmode", LoCMode.BOTH);
		
		/**
		 * An unset property yields defaultValue.toString(), such as "BOTH", which always parses
		 * back. A bad value prints a stack trace and falls back to the default instead of failing
		 * class initialization.
		 */
		private static LoCMode getLOCSystemProperty(String propName, LoCMode defaultValue) {
		    // Give defaultValue as default for Util.getSystemProperty
		    String value = Util.getSystemProperty(propName, defaultValue.toString());
		    try {
		      // valueOf needs the exact constant name. "JAVA" is accepted, but "java" or " JAVA"
		      // take the default path.
		      return LoCMode.valueOf(value);
		    } catch (IllegalArgumentException e) {
		      // if value is not valid, return default
		      e.printStackTrace();
		      return defaultValue;
		    } catch (NullPointerException e) {
		      // if value is null, return default
		      e.printStackTrace();
		      // Enum.valueOf throws NullPointerException for a null name; this path handles that
		      // case.
		      return defaultValue;
		    }
		  }

		/**
		 * This field is not final, unlike the constants above, so code may change it at runtime
		 * after it is read from the property.
		 */
		public static boolean THROW_EXCEPTIONS_FROM_INTERCEPTORS =
			Util.getBooleanSystemProperty("streambase.throw-exceptions-from-interceptors", false);
		
		
	}
}
