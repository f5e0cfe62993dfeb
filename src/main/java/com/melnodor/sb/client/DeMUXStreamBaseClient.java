package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a specialized StreamBaseClient that allows the application to listen
 * to multiple StreamBase streams, with different DequeueListeners for each
 * stream.
 * 
 */
public class DeMUXStreamBaseClient extends StreamBaseClient {

	/**
	 * Source for getUniqueSuffix; the first suffix handed out is "_1".
	 */
	private AtomicInteger uniquifier = new AtomicInteger();

	/**
	 * Keyed by container-qualified logical name. Caller threads write it in subscribe and
	 * unsubscribe while the listener thread reads and removes entries, so it must be a concurrent
	 * map.
	 */
	Map<String, DequeueListener> listenerMap = new ConcurrentHashMap<String, DequeueListener>(8, 0.8f, 1);

	/**
	 * Each poll waits at most 2000 ms, so the listener loop wakes at least every two seconds even
	 * when no data arrives.
	 */
	protected static final long DEQUEUE_WAIT = 2000L;

	public DeMUXStreamBaseClient(List<StreamBaseURI> uris, ClientSettings settings) throws URIException,
	StreamBaseException {

		super(uris, settings);

		// Started only after the superclass constructor has set up the connection; the thread
		// itself waits until the status leaves CREATED.
		startListening();

	}

	public DeMUXStreamBaseClient(String uri) throws URIException, StreamBaseException {
		this(StreamBaseURI.listFromString(uri), null);
	}

	public DeMUXStreamBaseClient(StreamBaseURI streamBaseURI) throws URIException,
	StreamBaseException {
		this(Arrays.asList(streamBaseURI), null);
	}


	/**
	 * Subscribe to one stream of StreamBase results, and register a
	 * DequeueListener to receive the dequeued results. Thus one
	 * DeMUXStreamBaseClient connection can subscribe to multiple streams, but
	 * each stream uses a separate DequeueListener.
	 * 
	 * @param streamname
	 *            name of the stream to subscribe to.
	 * 
	 * @param logicalstream
	 *            logicalstream name that will be associated with the returned
	 *            results.
	 * 
	 * @param predicate
	 *            predicate for server-side filtering of results.
	 * 
	 * @param listener
	 *            listener for results of the subscription
	 * 
	 * @throws StreamBaseException
	 *             the client receives an error from the server or a network or
	 *             communication error has occurred
	 */
	public StreamProperties subscribe(String streamname, String logicalstream, String predicate,
			DequeueListener listener) throws StreamBaseException{

		// The stream name is checked before the predicate and logical name are normalized.
		checkValidStreamname(streamname);

		// A null predicate, an empty one and "true" all mean no filtering and are stored as "".
		if(   predicate == null 
				|| 0 == predicate.length() 
				|| predicate.equals("true") ){
			//true is allowed as the default, so just strip it.
			predicate = "";
		}


		// Without a predicate the logical name defaults to the stream name. A filtered
		// subscription must supply its own, different logical name, or this throws.
		if( logicalstream == null || logicalstream.equals(streamname) ){
			if( predicate.length() != 0 ){
				throw new UnsupportedOperationException("Logicalstream name is required and must differ from streamname if there is any predicate.  ["+streamname+", "+logicalstream+", "+predicate+"]");
			}
			logicalstream = streamname;
		}

		StreamProperties props = getStreamProperties(streamname, CaptureTransformStrategy.FLATTEN);
		// The listener key is container-qualified, the same form getFullLogicalName builds from
		// dequeued results, so delivery can find it.
		logicalstream = assureNameStartsWithContainer( props, logicalstream);

		// Only one listener per logical name; a duplicate is rejected before anything is sent to
		// the server.
		if( listenerMap.containsKey(logicalstream) ){
			throw new StreamBaseException("DequeueListener for "+logicalstream+ " already exists");
		}
		// Registered before the server subscription, so results that arrive immediately already
		// have a listener.
		listenerMap.put( logicalstream, listener );

		try{
			return super.subscribe( props, logicalstream, predicate );
		}catch( StreamBaseException e ){
			listenerMap.remove( logicalstream );
			throw e;
		}
	}


	/**
	 * Goes to the base dequeue directly, because every dequeue override in this class throws.
	 */
	private DequeueResult superDequeue() throws StreamBaseException{
		return super.dequeue(DEQUEUE_WAIT);
	}


	/**
	 * Runs the single consumer of this connection on a daemon thread named after the class, so it
	 * does not keep the JVM alive.
	 */
	private void startListening(){

		Thread t = new Thread( new Runnable(){

			@Override
			public void run() {

				//First make sure the connection is open before starting to dequeue, otherwise we throw an exception on the first few dequeues
				while( ConnectionStatus.CREATED == getConnectionStatus()){
					// Polls every 10 ms until the connection leaves CREATED; an interrupt is
					// ignored and the polling continues.
					try {
						Thread.sleep(10); //wait a bit and then check again
					} catch (InterruptedException doh) {
						//ignore
					}
				}

				boolean connectionIsActive = true;
				while( connectionIsActive ){

					try{
						DequeueResult dequeue = superDequeue();

						if( null == dequeue || dequeue.getStatus() == DequeueResult.CLOSED ){
							StreamProperties streamProperties =  ( null == dequeue ? null: dequeue.getStreamProperties() );
							// A null result, or a CLOSED result with no stream name, means the
							// whole connection is gone: every listener is notified and the loop
							// ends. A CLOSED result with a name ends just that subscription; its
							// listener is removed and notified.
							if( null == streamProperties || null == streamProperties.getName() ){
								//If no args at all, then we're dead, so notify all listeners

								//keep the listeners in an iterator so we don't get a ConcurrentMod error here
								for(DequeueListener dequeueListener: listenerMap.values()){
									dequeueListener.connectionClosed();
								}
								connectionIsActive = false;
							}else{
								// CLOSED had better have more info, because it means unsubscribe
								DequeueListener dequeueListener = listenerMap.remove( getFullLogicalName(streamProperties) );
								//if there's one outstanding then notify it
								if( null != dequeueListener ){
									dequeueListener.connectionClosed();
								}
							}
						}else{
							// A timeout only means nothing arrived within DEQUEUE_WAIT; the loop
							// polls again.
							if( dequeue.getStatus() == DequeueResult.TIMEOUT ){
								// Timed out, nothing to do here...
							}else if( dequeue.getStatus() == DequeueResult.GOOD ){
								//got tuples, so pass to the appropriate listener
								StreamProperties props = dequeue.getStreamProperties();
								// Status 0 is GOOD. Results with no stream name, or whose logical
								// name has no registered listener, are dropped.
								if( null != props && null != props.getName() ){
									String logicalName = getFullLogicalName( props );

									DequeueListener dequeueListener = listenerMap.get( logicalName );
									if ( null != dequeueListener ){
										dequeueListener.consume( dequeue );
									}
								}
							}
						}
					} catch (StreamBaseException doh) {
						// An exception is printed and polling continues; only a close ends the
						// thread.
						doh.printStackTrace();
					}
				}
			}
		}
		, this.getClass().getSimpleName()
		);
		t.setDaemon(true);
		t.start();

	}


	/**
	 * Example: container "default" and stream "out" give "default.out".
	 */
	protected static String getFullLogicalName( StreamProperties streamProperties){

		return streamProperties.getContainerName() + "." + streamProperties.getName();
	}


	public String getUniqueSuffix(){

		// Atomic, so concurrent callers never get the same suffix: "_1", "_2", and so on.
		int suffix = uniquifier.incrementAndGet();
		return "_"+suffix ;
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public boolean canDequeue() {
		// All direct dequeue entry points throw, because the listener thread is the only consumer
		// of results.
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient does not support direct access to the Dequeue operations");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public DequeueResult dequeue() throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient does not support direct access to the Dequeue operations");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public DequeueResult dequeue(long timeoutMS) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient does not support direct access to the Dequeue operations");
	}

	/**
	 * For this version of the client, our users are not supposed to call this version
	 */
	@Override
	public DequeueResultsQueue setDequeueQueue(
			DequeueResultsQueue dequeuer) {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient does not support direct access to the Dequeue operations");
	}

	/**
	 * For this version of the client, our users are not supposed to call this version
	 */
	@Override
	public DequeueResult.Interceptor setDequeueResultInterceptor(DequeueResult.Interceptor dri) {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient does not support direct access to the Dequeue operations");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(String streamname) throws StreamBaseException {
		// Every subscribe overload without a DequeueListener throws, because results without a
		// listener would never be delivered.
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(String streamName,
			CaptureTransformStrategy strategy) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(StreamProperties props)
			throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(String streamname, String logicalstream,
			String predicate) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(String streamName,
			CaptureTransformStrategy strategy, String logicalstream,
			String predicate) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties subscribe(StreamProperties props,
			String logicalstream, String predicate) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties resubscribe(String streamname,
			String logicalstream, String predicate) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public StreamProperties resubscribe(StreamProperties props,
			String logicalstream, String predicate) throws StreamBaseException {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Unsubscribes by full logical stream name (container-qualified) and
	 * removes the associated listener.
	 */
	@Override
	public void unsubscribe(String logicalStreamName) throws StreamBaseException {
		// Without a '.' the name is not container-qualified and cannot match a listener key.
		if( -1 == logicalStreamName.indexOf('.') ){
			throw new StreamBaseException("The full path logicalStreamName is required for unsubscribe by string.  Use unsubscribe by StreamProperties, instead.");
		}
		// The listener is removed before the server call, so no further results reach it even if
		// unsubscribing fails.
		listenerMap.remove( logicalStreamName );
		super.unsubscribe(logicalStreamName);
	}

	@Override
	public void unsubscribe(StreamProperties logicalProps) throws StreamBaseException {
		// Builds the container-qualified name from the properties, e.g. "default.out".
		unsubscribe( getFullLogicalName( logicalProps ) );
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public boolean isSubscribed(StreamProperties stream) {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Our users are not supposed to call this version
	 */
	@Override
	public int getDequeueBufferSize() {
		throw new UnsupportedOperationException( "DeMUXStreamBaseClient only supports subscribe with a DequeueListener");
	}

	/**
	 * Callback Interface for notifying the application when a dequeue from this
	 * stream has happened. Different instances of listeners can be registered
	 * for different streams from one streambase instance.
	 * 
	 * 
	 */
	public static interface DequeueListener {

		/***
		 * Receives a dequeue result for the subscribed stream. Only non-null
		 * results with a GOOD status are passed to this method.
		 * @param result non-null result of the dequeue
		 */
		public void consume( DequeueResult result );
		
		/***
		 * Process the closing of an underlying connection.
		 */
		public void connectionClosed();
	}
}
