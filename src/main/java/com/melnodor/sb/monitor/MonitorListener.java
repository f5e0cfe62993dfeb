package com.melnodor.sb.monitor;

/**
 * Receives each snapshot a {@link StreamBaseMonitor} produces.
 */
public interface MonitorListener {
    void snapshotReceived(Snapshot snapshot);
}
