package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * <p>A <code>MultipleTypecheckException</code> is used to report one or more
 * typechecking errors from an operator.</p>
 */
public class MultipleTypecheckException extends TypecheckException {

    /**
     * Added only by getMessage. The stored superclass message holds the error lines alone.
     */
    private static final String HEADER_LINE = "Multiple typecheck errors:" + '\n';
    private Collection<TypecheckException> exceptions;

    private MultipleTypecheckException(Location loc, Collection<TypecheckException> exceptions) {
        // The message is fixed at construction from the errors' messages. Later changes to those
        // exceptions do not alter it.
        super(loc, makeMessage(exceptions));
        this.exceptions = exceptions;
        if (Msg.debug2()) {
            for (TypecheckException e : exceptions) {
                Msg.debug2(e);
            }
        }
    }

    /**
     * Get the message string for this <code>MultipleTypecheckException</code>; the
     * value is a multi-line string with a header line and a list of errors, one on
     * each line; each error may include a source location, as well.
     * 
     * @return the potential-multi-line string representation for this Exception.
     */
    @Override
    public String getMessage() {
        // Example: errors "a" and "b" give "Multiple typecheck errors:\n\ta\n\tb\n".
        return HEADER_LINE + super.getMessage();
    }

    /**
     * Returns the list of errors, one on each line, without the header line
     * and without tab indentation.
     *
     * @return A multi-line error string.  
     */
    public String getMessageNoHeader() {
        // trim drops the trailing newline. The replace removes every tab, including any tabs
        // inside the individual messages.
        return super.getMessage().trim().replace("\t", "");
    }
    
    /**
     * Each error becomes a tab, its message and a newline. For example, "a" and an empty message
     * give "\ta\n\t(no message)\n".
     */
    private static String makeMessage(Collection<TypecheckException> exceptions) {
        StringBuilder buf = new StringBuilder();
        for (TypecheckException ex : exceptions) {
            buf.append('\t');
            String msg = ex.getMessage();
            // exceptions can have a null or empty message
            buf.append(Util.isEmpty(msg) ? "(no message)" : msg);
            buf.append('\n');
        }
        return buf.toString();
    }

    /**
     * Get a <code>Collection</code> of {@link TypecheckException TypecheckException}s.
     * 
     * @return Return a Collection of TypecheckExceptions that this 
     * MultipleTypecheckException was built on.
     */
	public Collection<TypecheckException> getTypecheckExceptions() {
		return exceptions;
	}
    
    /**
     * Combine the supplied errors into either a single <code>MultipleTypecheckException</code> or other single
     * <code>TypecheckException</code>.
     * @param causes One or more errors to combine into a parent TypecheckException.
     * @return Returns either a single TypecheckException, or a MultipleTypecheckException
     * representing all of the supplied TypecheckExceptions, or null if causes is empty.
     */
    public static TypecheckException combine(Collection<TypecheckException> causes) {
        // Keyed by message plus location, so identical errors collapse into one. LinkedHashMap
        // keeps first-seen order, and putting an existing key keeps its original position.
        LinkedHashMap<LocatedString, TypecheckException> exceptionMap = new LinkedHashMap<LocatedString, TypecheckException>();
        for (TypecheckException ex : causes) {
            // Null entries are skipped, so an input of only nulls returns null.
            if (ex == null) continue;
            LocatedString key = LocatedString
                .wrap(ex.getMessage(), ex.getLocation());
            if (exceptionMap.containsKey(key)) {
                TypecheckException typecheckException = exceptionMap.get(key);
                // The later duplicate replaces the earlier one, but with its location widened to
                // cover both.
                ex.setLocation(Location.superSet(typecheckException, ex));
            }
            exceptionMap.put(key, ex);
        }

        Collection<TypecheckException> exceptions = exceptionMap.values();

        switch (exceptions.size()) {
        case 0:
            return null;
        case 1:
            // A single distinct error is returned itself, not wrapped.
            return exceptions.iterator().next();
        default:
            // The combined location spans every remaining error.
            return new MultipleTypecheckException(Location.superSet(exceptions), exceptions);
        }
    }

    /**
     * Combine the supplied errors into either a single <code>MultipleTypecheckException</code> or other single
     * <code>TypecheckException</code>.  This calls {@link #combine(Collection)} for the real work.
     * @param causes One or more errors to combine into a parent TypecheckException.
     * @return Returns either a single TypecheckException, or a MultipleTypecheckException
     * representing all of the supplied TypecheckExceptions, or null if causes is empty.
     */
    public static TypecheckException combine(TypecheckException ... causes) {
        // Null elements are tolerated here just as in combine(Collection).
        return combine(Arrays.asList(causes));
    }
}
