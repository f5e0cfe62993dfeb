package com.melnodor.sb.client;

/**
 * <p>
 * A simple queue that {@code StreamBaseClient.dequeue()} places its fully
 * parsed {@code DequeueResult}s in instead of returning them. Also note that
 * the class is responsible for placing {@link DequeueResult#CLOSED} statuses in
 * the queue when a connection is lost (i.e. a dequeue in the future would never
 * return a value (tuple batch)).
 * </p>
 * <p>
 * To send dequeued results to a {@code DequeueResultsQueue}, use
 * {@code StreamBaseClient.setDequeueQueue()}.
 * </p>
 * 
 * @see StreamBaseClient#setDequeueQueue(DequeueResultsQueue)
 */
public interface DequeueResultsQueue {
	/**
	 * Pushes a {@link DequeueResult} onto the queue, blocking if necessary.
	 * Should block if there is already too much data.
	 * 
	 * @param res
	 *            {@link DequeueResult} object to push
	 * @throws InterruptedException
	 */
	public boolean push(DequeueResult res) throws InterruptedException;

	/**
	 * Pops the first {@link DequeueResult} from the queue, and waits for up
	 * to the specified {@code timeoutMS} for a result if empty.
	 * 
	 * @param timeoutMS
	 *            time in milliseconds to wait for a {@link DequeueResult}
	 *            when waiting
	 * @return a {@link DequeueResult}
	 * @throws InterruptedException
	 */
	public DequeueResult pop(long timeoutMS) throws InterruptedException;

	/**
	 * Returns the current size of the queue
	 * 
	 * @return current size of the queue
	 */
	public int size();

	/**
	 * Closes the queue and disallow further pushes and pops. Should wake up
	 * any blocked pushes and pops.
	 */
	public void close();
}
