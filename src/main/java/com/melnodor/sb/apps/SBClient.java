package com.melnodor.sb.apps;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.NetworkException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseClient.ListEntityFlags;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class SBClient {
	private final static DateFormat DEFAULT_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SZ");
	// remember last option
	static final int LASTOPT_ILLEGAL = 0;

	static final int LASTOPT_WHERE = 1;
	static final int LASTOPT_AS = 2;
	static final int LASTOPT_STREAM = 3; // means stream

    private enum DequeueAllType {
        STREAMS,
        ALL_SINGLE_CONTAINER,
        ALL_CONTAINERS
    }

	//
	// Data
	//
	protected List<String> _args = new ArrayList<String>();
	// The connection to the server
	protected StreamBaseClient _client;
	// Name of the command being executed.
	protected String _command = "";
	protected String _usage_command_name;
	protected PrintStream outStream = System.out;
    private final int DEQUEUE_TIMEOUT = Util.getIntSystemProperty("streambase.sbc.dequeue-timeout", 0);

	/** Create a generic client. */
	SBClient(String usage_command_name) {

		this._usage_command_name = usage_command_name;
	}

	public void close() throws StreamBaseException {
		try {

			if (_client != null) {
				_client.close();
				_client = null;
			}

		} catch (StreamBaseException e) {
			throw new StreamBaseException("Unable to close ", e);
		}
	}

	protected void deq(String method, List<String> args)
			throws StreamBaseException {
		doDequeue(method, args);
	}

	protected void dequeue(String method, List<String> args) throws StreamBaseException {
		doDequeue(method, args);
	}

	private void doDequeue(String methodName, List<String> argsList) throws StreamBaseException {
		List<String> args = new ArrayList<String>();
		DequeueAllType allStatus = DequeueAllType.STREAMS;
        String allOption = null;
		boolean verbose = false;
		boolean printStreamName = true;
		boolean info = false;
		boolean header = false;
		boolean json = false;
		boolean timestamp = false;
		String timestampFormat = null;
		DateFormat format = DEFAULT_FORMAT;
		CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;

		String nullString = "null";
		String predicate = "";
		String logical = "";
        boolean qualifiedStreamNames = false;
		List<String> _logical = new ArrayList<String>();
		List<String> predicateList = new ArrayList<String>();
		String[] streams;
		String[] predicates;
		String[] logicals;
		char delim = ',';
		char quote = '"';

		for (int i = 0; i < argsList.size(); i++) {
			predicate = "";
			logical = "";
			String arg = argsList.get(i);

			if (arg.startsWith("-d")) {
				if (arg.length() != 3)
					throw new StreamBaseException("Illegal argument to dequeue expected delimiter -d<somechar>");

				delim = arg.charAt(2);
			} else if (arg.startsWith("-q")) {
				if (arg.length() != 3)
					throw new StreamBaseException("Illegal argument to dequeue expected quote char -q<somechar>");

				quote = arg.charAt(2);
			} else if (arg.startsWith("-n")) {
				nullString = arg.substring(2);
			} else if (arg.startsWith("--all-containers")) {
                if (!allStatus.equals(DequeueAllType.STREAMS))
                    throw new StreamBaseException("--all or --all-containers can only be specified once");

                allStatus = DequeueAllType.ALL_CONTAINERS;

                int equalsPos = arg.indexOf("=");
                if (equalsPos > 0)
                    allOption = arg.substring(equalsPos + 1);
            } else if (arg.startsWith("--all")) {
				if (!allStatus.equals(DequeueAllType.STREAMS))
					throw new StreamBaseException("--all or --all-containers can only be specified once");

				allStatus = DequeueAllType.ALL_SINGLE_CONTAINER;

                int equalsPos = arg.indexOf("=");
                if (equalsPos > 0)
                    allOption = arg.substring(equalsPos + 1);
            } else if (arg.equals("--info")) {
				info = true;
            } else if (arg.equals("--nest")) {
				strategy = CaptureTransformStrategy.NEST;
            } else if (arg.equals("--header")) {
                header = true;
			} else if (arg.equals("--json")) {
				json = true;
			} else if (arg.startsWith("--timestamp")) {
				// the format string is optional: if an '='
				// token is present, use the format string

				final int tsLength = "--timestamp".length();
				timestamp = true;
				if (arg.length() > tsLength && arg.charAt(tsLength) == '=') {
					if (arg.length() == tsLength + 1
							|| (timestampFormat = arg.substring(tsLength + 1))
									.trim().isEmpty()) {
						Msg.warn("format string is empty. Default value will be used");
						timestampFormat = null;
					}
				}
				if (timestampFormat != null) {
					try {
						format = new SimpleDateFormat(timestampFormat);
					} catch (IllegalArgumentException exc) {
						throw new StreamBaseException(
								"Illegal format argument to --timestamp[=<FORMAT STRING>]: "
										+ exc.getMessage());
					}
				}
			} else if (arg.equals("-v")) {
				verbose = true;
			} else if (arg.startsWith("-")) {
				throw new StreamBaseException("Invalid option: " + arg);
			} else {
				// gather stream list
				args.add(arg);

				int lastOptionReceived = LASTOPT_STREAM;

				/* gather stream options */
				if (i + 1 < argsList.size()) {

					String nextArg = argsList.get(i + 1);
					if (nextArg.startsWith("-w")) {
						predicate = nextArg.substring(2);
						lastOptionReceived = LASTOPT_WHERE;
					} else if (nextArg.startsWith("-a")) {
						logical = nextArg.substring(2);
						lastOptionReceived = LASTOPT_AS;
					} else if (nextArg.startsWith("-")) {
						throw new StreamBaseException("Invalid stream option: "
								+ nextArg);
					}
				}

				if ((i + 2 < argsList.size())
						&& (lastOptionReceived != LASTOPT_STREAM)) {
					String arg2 = argsList.get(i + 2);
					if (arg2.startsWith("-w")) {
						if (lastOptionReceived == LASTOPT_WHERE)
							throw new StreamBaseException(
									"Invalid option for stream (2 'where' options)");
						predicate = arg2.substring(2);
					} else if (arg2.startsWith("-a")) {
						if (lastOptionReceived == LASTOPT_AS)
							throw new StreamBaseException(
									"Invalid option for stream (2 'as' options)");
						logical = arg2.substring(2);
					} else if (arg2.startsWith("-")) {
						throw new StreamBaseException(
								"Invalid stream option: " + arg2);
					}
				}

				/* save off predicate and logical name list */
				predicateList.add(predicate);
				if (predicate.length() > 0)
					i++;

				_logical.add(logical);
				if (logical.length() > 0)
					i++;
			}
		}
		String type;
        if (Util.isEmpty(allOption))
			type = EntityType.STREAM.toString();
		else if ("output".equals(allOption))
			type = EntityType.OUTPUT_STREAMS.toString();
		else if ("input".equals(allOption))
			type = EntityType.INPUT_STREAMS.toString();
		else
			throw new StreamBaseException("Invalid --all|--all-containers option: " + allOption);
		boolean argvSubscribes = false;
		if (allStatus.equals(DequeueAllType.ALL_SINGLE_CONTAINER)) {
			streams = _client.listEntities(type, ListEntityFlags.FULLY_QUALIFIED_NAMES, strategy);
			predicates = new String[streams.length];
			logicals = new String[streams.length];
			streamSetup(streams, predicates, logicals);
		} else if (allStatus.equals(DequeueAllType.ALL_CONTAINERS)) {
			String[] containers = _client.listEntities(new Path("system", EntityType.CONTAINER.toString()).toString(), ListEntityFlags.FULLY_QUALIFIED_NAMES, strategy);
			List<String> allStreams = new ArrayList<String>();
			for (String container : containers) {
				if (!container.equals("system")) {
					String children[] = _client.listEntities(new Path(container, type).toString(), ListEntityFlags.FULLY_QUALIFIED_NAMES, strategy);
					Util.addAll(allStreams, children);
				}
			}
			streams = allStreams.toArray(new String[allStreams.size()]);
			predicates = new String[streams.length];
			logicals = new String[streams.length];
			streamSetup(streams, predicates, logicals);
		} else if (args.size() == 0) {
			streams = _client.listEntities(EntityType.OUTPUT_STREAMS, ListEntityFlags.FULLY_QUALIFIED_NAMES, strategy);
			predicates = new String[streams.length];
			logicals = new String[streams.length];
			streamSetup(streams, predicates, logicals);
		} else {
			streams = args.toArray(new String[args.size()]);
			predicates = predicateList.toArray(new String[args.size()]);
			logicals = _logical.toArray(new String[args.size()]);
			argvSubscribes = true;
		}

		if (streams.length > 1 && header)
			throw new StreamBaseException("--header is only valid with a single stream");
		if (header && verbose)
			throw new StreamBaseException("--header is only valid without -v");

		StreamProperties props;
		int numSubscribes = 0;
		TupleCSVOutputWriter csvWriter = new TupleCSVOutputWriter(outStream, delim, quote, verbose, nullString, null, true, null);
		try {
			if (verbose)
				csvWriter.write("Streams: {");

			String lastContainerName = "";
			for (int i = 0; i < streams.length; i++) {

				if (streams[i] != null) {
					if (verbose) {
						if (numSubscribes != 0)
							csvWriter.write(", ");
					}
					numSubscribes++;
					if ((predicates[i] != null && predicates[i].length() != 0)) {
						if (logicals[i].length() > 0)
							logical = logicals[i];
						else
							logical = streams[i];

						props = _client.subscribe(streams[i], strategy, logical, predicates[i]);
						
						if (verbose) {
							csvWriter.write(streams[i] + " as " + logical + " where " + predicates[i]);
						}
					} else {
						props = _client.subscribe(streams[i], strategy);
						if (verbose) {
							csvWriter.write(streams[i]);
						}
					}
					if (props != null) {
						if (Util.isEmpty(lastContainerName)) {
							lastContainerName = props.getContainerName();
						} else if (!lastContainerName.equals(props.getContainerName()))
							qualifiedStreamNames = true;
                        
                        if (props.getPath().getNumComponents() > 2)
                            qualifiedStreamNames = true;
                    }
				}
			}

			if (verbose)
			{
				csvWriter.write("}");
				csvWriter.println();
            }

			if (numSubscribes == 0) {
				csvWriter.close();
				throw new StreamBaseException("no streams to subscribe to");
			}

			if (info) {
				Util.sleep(200);

				System.err.println("*" + quote + quote
						+ " Subscribed to all streams id="
						+ Util.toHexString(_client.getConnectionID()));
			}

			printStreamName = !(argvSubscribes && numSubscribes == 1);
			if (header) {
				StreamProperties prop = _client.getStreamProperties(streams[0], strategy);
                Schema schema = prop.getSchema();
                printHeader(delim, csvWriter, schema);
            }
			while (true) {
				if (!_client.canDequeue()) {
					csvWriter.flush();
				}

				DequeueResult result = _client.dequeue(DEQUEUE_TIMEOUT);
				// no result or a terminal status ends dequeuing
				if (result == null || result.getStatus() == DequeueResult.CLOSED || result.getStatus() == DequeueResult.TIMEOUT) {
					break;
				}
				for (Tuple t : result) {
					if (printStreamName || verbose) {
                      csvWriter.write(qualifiedStreamNames ? result.getStreamProperties()
                                                                   .getQualifiedName()
                                                           : result.getStreamName());
						if (verbose)
							csvWriter.write(": ");
						else
							csvWriter.write(delim);
					}

					if (timestamp) {
						csvWriter.write(format.format(new Date()));
						csvWriter.write(", ");
					}

					if (json)
					{
					    csvWriter.write(TupleJSONUtil.toJSONMapString(t));
					    csvWriter.println();
					}
					else
				    {
	                    csvWriter.write(t);
				    }
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

    private void printHeader(char delim, TupleCSVOutputWriter csvWriter, Schema schema) throws IOException {
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (i != 0) csvWriter.write(delim);
            csvWriter.writeQuotedValue(schema.getField(i).getName(), false);
        }
        csvWriter.println();
    }

	private void streamSetup(String[] streams, String[] predicates, String[] logicals) {
		for (int i = 0; i < streams.length; i++) {
			if (isSystemEntity(streams[i])) {
				streams[i] = null;
			}
			predicates[i] = null;
			logicals[i] = null;
		}
	}

	public static boolean isSystemEntity(String name) {
		return Util.isSystemEntity(name);
	}

	protected void describe(String method, List<String> args)
			throws StreamBaseException {

		for (int i = 0; i < args.size(); i++) {
			outStream.println(_client.describe(args.get(i)));
		}

	}

	protected void checkLicense(String method, List<String> args)
			throws StreamBaseException {
		for (int i = 0; i < args.size(); i++) {
			outStream.println(String.format("License for %s is %s", args.get(i), (_client.checkLicense(args.get(i)) ? "enabled" : "disabled")));
		}
	}

	private Tuple createTuple(Schema schema, String[] fieldNames,
			String[] fieldValues, int offset, int length, CSV.FormatInfo csvFormat)
			throws TupleException {
		Tuple tuple = schema.createTuple();
		if (fieldNames.length != fieldValues.length - offset)
			throw new TupleException("Number of Field Names: "
					+ fieldNames.length
					+ " inconsistent with number of field values: "
					+ (fieldValues.length - offset));

		if (fieldNames.length != length)
			throw new TupleException("Number of Field Names: "
					+ fieldNames.length
					+ " inconsistent with given length: " + length);
		for (int i = 0; i < fieldNames.length; i++) {
			TupleUtil.setField(tuple, schema.getField(fieldNames[i]),
					fieldValues[i + offset], csvFormat);
		}
		return tuple;
	}

    private static class TupleParseOptions {
        String[] fieldList = null;
        boolean connectionLess = false;
        boolean json = false;
        CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;
        int bufferSize = 0;
        CSV.FormatInfo csvFormat;
        List<String> nonOptionArgs;

        public TupleParseOptions(List<String> argsList, String commandName) throws StreamBaseException {
            char delim = ',';
            char quote = '"';
            String nullString = "null";

            int i;
            for (i = 0; i < argsList.size(); i++) {
                String arg = argsList.get(i);
                if (arg.startsWith("-d")) {
                    if (arg.length() != 3)
                        throw new StreamBaseException(MessageFormat.format(
                                "Illegal argument to {0} expected delimiter -d<somechar>",
                                commandName));

                    delim = arg.charAt(2);
                } else if (arg.startsWith("-q")) {
                    if (arg.length() != 3)
                        throw new StreamBaseException(MessageFormat.format(
                                "Illegal argument to {0} expected quote char -q<somechar>",
                                commandName));

                    quote = arg.charAt(2);
                } else if (arg.startsWith("-n")) {
                    nullString = arg.substring(2);
                } else if (arg.startsWith("-f")) {
                    fieldList = CSV.readCSVLine(arg.substring(2), '"', ',');
                } else if (arg.equals("-c")) {
                    connectionLess = true;
                } else if (arg.equals("--json")) {
                    json = true;
                } else if (arg.startsWith("-b")) {
                    bufferSize = Util.parseInt(arg.substring(2));
                } else if (arg.equals("--nest")) {
                    strategy = CaptureTransformStrategy.NEST;
                } else {
                    break;
                }
            }

            nonOptionArgs = argsList.subList(i, argsList.size());
            csvFormat = new CSV.FormatInfo(quote, delim, nullString, null);
        }
    }

    protected void enq(String method, List<String> args)
			throws StreamBaseException {
		doEnqueue(method, args);
	}

	protected void enqueue(String method, List<String> args)
			throws StreamBaseException {
		doEnqueue(method, args);
	}

	private void doEnqueue(String commandName, List<String> argsList) throws StreamBaseException {
	    StreamProperties streamProp = null;
        TupleParseOptions parseOptions = new TupleParseOptions(argsList, "enqueue");
        if(parseOptions.nonOptionArgs.size() > 0)
        {
            streamProp = _client.getStreamProperties(parseOptions.nonOptionArgs.get(0), parseOptions.strategy );
        }

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				System.in));

		String line;

		_client.enableConnectionlessEnqueue(parseOptions.connectionLess);
		_client.enableBuffering(parseOptions.bufferSize);

		int lineNum = 1;
		while (true) {
			try {
				line = reader.readLine();
				if (line == null)
					break;
				if (line.length() == 0)
					continue;
				if (InternalProperties.System.IS_WINDOWS && line.charAt(0) == '\u0004')
					break;
                Tuple t;
				try {
					StreamProperties props = streamPropertiesFromCommand(streamProp, parseOptions, line, lineNum);

					String tupleString = tupleStringFromCommand(streamProp, parseOptions, line, lineNum);

					t = createTupleFromCommand(props.getSchema(), parseOptions, tupleString);
					_client.enqueue(props, t);
				} catch (NetworkException e) {
					throw e;
                } catch (StreamBaseListException e) {
                    Msg.debug(e);
                    NetworkException ne = null;
                    for (Throwable t1 : e.getCauses())
                        if (t1 instanceof NetworkException)
                            ne = (NetworkException) t1;
                    if (ne != null)
                        throw e;
					String message = ErrorFormatter.format(e);
					Msg.warn("Skipping Line #{0}: {1}", lineNum, message);
                } catch (StreamBaseException e) {
					Msg.debug(e);
					String message = ErrorFormatter.format(e);
					Msg.warn("Skipping Line #{0}: {1}", lineNum, message);
				}
			} catch (IOException e) {
				throw new StreamBaseException("Unable to enqueue", e);
			}
			lineNum++;
		}
	}

    /**
     * Extract or find the stream properties for the target stream
     *
     * @param streamPropDefault
     *            if the stream is specified on the command line then this has the stream properties
     *            for that stream.
     * @param line
     *            the line from the command prompt
     * @return the stream properties for the stream.
     * @throws StreamBaseException
     */
    private StreamProperties streamPropertiesFromCommand(StreamProperties streamPropDefault, TupleParseOptions options,
            String line, int lineNum) throws StreamBaseException {
        StreamProperties ret;
        if (options.json) {
            if (streamPropDefault != null) {
                ret = streamPropDefault;
            } else {
                int delimIndex = line.indexOf(options.csvFormat.getDelimChar());
                if (delimIndex < 0) {
                    throw new StreamBaseException("Line: " + lineNum + " has no Stream Name");
                }
                String streamName = line.substring(0, delimIndex);
                ret = _client.getStreamProperties(streamName, options.strategy );
            }
        } else {
            String[] toks = CSV.readCSVLine(line, options.csvFormat);
            if (streamPropDefault != null) {
                ret = streamPropDefault;
            } else {
                if (toks.length == 0) {
                    throw new StreamBaseException("Line: " + lineNum + " has no Stream Name");
                }
                String streamName = toks[0];
                ret = _client.getStreamProperties(streamName, options.strategy );
            }
        }
        return ret;
    }

    /**
     * Extract the tuple string from the command line. Usually this is just the entire line, but if
     * the stream name was provided on the command line then the name needs to be removed.
     * 
     * @param streamPropDefault
     *            Properties for the stream being enqueued to as provided on the command line. If this property
     *            is non-null then the stream name was provided on the command line.
     * @param line
     *            Line from the command program.
     * @return tuple string for one tuple.
     * @throws StreamBaseException
     */
    private String tupleStringFromCommand(StreamProperties streamPropDefault, TupleParseOptions options, String line,
            int lineNum) throws StreamBaseException {
        String ret;
        if (options.json) {
            if (streamPropDefault != null) {
                ret = line;
            } else {
                int delimIndex = line.indexOf(options.csvFormat.getDelimChar());
                if (delimIndex < 0) {
                    throw new StreamBaseException("Line: " + lineNum + " has no Stream Name");
                }
                ret = line.substring(delimIndex + 1);
            }
        } else {
            String[] toks = CSV.readCSVLine(line, options.csvFormat);
            if (streamPropDefault != null) {
                ret = line;
            } else {
                ret = Util.join(Character.toString(options.csvFormat.getDelimChar()), Arrays.asList(toks).subList(1,
                        toks.length));
            }
        }
        return ret;
    }

    /**
     * Create a tuple from the tuple string, parsed as JSON or as delimited fields.
     * 
     * @param schema
     *            Schema of the tuple
     * @param tupleString
     *            String holding the values for one tuple.
     * @return the parsed tuple.
     * @throws CSVParseException
     * @throws StreamBaseException
     * @throws TupleException
     */
    private Tuple createTupleFromCommand(Schema schema, TupleParseOptions options, String tupleString)
            throws CSVParseException, StreamBaseException, TupleException {
        Tuple tuple;
        if (options.json) {
            tuple = schema.createTuple();
            TupleJSONUtil.setTupleFromJSON(tuple, tupleString);
        } else {
            String[] toks = CSV.readCSVLine(tupleString, options.csvFormat);
            if (options.fieldList == null) {
                tuple = schema.createTuple(toks, 0, toks.length, options.csvFormat);
            } else {
                tuple = createTuple(schema, options.fieldList, toks, 0, toks.length, options.csvFormat);
            }
        }
        return tuple;
    }

    private Object createObjectFromCommand(Schema.Field field, TupleParseOptions options, String fieldString)
            throws StreamBaseException {
        if (options.json) {
            return TupleJSONUtil.jsonToFieldObject(field, fieldString);
        } else {
            Schema s = new Schema(null, field);
            Tuple t = s.createTuple(new String[] { fieldString }, 0, 1, options.csvFormat);
            return t.getField(0);
        }
    }

    protected void execute() throws StreamBaseException {
		/* command is first argument given on command line */

		// Find method that matches the first argument in this class and
		// invoke it.
		try {

			Method method = getMethod(this.getClass(), _command, new Class[] {
					_command.getClass(), List.class });

			// Refuse to invoke private methods.
			if (method.getModifiers() == Modifier.PRIVATE)
				throw new NoSuchMethodException();

			method.invoke(this, new Object[] { _command, _args });

		} catch (NoSuchMethodException e) {
			throw new StreamBaseException(
					"Illegal Argument: unknown command: " + _command);
		} catch (IllegalAccessException e) {
			throw new StreamBaseException(e);
		} catch (InvocationTargetException e) {
			Throwable throwable = e.getCause();
			if (throwable instanceof StreamBaseException) {
				throw (StreamBaseException) throwable;
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			throw new StreamBaseException(e);
		}
	}

	protected void expectArgs(int arg_count, List<String> args)
			throws StreamBaseException {
		if (arg_count != args.size())
			throw new StreamBaseException("Expecting: " + arg_count
					+ " argument(s) but got: " + args.size());
	}

	protected void expectArgs(int lowerbound, int upperbound, List<String> args)
			throws StreamBaseException {
		if (args.size() < lowerbound || args.size() > upperbound)
            if (upperbound == Integer.MAX_VALUE)
                throw new StreamBaseException("Expecting: at least: "
                        + lowerbound + " argument(s) but got: " + args.size());
            else
                throw new StreamBaseException("Expecting: between: "
					+ lowerbound + " and " + upperbound
					+ " argument(s) but got: " + args.size());
	}

	private Method getMethod(Class<?> clazz, String method, Class<?>[] params)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		try {

			return clazz.getDeclaredMethod(method, params);

		} catch (NoSuchMethodException e) {

			/* In some cases we have to check the parent class for the method */
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null) {
				return getMethod(superClass, method, params);
			} else {
				throw e;
			}
		}
	}

	boolean init(String[] args) throws StreamBaseException {
        String urls = null;
        Integer waitMS = null;
        int waitIntervalMS = 250; /* default */

        // find, but don't strip off, command
        int optind;

        for (optind = 0; optind < args.length; optind++) {
            if (args[optind].equals("--version")) {
                outStream.println(StreamBaseClient.getVersion());
                return false;
            }
            if (args[optind].startsWith("-h") || args[optind].startsWith("--help")) {
                usage();
                return false;
            }
            if (args[optind].startsWith("-u")) {
                urls = args[optind].substring(2);
            } else if (args[optind].startsWith("-w")) {
                String[] waitParams = args[optind].substring(2).split(":");
                waitMS = Util.parseInt(waitParams[0]);
                if (waitParams.length == 2) {
                    waitIntervalMS = Util.parseInt(waitParams[1]);
                }
            } else if (args[optind].startsWith("-p")) {
                try {
                    urls = new StreamBaseURI("localhost", "", Integer.parseInt(args[optind].substring(2))).toString();
                } catch (NumberFormatException e) {
                    throw new URIException(args[optind].substring(2), "invalid port number");
                }
            } else if (args[optind].startsWith("-o")) {
                try {
                    outStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(args[optind].substring(2))));
                    Thread shutdownHook = new Thread() {
                        @Override
                        public void run() {
                            Util.close(outStream);
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                } catch (FileNotFoundException e) {
                    throw new StreamBaseException(e);
                }
            } else {
                break;
            }
        }
        if (optind >= args.length) {
            usage();
            return false;
        }

        if (urls == null) {
            urls = StreamBaseURI.fromEnvironment().toString();
        }

		_command = args[optind++];
		// Copy remaining args into separate list to pass to command handler.
		// Start past command argument.

		while (optind < args.length) {
			_args.add(args[optind++]);
		}

        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                _client = new StreamBaseClient(urls);
                return true;
            } catch (StreamBaseException e) {
                if (waitMS == null) {
                    throw e;
                }
                if (waitMS != 0 && startTime + waitMS < System.currentTimeMillis()) {
                    throw e;
                }
                // we got an exception and we are supposed to try until we time out
                Util.sleep(waitIntervalMS);
            }
		}
	}

	protected String[] list(String containerName, int flags, String type, CaptureTransformStrategy strategy) throws StreamBaseException {
		String[] result = _client.listEntities(new Path(containerName, type).toString(), flags, strategy);
		EntityType entityType = EntityType.forName(type);
		String displayType = (entityType==null)?type:entityType.toString();
		for (int i = 0; i < result.length; i++) {
			outStream.println(displayType+"\t"+result[i]);
		}
		return result;
	}

	protected void list(String method, List<String> args)
			throws StreamBaseException {
		boolean noargs = true;
		int flags = ListEntityFlags.NO_FLAGS;
		CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;
		String containerName;

		containerName = Util.isEmpty(_client.getURI().getContainer()) ? "default" : _client.getURI().getContainer();
		for (int i = 0; i < args.size(); i++) {

			if (args.get(i).toString().equals("--nest"))
				strategy = CaptureTransformStrategy.NEST;
			else if (args.get(i).toString().startsWith("-C")) {
				containerName = args.get(i).substring(2);
			} else if (args.get(i).startsWith("-")) {
				String arg = args.get(i);
				for (int index = 1; index < arg.length(); index++) {
					switch (arg.charAt(index)) {
                    case 'a':
                        // all containers, container-qualified names
                        flags |= ListEntityFlags.ALL_CONTAINERS;
                        break;
                    case 'c':
                        // container-qualified names
                        flags |= ListEntityFlags.FULLY_QUALIFIED_NAMES;
                        break;
                    case 'm':
                        // nested modules
                        flags |= ListEntityFlags.INCLUDE_MODULES;
                        break;
					default:
						throw new StreamBaseException("Invalid switch -" + arg.charAt(index));
					}
				}
			} else {
				noargs=false;
				String type = args.get(i).toString();
				list(containerName, flags, type, strategy);
			}
		}
		if (noargs) {
			String[] containers = list(containerName, flags, EntityType.CONTAINER.toString(), strategy);
			if (BitOps.isSet(flags, ListEntityFlags.ALL_CONTAINERS) || !"default".equals(containerName) || Util.contains(containerName, containers)) {
				list(containerName, flags, EntityType.STREAM.toString(), strategy);
				list(containerName, flags, EntityType.SCHEMA.toString(), strategy);
				list(containerName, flags, EntityType.OPERATOR.toString(), strategy);
				list(containerName, flags, EntityType.WINDOW_SPEC.toString(), strategy);
				list(containerName, flags, EntityType.TABLE.toString(), strategy);
			}

		}
	}

	protected void status(String method, List<String> args)
			throws StreamBaseException {

		boolean verbose = false;
		boolean operators = false;
		String containerName = "";

		if (args.size() == 1 && "--verbose".equals(args.get(0))) {
			verbose = true;
		} else
			// support --operators [containerName]
		if (args.size() > 0 && "--operators".equals(args.get(0))) {
			operators = true;
			if (args.size() == 2) {
				containerName = args.get(1);
			} else if (args.size() != 1) {
				throw new StreamBaseException("Illegal status arguments. usage: status [--verbose]|[--operators [containerName]]");
			}
		} else if (args.size() != 0) {
			throw new StreamBaseException("Illegal status arguments. usage: status [--verbose]|[--operators [containerName]]");
		}
		String[] results = null;
		if (operators) {
			results = _client.operatorStatus(containerName);
		} else {
			results = _client.status(verbose);
		}
		for (int i = 0; i < results.length; i++) {
			outStream.println(results[i]);
		}
	}


	protected void getDynamicVariable(String method, List<String> args) throws StreamBaseException {
		expectArgs(1, 1, args);
		String dynamicVariablePathString = args.get(0);
		Object result = _client.getDynamicVariable(dynamicVariablePathString);
		Msg.debug("got dynvar {0}", result);
		outStream.println(result);
	}

	protected void setDynamicVariable(String method, List<String> args) throws StreamBaseException {
        TupleParseOptions options = new TupleParseOptions(args, "setDynamicVariable");
        expectArgs(2, 2, options.nonOptionArgs);
        String dynamicVariablePathString = options.nonOptionArgs.get(0);
        String tupleString = options.nonOptionArgs.get(1);

        Schema.Field field = _client.getDynamicVariableField(dynamicVariablePathString);

        Object objectValue = createObjectFromCommand(field, options, tupleString);
		_client.setDynamicVariable(dynamicVariablePathString, objectValue);
	}

	protected void readTable(String method, List<String> args) throws StreamBaseException {
		Options options = new Options()
			.addOption("l", "limit", true, null)
			.addOption("w", "where", true, null)
			.addOption("d", "delimiter", true, null)
			.addOption("q", "quote-char", true, null)
			.addOption("n", "null-string", true, null)
			.addOption("h", "header", false, null)
			.addOption("a", "all", false, null)
			.addOption("j", "json", false, null)
			.addOption("v", "verbose", false, null);
		String[] allArgs = args.toArray(new String[args.size()]);
		CLI.StandardCLIParser parser = new CLI.StandardCLIParser();
		CommandLine cline = null;
		try {
			cline = parser.parse(options, allArgs);
		} catch (ParseException e) {
			throw new StreamBaseException("Invalid readTable option");
		}
		Integer limit = null;
		boolean header = false;
		boolean json = false;
		boolean verbose = false;
		char delim = ',';
		char quote = '"';
		String nullString = "null";
		String table = null;
		String predicate = null;
		for (Option o : cline.getOptions()) {
			switch (o.getId()) {
			case 'a':
				if (limit != null)
					throw new StreamBaseException("-l/--limit and -a/--all are exclusive of cannot be supplied multiple times");
				limit = -1;
				break;
			case 'w':
				predicate = o.getValue();
				break;
			case 'd':
				String delimStr = o.getValue();
				if (delimStr.length() > 1) {
					throw new StreamBaseException(MessageFormat.format("Delimiter (-d/--delim argument) must be a single character: {0}", delimStr));
				}
				// assume no utf quibbles, if its a one char string
				// we can take the first char.
				delim = delimStr.charAt(0);
				break;
			case 'h':
				header = true;
				break;
			case 'j':
				json = true;
				break;
			case 'l':
				if (limit != null)
					throw new StreamBaseException("-l/--limit and -a/--all are exclusive of cannot be supplied multiple times");
				limit = Integer.parseInt(o.getValue());
				break;
			case 'n':
				nullString = o.getValue();
				break;
			case 'q':
				String quoteStr = o.getValue();
				if (quoteStr.length() > 1) {
					throw new StreamBaseException(MessageFormat.format("Quote character (-q/--quote-char argument) must be a single character: {0}", quoteStr));
				}
				// assume no utf quibbles, if its a one char string
				// we can take the first char.
				quote = quoteStr.charAt(0);
				break;
			case 'v':
				verbose = true;
				break;
			}
		}
		if (limit == null) {
			limit = 10;
		}
		String[] optArgs = cline.getArgs();
		int optend = 0;
		if (optend < optArgs.length) {
			table = optArgs[optend];
			if (++optend < optArgs.length) {
				if (predicate == null) {
					predicate = optArgs[optend];
					optend++;
				}
			}
			if (optend < optArgs.length) {
				throw new StreamBaseException("Unexpected extra arguments (predicate may require quoting): " + Util.join(" ", Arrays.asList(optArgs).subList(optend, optArgs.length)));
			}
		} else {
			throw new StreamBaseException("Missing table path");
		}

		TupleCSVOutputWriter csvWriter = new TupleCSVOutputWriter(outStream, delim, quote, verbose, nullString, null, true, null);
		List<Tuple> result = _client.readTable(table, limit, predicate);
		try {
			if (header) {
				if (result.size() == 0) {
					System.out.println("No header, empty result set");
				} else {
	                Schema schema = result.get(0).getSchema();
                    printHeader(delim, csvWriter, schema);
	            }
			}
			for (Tuple row : result) {
				if (json) {
				    csvWriter.write(TupleJSONUtil.toJSONMapString(row));
				    csvWriter.println();
				} else {
                    csvWriter.write(row);
				}
			}
			if (verbose) {
				if (limit == -1) {
					csvWriter.write(MessageFormat.format("<Found {0} rows>", result.size(), limit));
				} else {
					csvWriter.write(MessageFormat.format("<Found {0} rows, limit {1}, --all for no limit>", result.size(), limit));
				}
				csvWriter.println();
			}
			csvWriter.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected void typecheck(String method, List<String> args) throws StreamBaseException {
		boolean full = false;
		String filename;

		if (args.size() == 1) {
			filename = args.get(0);
		} else if (args.size() == 2 && "--full".equals(args.get(0))) {
			full = true;
			filename = args.get(1);
		} else {
			throw new StreamBaseException("Illegal typecheck arguments. usage: typecheck [--full] <file.sbapp>");
		}
		File file = new File(filename);
		String application;
		try {
			application = Util.readFile(file).toString();
		} catch (FileNotFoundException e) {
			throw new StreamBaseException(Msg.format("Unable to open file: {0}", file.getAbsolutePath()), e);
		} catch (IOException e) {
			throw new StreamBaseException(Msg.format("Error reading file: {0}", file.getAbsolutePath()), e);
		}
		StreamProperties[] streams = _client.typecheck(application, full);
		for (int i = 0; i < streams.length; i++) {
			outStream.println("stream "+streams[i]);
		}
	}

	protected void commandLineUsage() {
		outStream.println("Usage:");
		outStream.println("     " + _usage_command_name + " [OPTIONS] command [command-arguments]");
		outStream.println(" Options:");
		outStream.println("     -p<PORT> convenience to set the target server URI to");
		outStream.println("              sb://localhost:PORT/default");
		outStream.println("     -u<URI> connect to the StreamBase Server at the given URI");
		outStream.println("             (default: sb://localhost:10000/default)");
		outStream.println("     -o <OutputFile> send all output to OutputFile");
        outStream.println("     -w <WaitMS[:RetryMS]> try to connect to the server for WaitMS");
        outStream.println("                           milliseconds before failing, retrying every");
        outStream.println("                           RetryMS milliseconds (default: 250ms)");
		outStream.println("     -J <JVMArguments> pass JVMArguments to the JVM executing this command");
		outStream.println("     --version prints version information");
	}

	protected void usage() {
		commandLineUsage();
		outStream.println(" Commands and arguments:");
		outStream.println("     status [--verbose]|[--operators [containerName]]");
		outStream.println("     enq[ueue] [ENQOPTIONS] <stream>");
		outStream.println("        reads tuples from stdin, enqueueing them to stream");
		outStream.println("       ENQOPTIONS (defaults):");
		outStream.println(Msg.format(
				"         -d<delimchar>: parse fields delimited by delimchar ({0})", ','));
		outStream.println(Msg.format(
				"         -q<quotechar>: parse field values quoted by quotechar ({0})", '"'));
		outStream.println(Msg.format(
				"         -n<nullstring>: parse null values by nullstring ({0})", "null"));
		outStream.println("         -f<f1,f2,...>: parse only fields specified, all others will be null");
		outStream.println("         -b<buffersize>: specify buffer size for enqueue");
        outStream.println("         --json: parse data in JSON format");
		outStream
				.println("         --timestamp[=<FORMAT_STRING>]: Include output arrival timestamp. Default format is"
						+ " \"YYYY-MM-dd HH:mm:ss.SSS[+/-]XXXX\"");
		outStream.println("     deq[ueue] [DEQOPTIONS] [STREAMS]");
		outStream.println("        dequeues and print tuples to named streams (or all output streams,");
		outStream.println("        if none are given,");
		outStream.println("       DEQOPTIONS (defaults):");
		outStream.println(Msg.format(
				"         -d<delimchar>: print fields delimited by delimchar ({0})", ','));
		outStream.println(Msg.format(
				"         -q<quotechar>: print field values quoted by quotechar ({0})", '"'));
		outStream.println(Msg.format(
				"         -n<nullstring>: print null values as nullstring ({0})", "null"));
		outStream.println("         -v: print stream name and field names for each tuple");
        outStream.println("         --json: print data in JSON format");
        outStream.println("         --header: print field names in header row");
		outStream.println("       STREAMS:");
		outStream.println("          --all[=input|=output]: dequeue all streams at target container");
		outStream.println("                                 (or only input, output streams)");
		outStream.println("          --all-containers[=input|=output]: dequeue from all containers");
		outStream.println("                                 (or only input, output streams)");
		outStream.println("          <stream1> [-w'<predicate>' [-a<logicalstream1>]] <stream2> ... ");
		outStream.println("               specifies individual streams to dequeue from, optionally");
		outStream.println("               filtering data server-side against predicate, and");
		outStream.println("               optionally renaming the stream as logicalstream1");
		outStream.println("     list [-a|c|m|-C<container-name>] [entity-type]");
		outStream.println("        lists entities (containers, streams, schemas and components) at the");
		outStream.println("        target server");
		outStream.println("            -c: include container name in entity name (default: off)");
        outStream.println("            -a: list from all non-system containers, implies -c");
        outStream.println("            -m: include all sub-modules (default: off)");
		outStream.println("            -C<container-name>: list from container-name, not the one implied");
		outStream.println("                                by the target server URI");
		outStream.println("     describe <entity-name>");
		outStream.println("        prints XML describing the given entity at the target server");
		outStream.println("     checkLicense <feature-name>");
		outStream.println("        prints whether the server license has the given feature enabled");
		outStream.println("     getDynamicVariable <dynamic-variable-path>");
		outStream.println("        prints the value of a dynamic variable");
		outStream.println("     setDynamicVariable <dynamic-variable-path> <value>");
		outStream.println("        sets the value of a dynamic variable");
		outStream.println("     readTable [-l/--limit <limit>|-a/--all] [-w/--where predicate] <table-path>");
		outStream.println("        retrieve and print rows from the table");
		outStream.println("        -l/--limit <limit> set limit on rows, --all for no limit, default is 10.");
		outStream.println("        -w/--where <predicate> set the predicate which rows must match");
		outStream.println("        -h/--header print a header row");
		outStream.println("        -j/--json output rows as json");
	}

	protected void version(String method, List<String> args)
			throws StreamBaseException {
		outStream.println(StreamBaseClient.getVersion());
	}

}
