package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Iterator;

/**
 * REPRESENTATION OF A DEQUEUE EVENT
 * 
 * A dequeue event is an event that occurs when tuples are pulled out of the
 * output queue on the server.
 * <p>
 * <blockquote>
 * 
 * <pre>
 *   DequeueResult dequeue = client.dequeue();
 *   System.out.println(&quot;Found results in stream &quot; + dequeue.getStreamName());
 *   
 *   for (Tuple tuple : dequeue) {
 *      System.out.println(&quot;  &quot; + tuple);
 *   }
 *   
 *   // or, alternatively, without enhanced for loops:
 *   
 *   Iterator i = dequeue.iterator();
 *   while (i.hasNext()) {
 *     Tuple tuple = (Tuple) i.next();
 *     System.out.println(&quot;  &quot; + tuple);
 *   }
 * </pre>
 * 
 * </blockquote>
 * </p>
 * 
 * @see StreamBaseClient
 */
public abstract class DequeueResult implements Iterable<Tuple> {
	/**
	 * Good status indicates that the dequeue result is valid and contains
	 * output from the stream
	 */
	public static final int GOOD = 0;
	/**
	 * Timeout status means that the dequeue attempt failed because it could not
	 * be fullfilled over the course of the requested timeout
	 */
	public static final int TIMEOUT = 1;
	/**
	 * Closed status means that the dequeue attempt failed because the
	 * connection to the server has been closed
	 */
	public static final int CLOSED = 2;

	/**
	 * The stream props
	 */
	protected final StreamProperties props;
	/**
	 * Per the constructor contract, this may be only a prefix of the HA URI.
	 */
	private final StreamBaseURI server;
	/**
	 * Non-null when the server reported an error; checkStatus surfaces it instead of the status.
	 */
	protected final Throwable throwable;
	protected final Constants.LeadershipStatus leadershipStatus;

	/**
	 * Simple constructor for DequeueResult sub-classes
	 * 
	 * @param props  properties of the queue from which tuples were dequeued
	 * @param server HA URI (may be a prefix)
	 * @param throwable non-null means that a {@code StreamBaseException} was thrown by the server
	 * @param leadershipStatus in an HA context, this indicates the role of the cluster providing the tuples.
	 */
	public DequeueResult(StreamProperties props, StreamBaseURI server, Throwable throwable, Constants.LeadershipStatus leadershipStatus) {
		this.props = props;
		this.server = server;
		this.throwable = throwable;
		this.leadershipStatus = leadershipStatus;
	}

	public String getStreamName() {
		// With null props, this and getSchema return null instead of throwing.
		return props == null ? null : props.getName();
	}

	/**
	 * Returns the schema of these results.
	 */
	public Schema getSchema() {
		return props == null ? null : props.getSchema();
	}

	/**
	 * Returns the stream properties of these results.
	 */
	public StreamProperties getStreamProperties() {
		return props;
	}

	/**
	 * Returns the HA leadership status of the server/cluster
	 * providing the tuples.
	 * @deprecated This is intended for internal use only. Use {@code getServerURI()} and {@code URI#getScheme()} instead.
	 */
	@Deprecated
	public Constants.LeadershipStatus getLeadershipStatus() {
		return leadershipStatus;
	}

	/**
	 * Returns the (HA) URI of server connected to the endpoint
	 */
	public StreamBaseURI getServerURI() {
		return server;
	}

	/**
	 * Returns the number of tuples in this result. A count less than or equal
	 * to zero implies that the result is empty.
	 */
	public abstract int getTupleCount();

	/**
	 * Grants access to an iterator for traversal of the result tuples.
	 * 
	 * Using enhanced for loops:
	 * <p>
	 * <blockquote>
	 * 
	 * <pre>
	 *   DequeueResult dequeue = client.dequeue();
	 *   System.out.println(&quot;Found results in stream &quot; + dequeue.getStreamName());
	 * 
	 *   for (Tuple tuple : dequeue) {
	 *      System.out.println(&quot;  &quot; + tuple.toString());
	 *   }
	 * </pre>
	 * 
	 * <p> </blockquote>
	 * 
	 * Using method i.hasNext():
	 * <p>
	 * <blockquote>
	 * 
	 * <pre>
	 * Iterator i = dequeue.iterator();
	 * while (i.hasNext()) {
	 * 	Tuple tuple = (Tuple) i.next();
	 * 	System.out.println(&quot;  &quot; + tuple);
	 * }
	 * </pre>
	 * 
	 * </blockquote>
	 * </p>
	 */
	public abstract Iterator<Tuple> iterator();

	/**
	 * If this dequeue result corresponds to a known stream, then return the
	 * status code for this result. Otherwise it indicates that the dequeue
	 * could not be completed during the target timeout.
	 * @return the status of the dequeue as one of: {@code DequeueResult#GOOD}, {@code DequeueResult#TIMEOUT} or {@code DequeueResult#CLOSED}
	 */
	public int getStatus() {
		// The base class always reports GOOD; a subclass that carries TIMEOUT or CLOSED must
		// override this.
		return GOOD;
	}

	/**
	 * The caller can use this method to check this result's status and throw a
	 * {@code StreamBaseException} if it is has a problem.
	 * 
	 * @return The status if it doesn't throw an exception.
	 * @throws StreamBaseException
	 *             if the raw data could not be obtained from the server and
	 *             parsed
	 */
	public int checkStatus() throws StreamBaseException {
		// A stored error takes precedence over the status code. A StreamBaseException is rethrown
		// unchanged, and any other Throwable is wrapped in one.
		Throwable e = throwable;
		if (e == null) {
			return getStatus();
		}
		if (e instanceof StreamBaseException) {
			throw (StreamBaseException) e;
		}
		throw new StreamBaseException(e);
	}

	/**
	 * NOT PART OF PUBLIC API. You should not need to call this method directly.
	 * Returns a string representation of this DequeueResult object.
	 * 
	 * @return A string containing the name of the stream and the contents of
	 *         this result
	 */
	public String toString() {
		// Only the stream name is shown; tuples are never listed, however many there are.
		return "DequeueResult[streamName=" + (props == null ? null : props.getName()) + ", tuples=...]";
	}

	/**
	 * The user may optionally implement an Interceptor object and assign it to
	 * a given {@code StreamBaseClient} object. When the dequeue results are
	 * de-serialized by the Client, the intercepter's {@code processResult}
	 * method will be called, allowing it to access or even replace the
	 * {@code DequeueResult} with a new instance.
	 * 
	 */
	public static interface Interceptor {
		/**
		 * The returned object replaces the original result.
		 */
		public DequeueResult processResult(DequeueResult result);
	}

}
