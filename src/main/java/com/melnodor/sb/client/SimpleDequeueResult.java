/*
 * Wraps an already-built list of tuples as a dequeue result; the count and iterator come straight
 * from the list, which is held as given rather than copied.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

public class SimpleDequeueResult extends DequeueResult {
    private final List<Tuple> tuples;

    public SimpleDequeueResult(final List<Tuple> tuples, StreamProperties props, StreamBaseURI server, Constants.LeadershipStatus leadershipStatus) {
        // No throwable is passed, so this is a normal data result.
        super(props, server, null, leadershipStatus);
        this.tuples = tuples;
    }

    @Override
    public int getTupleCount() {
        return tuples.size();
    }

    @Override
    public Iterator<Tuple> iterator() {
        return tuples.iterator();
    }
}
