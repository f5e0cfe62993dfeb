package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An exception that may contain a list of other exceptions that are representative of the
 * reason this exception was thrown.
 */
public class StreamBaseListException extends StreamBaseException {
    /**
     * Never null. The constructors that take no list store the shared empty list.
     */
    private final List<Throwable> causes;

    /**
     * Constructor that takes a descriptive message.
     * <p>
     * The cause set by this constructor will be set to
     * null, and the {@link #getCauses} call
     * will return an empty list.
     *
     * @param message the message that generated this exception
     */
    public StreamBaseListException(String message) {
        super(message);
        causes = Collections.emptyList();
    }

    /**
     * Constructor that takes only a parent throwable.
     * <p>
     * This call will set the cause to the provided argument, and
     * the {@link #getCauses} call will return an empty list.
     *
     * @param cause the parent throwable exception or error
     */
    public StreamBaseListException(Throwable cause) {
        super(cause);
        causes = Collections.emptyList();
    }

    /**
     * Constructor that takes both a descriptive message and
     * a parent throwable.
     * <p>
     * This call will set the cause to the provided argument, and
     * the {@link #getCauses} call will return an empty list.
     *
     * @param message the descriptive message that generated this exception
     * @param cause the parent throwable exception or error
     */
    public StreamBaseListException(String message, Throwable cause) {
        super(message, cause);
        causes = Collections.emptyList();
    }

    /**
     * Constructor that takes a descriptive message relating to a located item,
     * and a parent throwable.
     * <p>
     * This call will set the cause to the provided argument, and
     * the {@link #getCauses} call will return an empty list.
     *
     * @param message the descriptive message that generated this exception
     * @param location the location of the item which generated this exception
     * @param cause the parent throwable exception or error
     */
    public StreamBaseListException(String message, LocatedItem location,
                                   Throwable cause) {
        super(location, message, cause);
        causes = Collections.emptyList();
    }

    /**
     * Constructor that takes a descriptive message relating to a located item.
     * <p>
     * The {@link #getCauses} call will return an empty list.
     *
     * @param message the descriptive message that generated this exception
     * @param location the location of the item which generated this exception
     */
    public StreamBaseListException(String message, LocatedItem location) {
        super(location, message);
        causes = Collections.emptyList();
    }

    /**
     * Exception constructor. The causes are set to the contents of the provided list, which may
     * be null or empty.
     *
     * @param <T> the type of list elements, must be a subclass of {@link Throwable}
     * @param message the exception message
     * @param causes A list of causes for this exception.
     */
    public <T extends Throwable> StreamBaseListException(String message, List<T> causes) {
        // The first cause also becomes the standard Throwable cause, so code that only reads
        // getCause still sees it. A null or empty list leaves that cause null.
        super(message, (causes != null && causes.size() > 0) ? causes.get(0) : null);
        // Copied into an unmodifiable list, so later changes to the caller's list do not change
        // this exception.
        this.causes = causes == null ? Collections.<Throwable>emptyList()
                : Collections.unmodifiableList(new ArrayList<Throwable>(causes));
    }

    /**
     * Exception constructor. The causes are set to the contents of the provided array.
     *
     * @param <T> the type of parameter arguments, must be a subclass of
     * {@link Throwable}
     * @param message the exception message
     * @param causes one or more causes for this exception
     */
    @SafeVarargs
    public <T extends Throwable> StreamBaseListException(String message, T ... causes) {
        super(message, (!Util.isEmpty(causes)) ? causes[0] : null);
        // Arrays.asList wraps the given array rather than copying it, so writes to that array show
        // through here.
        this.causes = Arrays.asList(causes);
    }

    /**
     * Returns the list of "causes" that contributed to this exception being thrown.
     */
    public List<Throwable> getCauses() {
        return this.causes;
    }

    @Override
    public String getMessage() {
        // Appends each cause's message after ": ", skipping empty messages and any already
        // contained in the text built so far. Example: "load failed" with causes "bad file" and
        // "bad file" gives "load failed: bad file".
        String message = super.getMessage();
        for (Throwable t : causes) {
            String tMessage = t.getMessage();

            if (Util.isEmpty(tMessage)) {
                continue;
            }

            // Checked against the growing text, so a message repeated by a later cause is added
            // only once.
            if (message.contains(tMessage)) {
                continue;
            }

            // No separator when the text so far is empty, so the result never starts with ": ".
            if (!Util.isEmpty(message)) {
                message += ": ";
            }

            message += tMessage;
        }
        return message;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);

        // Starts at 1 because the first cause is the standard cause, and super.printStackTrace
        // already prints it.
        for (int i = 1; i < causes.size(); i++) {
            s.print("Caused by: ");
            causes.get(i).printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);

        // Starts at 1 for the same reason as the PrintStream overload.
        for (int i = 1; i < causes.size(); i++) {
            s.print("Caused by: ");
            causes.get(i).printStackTrace(s);
        }
    }
}
