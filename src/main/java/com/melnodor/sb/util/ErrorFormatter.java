package com.melnodor.sb.util;

import com.melnodor.sb.MultipleTypecheckException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.melnodor.sb.util.internal.InternalProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

/**
 * <code>ErrorFormatter</code> contains static methods for converting a
 * <code>Throwable</code> to a human-readable string. Translations of Java
 * object names, which can be pretty opaque, to simpler English phrases, are
 * looked up in the com.melnodor.sb.util.exception resource bundle.
 * See the Java <code>ResourceBundle</code> documentation for a description of
 * the file format.
 */
public class ErrorFormatter {

    /**
     * Private Constructor.  This class has only static methods.
     */
    private ErrorFormatter() {
    }

    /**
     * Generate messages for a list of Throwables.  This calls
     * formatter on each
     *
     * @param throwables list of Throwables
     * @return an list of messages
     */
    public static List<String> format(List<? extends Throwable> throwables) {
        // Guava's transform returns a lazy view. Messages are computed on each access, and later
        // changes to the source list show through.
        return Lists.transform(
                throwables,
                FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE
        );
    }

    /**
     * Formats the throwable without line/column info, exception class names
     * or the multiple typecheck errors header.
     */
    public static String formatSimple(final Throwable throwable) {
        return FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE.apply(throwable);
    }

    private static final Function<Throwable, String> FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE =
            new Function<Throwable, String>() {
                @Override
                public String apply(Throwable throwable) {
                    return format(throwable, FLAG_NO_LINE_COLUMN_INFO |
                            FLAG_NO_EXCEPTION_CLASS |
                            FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER);
                }
            };
    
    /**
     * Flag that gives no output control. This is the default flag to use when
     * calling format().
     */
    public static final int FLAG_NONE = 0;

    /**
     * Flag to superimpose no line/column info on the error messages.
     */
    public static final int FLAG_NO_LINE_COLUMN_INFO = 1;

    /**
     * Flag to suppress Java exception types and only print the message.
     */
    public static final int FLAG_NO_EXCEPTION_CLASS = 1 << 1;

    /**
     * Flag to suppress messages for exception causes.
     */
    public static final int FLAG_DONT_REPORT_CAUSES = 1 << 2;

    /**
     * Flag to suppress the "Multiple Errors" header for multiple errors, such as
     * type check errors.
     */
    public static final int FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER = 1 << 3;
    
    /**
     * Flag to suppress all substitution of the message.
     */
    public static final int PRESERVE_ORIGINAL_MSG = 1 << 4;

    /**
     * Includes PRESERVE_ORIGINAL_MSG, so format params are not applied either.
     */
    public static final int FLAG_ALL =
            FLAG_NO_LINE_COLUMN_INFO |
            FLAG_NO_EXCEPTION_CLASS |
            FLAG_DONT_REPORT_CAUSES |
            FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER | 
            PRESERVE_ORIGINAL_MSG;

    private static final String BUNDLE_NAME =
        "com.melnodor.sb.util.exception";

    /**
     * Conversion method for throwables to strings.
     *
     * @param t the throwable to be displayed
     * @return the error message extracted from the throwable. May be empty
     */
    public static String format(Throwable t) {
        return format(t, FLAG_NONE);
    }

    /**
     * Conversion method for throwables to strings with flags for controlling
     * certain formatting characteristics. See the other flags for details.
     *
     * @param throwable
     *            the object to be formatted.
     * @param flags
     *            see the flags format() for modifying the formatting behavior.
     * @return String The message obtained from <var>throwable</var>.
     */
    public static String format(Throwable throwable, int flags) {
        
        // When this property is set, every format call also logs the throwable through Msg.error.
        if(InternalProperties.StreamBase.PRINT_JAVA_STACK_TRACES) {
            Msg.error(throwable);
        }

        //STEP 1: Build up stream of text-mapped typenames and messages.
        //Add location at the beginning if it was detected.
        //Add a list of causes through 'getCause'.
        //Strip duplicate messages.
        ArrayList<String> nameList = new ArrayList<String>();
        String temp = null;
        String lastTemp = null;
        Throwable nextThrowable = throwable;
        while (nextThrowable != null) {
            String className = nextThrowable.getClass().getName();
            try {
                // The bundle is keyed by fully qualified class name. Without an entry, the simple
                // class name is used, or nothing if FLAG_NO_EXCEPTION_CLASS is set.
                temp = RESOURCE_BUNDLE.getString(className);
            } catch (MissingResourceException mre) {
                temp =  (flags & FLAG_NO_EXCEPTION_CLASS) == 0 ? 
                        className.substring(className.lastIndexOf(".")+1) : ""; 
            }
            //strip duplicate messages, but keep all locations.
            if (temp.equals(lastTemp)) {
                temp = "";
            } else {
                lastTemp = temp;
            }
            
            //location will either come from nextThrowable itself (if it is a SBEx)
            //or from its cause.
            if (nextThrowable instanceof StreamBaseIllegalArgumentException) {
                // A wrapper with a cause is replaced by that cause for the rest of this pass, so
                // location, params and message come from the cause. The wrapper's own message can
                // be added twice, and step 2 drops the repeat.
                StreamBaseIllegalArgumentException sbIAEx = (StreamBaseIllegalArgumentException) nextThrowable;
                if (sbIAEx.hasCause()) {
                    nextThrowable = nextThrowable.getCause();
                } else {
                    //not much we can do in this case.
                    nameList.add(sbIAEx.getMessage());
                }
            } 
            if (nextThrowable instanceof StreamBaseException) {
                StreamBaseException sbex = (StreamBaseException) nextThrowable;
                if ((flags & FLAG_NO_LINE_COLUMN_INFO) == 0) {
                    Location loc = sbex.getLocation();
                    if (loc != null) {
                        //Add the location to the list
                        nameList.add(loc.toHumanReadableString());
                    }
                }
                
                //if the format params are available, use them.
                if ((flags & PRESERVE_ORIGINAL_MSG) == 0) {
                    String fparams = sbex.formatParams();
                    // Params go in front of the type phrase, giving "params, Phrase".
                    if (fparams != null && fparams.length() != 0) {
                        if (temp.length() == 0) {
                            temp = fparams;
                        } else {
                            temp = fparams + ", " + temp;
                        }
                    }
                }
            }
            
            if (temp.length() != 0) {
                nameList.add(temp);
            }

            // A message equal to cause.toString() is skipped. That is what a throwable built only
            // from a cause carries, and the cause's own pass reports it.
            if ((getCause(nextThrowable) == null
                    || nextThrowable.getMessage() == null
                    || !nextThrowable.getMessage().equals(
                            getCause(nextThrowable).toString()))
                    && nextThrowable.getMessage() != null) {
                String throwablesMessage = nextThrowable.getMessage();
                if (0 != (flags & FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER)
                        && nextThrowable instanceof MultipleTypecheckException) {
                    throwablesMessage = ((MultipleTypecheckException) nextThrowable)
                            .getMessageNoHeader();
                }
                nameList.add(throwablesMessage);
            }

            // With this flag set, only the outermost throwable is reported.
            if ((flags & FLAG_DONT_REPORT_CAUSES) != 0) {
                break;
            }
            
            nextThrowable = getCause(nextThrowable);
        }

        //STEP 2: Concatenate the collected segments, separated by ": ",
        //skipping segments already contained in the message.
        String message = "";

        for (int i = 0; i < nameList.size(); i++) {
            String nextSegment = nameList.get(i);
            // A segment already contained in the message is dropped. For example,
            // ["NullPointerException", "x was null"] gives "NullPointerException: x was null".
            if (message.contains(nextSegment)) {
                continue;
            }
            if (i == 0) {
                message = nextSegment;
            } else {
                message += ": " + nextSegment;
            }
        }
        
        return message;
    }

    /**
     * Access <code>cause</code> through <code>getException</code> for
     * instances of <code>SAXException</code>.
     *
     * @param t A <code>Throwable</code>
     * @return The Throwable that caused the exception t.
     */
    private static Throwable getCause(Throwable t) {
        // SAXException exposes its wrapped exception through getException rather than getCause.
        if (t instanceof SAXException) {
            return ((SAXException) t).getException();
        } else {
            return t.getCause();
        }
    }
    
    /**
     * Resource bundle to be loaded from the properties file
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);
}
