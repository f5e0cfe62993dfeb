/*
 * Holds one subscription's stream properties, logical name and predicate, with a null predicate
 * stored as an empty string. The logical name and predicate are fixed at construction, while the
 * properties can be swapped later. Equality and hashing use the logical name alone, so in a set or
 * map a second entry with the same logical name but a different stream or predicate counts as a
 * duplicate.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.Msg;

/**
 * Simple class to help with subscriptions
 * 
 *
 */
class SubscriptionEntry 
{
    private StreamProperties           _props; 
    private final String               _logicalName; 
    private final String               _predicate;
    
    SubscriptionEntry(final StreamProperties props, final String logicalName, final String predicate)
    {
        _props = props;
        _logicalName = logicalName;
        _predicate = predicate == null ? "" : predicate; // never set to null
    }

    StreamProperties props()
    {
        return _props;
    }

    /**
     * getQualifiedName and toString read the current properties, so after this call they report
     * the new stream.
     */
    void resetProperties(final StreamProperties newProps)
    {
        _props = newProps;
    }

    
    String getQualifiedName()
    {
        return _props.getQualifiedName();
    }

    String logicalName()
    {
        return _logicalName;
    }

    String predicate()
    {
        return _predicate;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SubscriptionEntry)
        {
            SubscriptionEntry other = (SubscriptionEntry) o;
            return _logicalName.equals(other._logicalName);
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return _logicalName.hashCode();
    }
    
    @Override
    public String toString()
    {
        return Msg.format("Stream: {0}, LogicalName: {1}, Predicate: {2}", 
                          _props.getQualifiedName(), _logicalName, _predicate);
    }
}
