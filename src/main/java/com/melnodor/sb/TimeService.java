package com.melnodor.sb;

import java.util.concurrent.TimeUnit;

/**
 * Provides access to StreamBase's Timeservice.
 */
public interface TimeService {
    /**
     * Returns the current time for this TimeService, as the TimeService understands it.
     *
     * @return current target time as milliseconds since epoch
     */
    long getTargetTime();

    /**
     * Advance the time service by the specified amount.
     *
     * @param amount amount to advance
     * @param unit unit of advance time
     * @throws StreamBaseException on invalid call
     */
    void advanceBy(long amount, TimeUnit unit) throws StreamBaseException;

    /**
     * Advance the time service to an absolute time.
     *
     * @param time new target time for the time service
     * @throws StreamBaseException on invalid call
     */
    void advanceTo(long time) throws StreamBaseException;

    /**
     * Get a future timestamp by incrementing the current target time by the given amount, using the
     * given unit.
     *
     * @param amount future amount
     * @param unit unit of the future amount
     * @return the future timestamp
     */
    Timestamp getFutureTimestamp(long amount, TimeUnit unit);
}
