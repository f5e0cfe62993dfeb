package com.melnodor.sb.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Contains basic utilities for implementing command line interfaces.
 */
public class CLI
{
    /**
     * The same letter serves as the -h switch in the standard options and as the check in
     * handleStandard.
     */
    public final static char HELP_OPTION_CHAR = 'h';
    
    /**
     * Class to enable display formatted help configuration.
     */
    public class HelpOptions
    {
        /**
         * This is an inner class: help printing reads commandName, cliOptions and standardOptions
         * from the enclosing CLI.
         */
        HelpOptions()
        {}

        /** Display the usage string with command line parameters and options. */
        private boolean autoUsage = true;
        
        /** Command line syntax, with the actual command name prepended. */
        private CharSequence commandLineSyntax;
        
        /** Header text; typically a description of what the command does. */
        private CharSequence header;

        /** Footer text shown after the options. */
        private CharSequence footer;

        /**
         * Helper method to display formatted help text.
         * @param out stream to display the text.
         */
        void printFormattedHelp(PrintStream out)
        {
            HelpFormatter formatter = new HelpFormatter();
            
            final String teplTerminalColumns = System.getProperty("tepl.terminal.columns");
            if (null != teplTerminalColumns)
            {
                try
                {
                    // The width is clamped to 60..120, so 200 gives 120 and 40 gives 60. A
                    // non-numeric value leaves the formatter's default width.
                    int columns = Math.min(Math.max(Integer.parseInt(teplTerminalColumns), 60), 120);

                    formatter.setWidth(columns);
                }
                catch (NumberFormatException nfe)
                {
                    // Ignore
                }
            }

            PrintWriter printWriter = new PrintWriter(out);
            final int formatterWidth = formatter.getWidth();
            // The syntax is prefixed with the command name, as in "cmd: syntax". Without a syntax
            // only the name is printed.
            formatter.printHelp(printWriter,
                                formatterWidth,
                                null == commandLineSyntax ? commandName.toString() : commandName + ": " + commandLineSyntax.toString(),
                                null == header ? null : header.toString(),
                                getDocumentedOptions(),
                                1,
                                3,
                                null == footer ? null : footer.toString(),
                                autoUsage);
            // The standard help and version options are listed after the command's own help, with
            // a narrower description pad.
            formatter.printOptions(printWriter,
                                   formatterWidth,
                                   standardOptions,
                                   1,
                                   1);
            // The writer is flushed but not closed, so the underlying stream, such as System.out,
            // stays open.
            printWriter.flush();
        }

        /** Only documented options are displayed in the formatted help. */
        private Options getDocumentedOptions()
        {
            Options options = new Options();
            // Options without a description are still parsed but never shown in the help.
            for (final Option o : cliOptions.getOptions())
            {
                if (o.getDescription() != null)
                    options.addOption(o);
            }
            return options;
        }

        public HelpOptions commandLineSyntax(CharSequence commandLineSyntax)
        {
            this.commandLineSyntax = commandLineSyntax;
            return this;
        }

        public HelpOptions header(CharSequence header)
        {
            this.header = header;
            return this;
        }

        public HelpOptions footer(CharSequence footer)
        {
            this.footer = footer;
            return this;
        }
    }

    public static class MultiCaseHelp
    implements CharSequence
    {
        public MultiCaseHelp(final CharSequence commandName, CharSequence[] lines)
        {
            // Every line is prefixed with the command name and a space, then joined by newlines,
            // so "a" and "b" become "cmd a\ncmd b". The text is fixed at construction.
            linesAsString = Joiner.on('\n').join(Lists.transform(Arrays.asList(lines),
                                                                 new Function<CharSequence, CharSequence>()
                                                                 {
                                                                     @Override
                                                                     public CharSequence apply(CharSequence line)
                                                                     {
                                                                         return commandName + " " + line;
                                                                     }
                                                                 }));
        }
        
        @Override
        public char charAt(int index)
        {
            return linesAsString.charAt(index);
        }

        @Override
        public int length()
        {
            return linesAsString.length();
        }
        
        @Override
        public CharSequence subSequence(int start, int end)
        {
            return linesAsString.subSequence(start, end);
        }
        
        @Override
        public String toString()
        {
            return linesAsString;
        }

        private final String linesAsString;
    }

    
    // Config members
    private HelpOptions helpOptions = new HelpOptions();

    public HelpOptions newHelpOptions()
    {
        // This replaces the current help configuration. Earlier HelpOptions objects are no longer
        // used by showUsage.
        helpOptions = new HelpOptions();
        return helpOptions;
    }

    /**
     * If we recognized a particular <code>-JD=V</code> option represented
     * by a {@link JVMJOption} property. If this is non-<code>null</code> then
     * we do special '<code>J</code>' handling.
     */
    public static class JVMJOption
    {
        /**
         * Normal constructor.
         * @param description the description to show in usage text.
         * @param argName the name of the argument to display in usage.
         */
        JVMJOption(String description, String argName)
        {
            this.argName = argName;
            // The switch letter is always "J", whatever description or argument name is given.
            this.opt = "J";
            this.description = description;
        }
        
        /**
         * Helper method to return a new option builder for the property.
         * @return option builder including description and argument name
         */
        Option.Builder newOptionBuilder()
        {
            return Option.builder(opt)
                    .hasArg()
                    .desc(description)
                    .argName(argName);
        }
        
        String getOpt()
        {
            return opt;
        }
        
        /** Argument name on command line */
        private final String argName;
        /** Argument prefix. */
        private final String opt;
        /** Argument description text. */
        private final String description;
    }
    /**
     * Special handling for the '<code>J</code>' option.
     */
    private JVMJOption jvmJOption = null;
    
    /**
     * Construct a new option character use as a JVM argument. This method creates
     * an option expecting a single argument in the format of <code>-JX=Y</code>.
     * <p>If the user specifies this option, the user-specified value will be removed
     * prior to parsing the rest of the command line. This allows a command to
     * easily properly set a JVM argument (such as heap size) but still utilize
     * the execution framework's framework 'mapping' of the JVM argument. For example,
     * a command can also parse an option '<code>-j</code>' for this value, but
     * the '<code>-j</code>' option will not likely propagate down to the real
     * '<code>java</code>' command. However, the '<code>-J</code>' option will. And,
     * this method allows the developer to have both without implementing the
     * '<code>J</code>' option processing.
     */
    public static JVMJOption newJVMJOption(String description, String argName)
    {
        return new JVMJOption(description, argName);
    }

    /** Static helper to generate a correctly-configured short option. */
    public static Option.Builder newOption(int shortFlag, String description)
    {
        // The int flag is cast to char, so only its low 16 bits are used.
        return Option.builder(Character.toString((char) shortFlag))
                .desc(description);
    }

    /** Route to the short option newOption and add a long form of the option. */
    public static Option.Builder newOption(int shortFlag, String longOpt, String description)
    {
        return newOption(shortFlag, description)
                .longOpt(longOpt);
    }

    /** Static helper to generate a correctly-configured long-only option; the short flag is not used. */
    public static Option.Builder newLongOption(int shortFlag, String longOpt, String description)
    {
        // shortFlag is ignored here, so the option has only the long form.
        return Option.builder()
                .desc(description)
                .longOpt(longOpt);
    }

    /** Generate a correctly-configured option that requires an argument. */
    public static Option.Builder newArgOption(String shortOpt,
                                              String longOpt,
                                              String description)
    {
        Option.Builder builder = null == shortOpt ? Option.builder() : Option.builder(shortOpt);
        builder.hasArg();
        if (null != longOpt)
        {
            builder.longOpt(longOpt);
            // The argument name shown in usage is the long option name, and it is set only when a
            // long option is given.
            builder.argName(longOpt);
        }
        if (null != description)
            builder.desc(description);
        return builder;
    }
    
    // Constructors

    private Options newOptions(Object... cliOptions)
    {
        Options options = new Options();
        int i = 0;
        for (Object thing : cliOptions)
        {
            if (thing instanceof Option)
                options.addOption((Option) thing);
            else if (thing instanceof Option.Builder)
                options.addOption(((Option.Builder) thing).build());
            else if (thing instanceof OptionGroup)
                options.addOptionGroup((OptionGroup) thing);
            else if (thing instanceof JVMJOption)
            {
                // If several JVMJOption objects are passed, the last one decides which switch is
                // stripped in parseOptions.
                this.jvmJOption = (JVMJOption) thing;
                options.addOption(jvmJOption.newOptionBuilder().build());
            }
            else
                throw new RuntimeException(Msg.format("internal error: CLI option {0} {1}", Integer.valueOf(i), thing.toString()));
            ++i;
        }
        
        return options;
    }

    /**
     * Creates a new command line parser. The standard "-h"/"--help" and "--version"
     * options are handled separately from the given options.
     * @param cliOptions are {@link Option}, {@link Option.Builder}, {@link OptionGroup}
     * or {@link JVMJOption} objects.
     */
    public CLI(String commandName, Object... cliOptions)
    {
        this.cliOptions = newOptions(cliOptions);

        // Help and version are kept out of cliOptions and placed in one group, so giving both is a
        // parse error.
        this.standardOptions = new Options()
          .addOptionGroup(new OptionGroup()
                          .addOption(new Option(Character.toString(HELP_OPTION_CHAR), "help",
                                                false, Msg.format("shows usage for the {0} command", commandName)))
                          .addOption(new Option(null, "version", false,
                                                "shows version information")));
        
        this.commandName = commandName;
    }
    
    /** Parser class that subclasses may extend. */
    public static class StandardCLIParser extends DefaultParser {};
    
    /**
     * Parse the command line and show naturally formatted errors.
     * @return the parsed command line, or null if parsing failed.
     */
    public CommandLine parseOptions(String[] parameters)
    {
        try
        {
            // Handle --help and --version
            final CommandLine standardCLine = new DefaultParser().parse(standardOptions, parameters, true);
            if (standardCLine.getOptions().length != 0)
                handleStandard(standardCLine);
        }
        catch (ParseException spe)
        {
            System.err.println(Msg.format("unexpected command line parse error: {0}",
                                          spe.getMessage()));
            // This exits directly rather than through onHandleExit, so subclasses cannot intercept
            // it.
            System.exit(-1);
        }

        String[] realParameters = parameters;
        final int parameterCount = parameters.length;
        if (null != jvmJOption && 0 != parameterCount)
        {
            // Strip the -J options and their arguments before parsing the rest
            ArrayList<String> collected = new ArrayList<String>();
            final String jSwitch = "-" + jvmJOption.getOpt();
            for (int i = 0; i < parameterCount; ++i)
            {
                final String parameter = parameters[i];
                // "-J value" drops two tokens, and a trailing bare "-J" just ends the loop. Any
                // other token starting with "-J" counts as the joined form and is dropped alone.
                if (jSwitch.equals(parameter))
                    ++i; // Skip it and its argument
                else if (parameter.startsWith(jSwitch))
                    ; // Skip the joined form
                else
                    collected.add(parameter);
            }

            realParameters = collected.toArray(new String[collected.size()]);
        }

        try
        {
            // -J values are stripped beforehand, so they never appear in the returned line even
            // though the option is defined.
            return new DefaultParser().parse(cliOptions, realParameters);
        }
        catch (ParseException e)
        {
            System.err.println(e.getMessage());
            showUsageDiagnostic();
        }
        // This is reached only if onHandleExit was overridden to return.
        return null;
    }

    /** Shows usage information to standard error and exits with code -1. */
    public void showUsageDiagnostic()
    {
        showUsageDiagnostic(-1);
    }

    /**
     * Shows usage information to standard error (if <code>exitCode</code> is non-zero)
     * or standard output (if <code>exitCode</code> is zero) and exits with the given code.
     */
    public void showUsageDiagnostic(int exitCode)
    {
        // A zero exit code is treated as a requested help display, so it goes to standard output.
        showUsage(0 == exitCode ? System.out : System.err);
        onHandleExit(exitCode);
    }

    /**
     * This method is called by {@link #showUsageDiagnostic},
     * {@link #exitWithUsageMessage(int, String, Object...)}, or
     * {@link #handleStandard(CommandLine)} after the text has been displayed.
     * <p>
     * This method defaults to {@link System#exit(int)}, but subclasses can override.
     */
    protected void onHandleExit(int exitCode)
    {
        System.exit(exitCode);
    }

    /**
     * Shows the given usage message to standard error and exits with the given code.
     * If <code>args</code> are passed, the message is treated as a format string
     * and formatted with them.
     */
    public void exitWithUsageMessage(int exitCode, String usageMessage, Object... args)
    {
        // The message is formatted only when args are given, so text containing braces can be
        // printed as is by passing no args.
        if (args.length > 0)
            usageMessage = Msg.format(usageMessage, args);

        System.err.println(usageMessage);
        onHandleExit(exitCode);
    }

    /** Display the command help text for this command with standard options. */
    public void showUsage(PrintStream helpOut)
    {
        helpOptions.printFormattedHelp(helpOut);
    }

    /**
     * Handle "--help" and "--version" by printing the text and calling
     * {@link #onHandleExit(int)} with zero. Always returns false.
     */
    public boolean handleStandard(CommandLine line)
    {
        if (line.hasOption(HELP_OPTION_CHAR) || line.hasOption("help"))
        {
            showUsage(System.out);
            onHandleExit(0);
        }
        else if (line.hasOption("version"))
        {
            System.out.println(StreamBaseClient.getVersion());
            onHandleExit(0);
        }
        // This returns false even when neither option matched, or when onHandleExit returns.
        return false;
    }

    
    // Helper parser methods

    /**
     * Parse for some set of options, and if 0 options were returned,
     * display an error message. Return the set of parsed options, if any.
     * @param parameters
     * @return non-zero count set of parameters, or this method shows
     * diagnostic usage and never returns. 
     */
    public Option[] parseForSomeNamedOptionsOnly(String[] parameters)
    {
        final CommandLine cline = parseOptions(parameters);
        final Option[] options = cline.getOptions();
     
        // Leftover positional arguments are rejected just like an empty option list.
        if (0 == options.length || 0 != cline.getArgs().length)
            showUsageDiagnostic();
        
        return options;
    }

    /**
     * Parse for an optional set of options.
     * <p>
     * <em>NOTE: This calls {@link #showUsageDiagnostic()}</em> if any
     * non-option arguments remain (<code>line.getArgs().length</code> &gt; zero).
     *
     * @param parameters
     * @return set of options (often length 0)
     */
    public Option[] parseForNamedOptionsOnly(String[] parameters)
    {
        final CommandLine cline = parseOptions(parameters);
        final Option[] options = cline.getOptions();

        // no remaining args
        if (0 != cline.getArgs().length)
            showUsageDiagnostic();
        
        return options;
    }

    // Static helper methods
    
    public static void addOptionValues(Collection<String> collection, Option option)
    {
        // getValues() yields every value of the option, or null when the option has none, in which
        // case nothing is added.
        final String[] values = option.getValues();
        if (null != values)
            collection.addAll(Arrays.asList(values));
    }

    // Data members
    
    /** Descriptions of the valid runtime options used by this command */
    private final Options cliOptions;

    /** The standard help and version options */
    private final Options standardOptions;
    
    /** Canonical name of the command */
    private final String commandName;
}
