package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamProperties;

/**
 * Per-stream tuple counter: the stats report a running total and the per-cycle delta is derived
 * from it.
 */
public class StreamInfo implements Cloneable {
    private StreamProperties props;

    /*
     * Aggregated for each snapshot
     */
    private long numTuples = 0, prevNumTuples = 0;

    private long deltaTuples = 0;

    /*
     * Set when info is extracted, cleared by clear(); toString marks inactive streams as defunct
     */
    boolean isActive = false;

    /** Construct with properties from the stream name */
    StreamInfo(StreamProperties props) {
        this.props = props;
    }

    /** extract info from StatTuple */
    void extractInfo(StatTuple st) {
        if (st.what.equals("stup")) {
            // stup is a running total, so it replaces the count; any other tag only marks the
            // stream active.
            numTuples = st.value;
        }
        isActive = true;
    }

    /** extract info from StatTuplev3 */
    void extractInfo(StatTuplev3 st) {
        numTuples = st.getLong("stup");
        isActive = true;
    }

    /** shallow copy */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cne) {
            throw new RuntimeException(cne);
        }
    }

    /*
     * Call after calculate so it is ready for next cycle
     */
    void saveForNextCycle() {
        prevNumTuples = numTuples;
    }

    /**
     * calculate values that require a previous snapshot. saveForNextCycle must be called after this.
     */
    void calculate(Snapshot ms, SystemInfo si) {
        // Example: stup 1500 this cycle and 1200 last cycle gives a delta of 300.
        deltaTuples = numTuples - prevNumTuples;
    }

    /*
     * Getters and some pretty printers
     */
    /**
     * Returns the properties specified at construction
     */
    public StreamProperties getStreamProperties() {
        return props;
    }

    public long getNumTuples() {
        return numTuples;
    }

    public long getDeltaTuples() {
        return deltaTuples;
    }

    /** Returns name and total tuples sent through this stream */
    @Override
    public String toString() {
        String s = (props == null) ? "" : props.getQualifiedName() + ": ";
        s += " stup=" + this.numTuples + (isActive ? "" : " (defunct)");
        return s;
    }

    void prettyPrint() {
        System.out.println("Stream: " + this.toString());
        System.out.println("  : NumTuples=" + this.numTuples + "; delta=" + this.deltaTuples);
    }

    void clear() {
        // prevNumTuples is kept so the next calculate still has last cycle's total.
        deltaTuples = numTuples = 0;
        isActive = false;
    }
}
