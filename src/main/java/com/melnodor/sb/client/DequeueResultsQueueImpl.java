package com.melnodor.sb.client;

import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.Msg;

/**
 * A {@link DequeueResultsQueue} implementation containing a {@link BlockingQueue}.
 * Blocks pushes when the sum of the tuples in the queue is too large, but limits the 
 * amount of blocking to a reasonable amount even if a single {@link DequeueResult} object 
 * is too large by itself to fit in the queue.
 */
class DequeueResultsQueueImpl implements DequeueResultsQueue {
	/**
	 * Bounds the number of results, while tupleCount separately bounds the total tuples.
	 */
	private final BlockingQueue<DequeueResult> q;
	
	// total size of the stored queue
	private int tupleCount=0;
	
	// size of a queue to be considered "full" (when push would block)
	// (even if a single jumbo packet exceeds this)
	private final int maxTupleCount;
	
	// have we been closed?
	private volatile boolean closed=false;
	
	/**
	 * A queue of dequeue results to control dequeuing
	 * 
	 * @param maxQueueSize number of DequeueResult objects to buffer
	 * @param maxTupleCount maximum number of tuples to buffer at a time
	 */
	DequeueResultsQueueImpl(int maxQueueSize, int maxTupleCount) {
		q=new BlockingQueue<DequeueResult>(maxQueueSize);
		this.maxTupleCount=maxTupleCount;
	}
	
	public void close() {		
		synchronized (this) {
			// Setting closed lets every wait loop in push exit. notifyAll wakes every waiting pusher.
			closed=true;
			q.close();
			notifyAll();		
		}
	}
	
	/**
	 * @return the number of elements in the queue
	 */
	public int size() {
		return q.size();
	}
	
	public DequeueResult pop(long timeoutMS) throws InterruptedException {
		DequeueResult i=q.pop(timeoutMS);
						
		if (i!=null) {
			synchronized (this) {
				// Kept under the same lock as push; notify lets a blocked pusher recheck the
				// count.
				tupleCount-=i.getTupleCount();
				notify();
			}
		}
		
		return i;
	}


	public boolean push(DequeueResult obj) throws InterruptedException {
		if (obj==null)
			throw new NullPointerException("DequeueResult may not be null");
					
		synchronized(this) {
			// An oversize result waits until the queue holds no tuples, then goes in alone.
			// Example: with max 100, a 250-tuple result waits for count 0, then the count becomes
			// 250. A normal result waits only while it would push the total over the max. Example:
			// with max 100 and count 60, a 50-tuple result waits until the count is 50 or less.
			if (obj.getTupleCount()>maxTupleCount) {
				// block for any oversize packet
				while ( (tupleCount>0) && (!closed) ){
					if( Msg.debug()){
						Msg.debug("Packet too big, dequeue waiting: current count: {0} packet: {1}", String.valueOf(tupleCount), String.valueOf(obj.getTupleCount()) );
					}
					wait();
				}			
			} else {
				
				// block only if both: 
				// (1) current count is too high
				// (2) block will not make new packet oversize ($(1) at least protects it)
				while(  (tupleCount+obj.getTupleCount() > maxTupleCount)
						&& (!closed)
					){
					if( Msg.debug()){
						Msg.debug("Too many tuples, dequeue waiting: current count: {0} packet: {1}", String.valueOf(tupleCount), String.valueOf(obj.getTupleCount()) );
					}
					wait();
				}
			}
			// Counted even after close. The count is raised before q.push, which may still block
			// on the result limit.
			tupleCount+=obj.getTupleCount();
		}
		
			
		
		return q.push(obj);
	}

}
