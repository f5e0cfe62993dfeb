/*
 * Adds server administration commands on top of SBClient's command handling. init first lets the
 * base class process the arguments and, only if that succeeds, opens a StreamBaseAdminClient on
 * the same URIs as the base client, so the command methods depend on init having returned true.
 * The command methods take a method name and an argument list and check the argument count where
 * they do. They forward the arguments to the admin client (or, for streambyhash, to the base
 * client) and print the replies. close shuts down the base client and then the admin client.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SBAdminClient 
extends SBClient 
{
    /**
     * Set by init only after the base client initialised, and reset to null by close; it is null
     * until init succeeds.
     */
    private StreamBaseAdminClient _adminClient;

    SBAdminClient(String usage_command_name) 
    {
        super(usage_command_name);
    }

    @Override
    public void close() throws StreamBaseException 
    {
        // Closes the base client before the admin client; a StreamBaseException from either is
        // wrapped in a new one with a fixed message.
        try {
            super.close();
            if (_adminClient != null) {
                _adminClient.close();

                // Clearing the field makes a repeated close skip the admin client.
                _adminClient = null;
            }
        } catch (StreamBaseException e) {
            throw new StreamBaseException("Unable to close ", e);
        }
    }

    @Override
    boolean init(String[] args) throws StreamBaseException 
    {
        if (super.init(args)) {
            // Reuses the URIs held by the base client, so both clients address the same servers.
            _adminClient = new StreamBaseAdminClient(_client.getURIs());

            return true;
        }

        // Base init declined, so no admin client is created and the caller should not run
        // commands.
        return false;
    }

    protected void restartContainer(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Takes the container name with bounds 1 and 1; each reply line goes to System.out rather
        // than outStream.
        expectArgs(1, 1, args);

        final String containerName = args.get(0);

        final String[] results = _adminClient.restartContainer(containerName);
        for (String r: results) {
            System.out.println(r);
        }
    }
    
    protected void fastForwardTime(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Forwards only the first argument without a count check; any further arguments are
        // ignored.
        _adminClient.fastForwardTime(args.get(0));
    }

    protected void getTargetTime(String method,  List<String> args) 
    throws StreamBaseException
    {
    	// Ignores its arguments and prints the single reply string.
    	String out = _adminClient.getTargetTime();
    	outStream.println(out);
    }

    protected void getEvalCacheContent(String method,  List<String> args) 
    throws StreamBaseException
    {
    	// Like the other cache commands here, it forwards only the first argument and prints the
    	// reply string as one unit.
    	String out = _adminClient.getEvalCacheContent(args.get(0));
    	outStream.println(out);
    }

    public void clearEvalCache(String method,  List<String> args) 
    throws StreamBaseException 
    {
    	String out = _adminClient.clearEvalCache(args.get(0));
    	outStream.println(out);
    }

    public void getMapperCacheContent(String method,  List<String> args) 
    throws StreamBaseException
    {
    	String out = _adminClient.getMapperCacheContent(args.get(0));
    	outStream.println(out);
    }

    protected void addContainer(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Needs the container name and file; everything after them is forwarded unchanged.
        expectArgs(2, Integer.MAX_VALUE, args);
        
        final String containerName = args.get(0);
        final String filename = args.get(1);

        final ArrayList<String> containerStreamMappings = new ArrayList<>();
        // Collects argument 2 onward in order, e.g. ["c1", "app.sbapp", "s=c2.t", "--suspend"]
        // yields ["s=c2.t", "--suspend"], so options and stream mappings travel in the same list.
        for (int i = 2; i < args.size(); i++) {
            containerStreamMappings.add(args.get(i));
        }

        // A relative file name is resolved by File against the working directory of this process.
        final String results[] = _adminClient.addContainer(containerName, new File(filename), containerStreamMappings);
        for (String r: results) {
            System.out.println(r);
        }
    }

    protected void addDeploy(String method,  List<String> args) 
    throws StreamBaseException 
    {
        expectArgs(1, 1, args);
        
        final String filename = args.get(0);
        // Removes the file name from the caller's list in place, so the remaining entries become
        // the option array.
        args.remove(0);
        final String[] results = _adminClient.addDeploy(new File(filename), args.toArray(new String[args.size()]));
        for (String r: results) {
            System.out.println(r);
        }
    }

    protected void modifyContainer(String method,  List<String> args) 
    throws StreamBaseException 
    {
        expectArgs(2, Integer.MAX_VALUE, args);
        
        final String containerName = args.get(0);
        // Drops the container name in place, so the admin client receives only the change words,
        // e.g. ["c1", "trace", "true"] becomes modifyContainer("c1", ["trace", "true"]).
        args.remove(0);

        final String[] results = _adminClient.modifyContainer(containerName, args);
        for (String r: results) {
            System.out.println(r);
        }
    }

    protected void getOperatorProperty(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // The argument count chooses the request: one name lists all properties of that operator,
        // one per line, while a name plus a property prints just that value.
        final int arg_count = args.size();

        if (arg_count == 1) {
            final String operatorName = args.get(0);

            String[] results = _adminClient.getOperatorProperties(operatorName);
            
            for (int i = 0; i < results.length; i++) {
                outStream.println(results[i]);
            }
        } else if (arg_count == 2) {
            final String operatorName = args.get(0);
            final String propertyName = args.get(1);

            outStream.println(_adminClient.getOperatorProperty(operatorName, propertyName));
        } else {
            // Zero or more than two arguments end here with the count in the message.
            throw new StreamBaseException("Expecting: 1 or 2" + 
                " argument(s) but got: " + args.size());
        }
    }

    protected void setOperatorProperty(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Exactly operator, property and value, in that order.
        expectArgs(3, args);
        
        final String operatorName = args.get(0);
        final String propertyName = args.get(1);
        final String value = args.get(2);

        _adminClient.setOperatorProperty(operatorName, propertyName, value);
    }

    protected void removeContainer(String method,  List<String> args) 
    throws StreamBaseException 
    {
        expectArgs(1, 2, args);

        final String containerName = args.get(0);
        // Removes the name in place so at most one trailing option is passed as the array.
        args.remove(0);

        final String[] results = _adminClient.removeContainer(containerName, args.toArray(new String[args.size()]));
        for (String r: results) {
            System.out.println(r);
        }
    }

    protected void restart(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // At least one operator name; the whole list goes in one request.
        expectArgs(1, Integer.MAX_VALUE, args);

        _adminClient.restartOperators(args);
    }
    
    protected void resume(String method, List<String> args) 
    throws StreamBaseException 
    {
        // Two or more names go to resumeOperators; one name or none goes to resume, with null when
        // none, e.g. [] gives resume(null) and ["c1"] gives resume("c1").
        if (args.size() > 1) {
            _adminClient.resumeOperators(args);
        } else {
            String name = null;
            if (args.size() == 1) {
                name = args.get(0);
            }
            _adminClient.resume(name);
        }
    }

    protected void drain(String method, List<String> args) 
    throws StreamBaseException 
    {
        expectArgs(0, 1, args);
        
        // Stays null when no name is given, otherwise it holds the single name.
        String containerName = null;
        if (args.size() == 1) {
            containerName = args.get(0);
        }

        _adminClient.drain(containerName);
    }

    protected void streambyhash(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Needs at least one argument; an optional leading --name switches output from serialized
        // XML to just the stream name.
        if (args.size() == 0) {
            throw new StreamBaseException("usage: " + "streambyhash [--name] stream-hash-key-in-hex0 stream-hash-key-in-hex1 ...");
        }

        int index = 0;
        boolean nameonly = false;
        if ("--name".equals(args.get(index))) {
            ++index;
            nameonly = true;
        }

        for ( ; index < args.size(); ++index) {
            // Each remaining argument is decoded from hex into hash bytes and looked up through
            // the base client, not the admin client; with only "--name" given the loop runs zero
            // times and prints nothing.
            byte[] hash = Util.fromHexString(args.get(index));
            StreamProperties props = _client.getStreamPropertiesByHash(hash);

            if (nameonly) {
                outStream.println(props.getName());
            } else {
                outStream.print(Xml.serialize(props.as_xml(), true));
            }
        }
        // Flushes the output once, after every lookup has been written.
        outStream.flush();
    }

    protected void shutdown(String method, List<String> args) 
    throws StreamBaseException 
    {
        // Same split as resume: two or more names shut down operators, otherwise the single name
        // or null is passed to shutdown.
        if (args.size() > 1) {
            _adminClient.shutdownOperators(args);
        } else {
            String containerName = null;
            if (args.size() == 1) {
                containerName = args.get(0);
            }
            try {
                String result = _adminClient.shutdown(containerName);

                // An empty reply prints nothing.
                if (result.length() > 0)
                    outStream.println(result);
            } catch (StreamBaseException e) {
                // A failure caused by an IOException is ignored and the method returns normally;
                // any other StreamBaseException is rethrown.
                if (! (e.getCause() instanceof IOException))
                    throw e;
            }
        }
    }
    
    protected void suspend(String method, List<String> args) 
    throws StreamBaseException 
    {
        // Two or more names suspend operators; the count check below therefore only sees zero or
        // one argument.
        if (args.size() > 1) {
            _adminClient.suspendOperators(args);
        } else {
            expectArgs(0, 1, args);

            String containerName = null;
            if (args.size() == 1) {
                containerName = args.get(0);
            }
            _adminClient.suspend(containerName);
        }
    }

    protected void listConnections(String method, List<String> args) 
    throws StreamBaseException 
    {
        final List<StreamBaseAdminClient.ListConnectionArgument> enumArgs = new ArrayList<>();

        expectArgs(0, Integer.MAX_VALUE, args);

        // Each argument loses its first two characters and must then equal an enum constant name
        // exactly, so "--old" selects old, while "--Old" or "--foo" raises "Invalid argument".
        for (String a : args) {
            try {
                enumArgs.add(StreamBaseAdminClient.ListConnectionArgument.valueOf(a.substring(2)));
            } catch(IllegalArgumentException e) {
                throw new StreamBaseException("Invalid argument: "+ a);
            }
        }
        // With no arguments the request defaults to the current connections.
        if (0 == enumArgs.size()) {
            enumArgs.add(StreamBaseAdminClient.ListConnectionArgument.current);
        }

        String[] conns = _adminClient.listConnections(enumArgs.toArray(new StreamBaseAdminClient.ListConnectionArgument[args.size()]));
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }

    protected void killConnection(String method, List<String> args) 
    throws StreamBaseException
    {
        expectArgs(1, args);

        // The single argument is the connection id in hex, decoded to bytes.
        final byte[] connectionId = Util.fromHexString(args.get(0));
        String[] conns = _adminClient.killConnection(connectionId);
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }
    
    protected void killAllConnections(String method, List<String> args)
    throws StreamBaseException
    {
        // Accepts no arguments; each reply line is printed.
        expectArgs(0, args);
        
        String[] conns = _adminClient.killAllConnections();
        for (int i = 0; i < conns.length; i++) {
            outStream.println(conns[i]);
        }
    }
    
    protected void manageJdbcConnections(String method, List<String> args)
    throws StreamBaseException
    {
        // Arguments pass through unchecked, e.g. ["count", "ds1"]; each reply line is printed.
        String[] ret = _adminClient.manageJdbcConnections(args);
            
        for (int i = 0; i < ret.length; i++) {
            outStream.println(ret[i]);
        }
    }
    
    protected void getLeadershipStatus(String method, List<String> args)
    throws StreamBaseException
    {
        // Accepts no arguments and prints the status reply.
        expectArgs(0, args);
        
        outStream.println(_adminClient.getLeadershipStatus());
    }
    
    /**
     * Tells an SB server whether it is a leader or not.
     */
    protected void setLeadershipStatus(String method, List<String> args)
    throws StreamBaseException
    {
        // Exactly one argument, converted by LeadershipStatus.decode before the request is sent.
        expectArgs(1, args);
        
        _adminClient.setLeadershipStatus(Constants.LeadershipStatus.decode(args.get(0)));
    }

    protected void cmd(String method,  List<String> args) 
    throws StreamBaseException
    {
        // An empty list is rejected, and the count in the message is then 0.
        if (args.size() == 0) {
            throw new StreamBaseException("Expecting at least 1 argument: " + args.size());
        } else {
            // All arguments go to internalCommand as one array, and each reply line is printed.
            String[] result = _adminClient.internalCommand(args.toArray(new String[args.size()]));

            for (int i = 0; i < result.length; i++) {
                outStream.println(result[i]);
            }
        }
    }
    
    protected void setParam(String method,  List<String> args) 
    throws StreamBaseException 
    {
        // Accepts two or three arguments: name, value and an optional operator, which stays null
        // when absent.
        if (args.size() < 2 || args.size() > 3) {
            throw new StreamBaseException("usage: setParam parameter value [operator]");
        } else {
            final String paramName = args.get(0);
            final String paramValue = args.get(1);
            String operator = null;
            if (args.size() > 2) {
                operator = args.get(2);
            }
            _adminClient.setRuntimeParam(paramName, paramValue, operator);
        }
    }

    @Override
    protected void usage() 
    {
        // Prints the base class's usage first, then the admin commands below.
        commandLineUsage();

        outStream.println(" Commands:");

        outStream.println("     shutdown [ container-name | operator-name+ ]");
        outStream.println("         shuts down a container, one or more Java operators, or if");
        outStream.println("         unspecified the entire server");
        outStream.println("     addContainer container-name <file.[sbapp|ssql|sbar]>");
        outStream.println("                  [streamX=othercontainer.streamY ...]");
        outStream.println("                  [--enqueue=STREAMSTATUS] [--dequeue=STREAMSTATUS]");
        outStream.println("                  [--suspend] [--moduleSearch=<directory> ...]");
        outStream.println("                  [--datadir=<directory>]");
        outStream.println("                  [--resourceSearch=<directory>...]");
        outStream.println("                  [--traceStreamPattern=stream-pattern]");
        outStream.println("                  [--traceFileBase=basefilename]");
        outStream.println("                  [--traceOverwrite] [--traceCompress]");
        outStream.println("                  [--traceBuffered=(true|false)]");
        outStream.println("                  [--parameter=paramName=paramValue ...] [--verbose]");
        outStream.println("                  STREAMSTATUS: one of ENABLED, DISABLED or DROP_TUPLES");
        outStream.println("         adds the given application file into a new container");
        outStream.println("     addDeploy <deploy.[sbdeploy|sbar]> [--verbose]");
        outStream.println("         adds all containers and connections specified in the given deploy");
        outStream.println("         file or StreamBase archive previously created from a deploy file");
        outStream.println("     removeContainer container-name [--verbose]");
        outStream.println("         removes the container specified by name");
        outStream.println("     modifyContainer container-name < addConnection | removeConnection >");
        outStream.println("                  streamX=othercontainer.streamY [-w'<predicate>'] [--verbose]");
        outStream.println("         adds or removes a container connection, optionally filtering data");
        outStream.println("         against predicate");
        outStream.println("     modifyContainer container-name --enqueue=<STREAMSTATUS> [--verbose]");
        outStream.println("     modifyContainer container-name --dequeue=<STREAMSTATUS> [--verbose]");
        outStream.println("         changes the enqueue or dequeue status (see STREAMSTATUS above)");
        outStream.println("         for the given container");
        outStream.println("     modifyContainer container-name trace <true|false>");
        outStream.println("                  [--traceStreamPattern=stream-pattern]");
        outStream.println("                  [--traceFileBase=basefilename] [--traceOverwrite]");
        outStream.println("                  [--traceCompress] [--traceBuffered=(true|false)]");
        outStream.println("                  [--verbose]");
        outStream.println("         changes the tracing state for for the given container");
        outStream.println("     suspend [ container-name | operator-name+ ]");
        outStream.println("         suspends a container, one or more operators, or if unspecified");
        outStream.println("         the entire server");
        outStream.println("     resume [ container-name | operator-name+ ]");
        outStream.println("         resumes a container, one or more operators, or if unspecified");
        outStream.println("         the entire server");        
        outStream.println("     restart operator-name+");
        outStream.println("         restarts one or more Java operators");
        outStream.println("     getOperatorProperty javaOperatorName [ propertyName ]");
        outStream.println("         outputs the value of the given Java Operator/Adapter property");
        outStream.println("         or all properties if no specific property name is provided");
        outStream.println("     setOperatorProperty javaOperatorName propertyName value");
        outStream.println("         sets the given Java Operator/Adapter property to the given value");
        outStream.println("     listConnections [--current|--old|--all|--clearOld]");
        outStream.println("         lists all clients currently connected");
        outStream.println("          --current (default): list connections currently connected");
        outStream.println("          --old: list connections recently disconnected");
        outStream.println("          --all: equivalent to --current and --old");
        outStream.println("          --clearOld: clear data about recently disconnected clients");
        outStream.println("     killConnection connection-id");
        outStream.println("         kills the client connection with the given connection id");
        outStream.println("     killAllConnections");
        outStream.println("         kills all of the client connections to this server");
        outStream.println("     manageJdbcConnections close|count [datasource-name]");
        outStream.println("         manages the JDBC connections currently in use");
        outStream.println("         close: closes the connections");
        outStream.println("         count: counts the open connections");
        outStream.println("     getLeadershipStatus");
        outStream.println("         outputs the leadership status of the targer server");
        outStream.println("     setLeadershipStatus [ NON_LEADER | LEADER ]");
        outStream.println("         sets the leadership status of the target server");
            
    }
}
