package com.melnodor.sb.monitor;

import java.util.Arrays;

/**
 * The OperatorInfo class is used to represent information about a particular
 * operator. Objects of this type are obtained via a StreamBaseSystem object.
 * 
 * The various getXXXDelta methods refer to the difference in the metric value
 * between two consecutive monitor ticks. The various getXXXTotal methods refer
 * to the accumulated metric value.
 *
 * @see StreamBaseSystem
 */
public class OperatorInfo implements Cloneable {
    /**
     * Shared empty marker. Identity checks against it decide when the sum arrays are first sized,
     * and clear resets the arrays to it.
     */
    private static final long[] NO_TUPLES = new long[0];

    private final String name;

    private final String type;

    /**
     * Running totals of tuples enqueued, one slot per port, indexed by port number.
     */
    private long[] sumIenq = NO_TUPLES;

    private long[] sumOenq = NO_TUPLES;

    private long opSize = 0;

    private long profilerHits = 0;

    private long totProfilerHits = 0;

    private String status;

    private OperatorInfo prevOp;

    /**
     * getPercentUsage feeds this one sample per call.
     */
    private EWMA currentUsage = new EWMA(0.75);

    long totalProcessed = 0;

    boolean isActive = false;

    public OperatorInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * In this tuple form the per-port values are deltas added to the running totals. The sums are
     * sized from the first tuple's arrays after construction or clear.
     */
    void extractInfo(StatTuplev3 st) {
        int[] iEnqDelta = st.getIntArray("ienq");
        int[] oEnqDelta = st.getIntArray("oenq");

        if (this.sumIenq == NO_TUPLES)
            this.sumIenq = new long[iEnqDelta.length];
        if (this.sumOenq == NO_TUPLES)
            this.sumOenq = new long[oEnqDelta.length];
        StatsUtil.addDeltaArray(this.sumIenq, iEnqDelta);
        StatsUtil.addDeltaArray(this.sumOenq, oEnqDelta);

        // These three are snapshots and replace the previous values, unlike the port totals.
        this.opSize = st.getLong("size");

        this.profilerHits = st.getLong("bprh");
        this.totProfilerHits = st.getLong("btph");
        this.status = st.getString("bsta");
        this.isActive = true;
    }

    /**
     * In this tuple form each tuple carries one statistic. A port index past the end grows the
     * array to index + 1 and keeps existing totals. For example, length 2 and index 4 give length
     * 5, with slots 2 and 3 at 0.
     */
    void extractInfo(StatTuple st) {

        if (st.what.equals("bsta")) {
            this.status = st.status;
        } else if (st.what.equals("ienq")) {
            if (st.index >= this.sumIenq.length) {
                long[] newSumIenq = new long[st.index + 1];
                System.arraycopy(this.sumIenq, 0, newSumIenq, 0, this.sumIenq.length);
                this.sumIenq = newSumIenq;
            }
            this.sumIenq[st.index] += st.value;
        } else if (st.what.equals("oenq")) {
            if (st.index >= this.sumOenq.length) {
                long[] newSumOenq = new long[st.index + 1];
                System.arraycopy(this.sumOenq, 0, newSumOenq, 0, this.sumOenq.length);
                this.sumOenq = newSumOenq;
            }
            this.sumOenq[st.index] += st.value;
        } else if (st.what.equals("size"))
            this.opSize = st.value;
        else if (st.what.equals("bprh"))
            this.profilerHits = st.value;
        else if (st.what.equals("btph"))
            this.totProfilerHits = st.value;
        // Any tuple marks the operator active, including one with an unrecognised what.
        this.isActive = true;
    }

    @Override
    public Object clone() {
        OperatorInfo oi;
        try {
            // prevOp is cloned so that a later saveForNextCycle on this object, which writes into
            // its prevOp, leaves the copy's baseline unchanged.
            oi = (OperatorInfo) super.clone();
            if (oi.sumIenq != NO_TUPLES)
                oi.sumIenq = oi.sumIenq.clone();
            if (oi.sumOenq != NO_TUPLES)
                oi.sumOenq = oi.sumOenq.clone();
            oi.currentUsage = oi.currentUsage.clone();
            if (oi.prevOp != null)
                oi.prevOp = (OperatorInfo) oi.prevOp.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        return oi;
    }

    /**
     * Records the current values as the baseline for the next tick's deltas. Right after this call
     * every delta is 0 until new statistics arrive.
     */
    void saveForNextCycle() {
        if (this.prevOp == null) {
            // The baseline has no name or type and holds only the values the delta getters read.
            this.prevOp = new OperatorInfo(null, null);
            this.prevOp.isActive = true;
        }
        // Takes copies rather than the arrays themselves, because extractInfo adds into sumIenq
        // and sumOenq in place and would otherwise move the baseline too.
        this.prevOp.sumIenq = getInputTuplesEnqueued();
        this.prevOp.sumOenq = getOutputTuplesEnqueued();
        this.prevOp.totalProcessed = this.totalProcessed;
        this.prevOp.profilerHits = this.profilerHits;
        this.prevOp.totProfilerHits = this.totProfilerHits;
    }

    /**
     * Get the Operator name.
     * 
     * @return The name of this particular operator.
     */
    public String getName() {
        return this.name;
    }

    /**
     * The Operator Type
     * 
     * @return The type of this operator.
     */
    public String getType() {
        return this.type;
    }
    
    /**
     * The Operator Status
     * 
     * @return The current status of the operator.
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return always 0
     */
    public int getInputPortCount() {
        return 0;
    }

    /**
     * @return always 0
     */
    public int getOutputPortCount() {
        return 0;
    }

    /**
     * getInputTuplesEnqueuedDelta is the difference in the total number of
     * input tuples enqueued since the last monitor tick.
     * 
     * @return The difference in the total number of tuples enqueued
     *         since the last monitor tick, or 0 before the first tick.
     */
    public int getInputTuplesEnqueuedDelta() {
        // Sums all input ports before subtracting, so a port that first appears this tick counts
        // fully in the delta. For example, a total of 1,500 against a baseline of 1,200 gives 300.
        return (int) (prevOp == null ? 0 : (getTotalInputTuplesEnqueued() - prevOp.getTotalInputTuplesEnqueued()));
    }

    /**
     * @return the same value as {@link #getInputTuplesEnqueuedDelta()}
     */
    public int getInputTuplesDequeuedDelta() {
        return (int) (this.prevOp == null ? 0 : (getTotalInputTuplesEnqueued() - prevOp.getTotalInputTuplesEnqueued()));
    }
    
    /**
     * Get the difference between the number of output tuples enqueued by this
     * operator minus those enqueued at the last monitor tick.
     * 
     * @return The difference between the number output tuples enqueued since
     *         the last monitor tick.
     */
    public int getOutputTuplesEnqueuedDelta() {
        return (int) (prevOp == null ? 0 : (getTotalOutputTuplesEnqueued() - prevOp.getTotalOutputTuplesEnqueued()));
    }

    /**
     * This returns the current total number of tuples enqueued across the input
     * queues this operator has.
     * 
     * @return The total number of tuples enqueued on all of this operators
     *         input queues, cast to an int, and therefore may overflow. To get
     *         a long value use {@link #getTotalInputTuplesEnqueued()}
     */
    public int getInputTuplesEnqueuedTotal() {
        return (int) getTotalInputTuplesEnqueued();
    }

    /**
     * @return the same value as {@link #getInputTuplesEnqueuedTotal()}
     */
    public int getInputTuplesDequeuedTotal() {
        return (int) getTotalInputTuplesEnqueued();
    }

    /**
     * This returns the current total number of tuples enqueued on the output
     * queues by this operator.
     * 
     * @return The total number of tuples enqueued on the output queues, cast
     *         to an int, and therefore may overflow. To get a long value use
     *         {@link #getTotalOutputTuplesEnqueued()}
     */
    public int getOutputTuplesEnqueuedTotal() {
        return (int) getTotalOutputTuplesEnqueued();
    }

    /**
     * This returns the current total number of tuples enqueued across the input
     * queues this operator has.
     * 
     * @return The total number of tuples enqueued on all of this operators input
     *         queues
     */
    public long getTotalInputTuplesEnqueued() {
        return sum(this.sumIenq);
    }

    /**
     * This returns the current total number of tuples enqueued on the
     * output queues by this operator.
     * 
     * @return The total number of tuples enqueued on the output queues.
     */
    public long getTotalOutputTuplesEnqueued() {
        return sum(this.sumOenq);
    }
 
    /**
     * This returns an array whose size is equal to the number of input queues
     * this operator has.
     * 
     * @return An array holding for each input queue, the total number of tuples
     *         enqueued
     */
    public long[] getInputTuplesEnqueued() {
        // Returns the shared empty marker when no ports are known. Otherwise it returns a fresh
        // copy that callers may change without touching the totals.
        if (sumIenq.length == 0)
            return NO_TUPLES;
        long[] ret = new long[sumIenq.length];
        System.arraycopy(this.sumIenq, 0, ret, 0, this.sumIenq.length);
        return ret;
    }

    /**
     * This returns an array whose size is equal to the number of output queues
     * this operator has.
     * 
     * @return An array holding for each output queue, the total number of tuples
     *         enqueued
     */
    public long[] getOutputTuplesEnqueued() {
        if (sumOenq.length == 0)
            return NO_TUPLES;
        long[] ret = new long[sumOenq.length];
        System.arraycopy(this.sumOenq, 0, ret, 0, this.sumOenq.length);
        return ret;
    }
 
    /**
     * Get the current size of the state of this operator.
     * 
     * @return the size of this operator
     */
    public int getSize() {
        return (int) opSize;
    }

    /**
     * getProfilerHits measures the profiler hits of this operator since the
     * last monitor tick, divided by 10^6.
     */
    public int getProfilerHits() {
        // Integer division drops the remainder, so a change of 2,500,000 gives 2.
        return (int) (prevOp == null ? 0 : ((this.profilerHits - prevOp.profilerHits) / 1000000L));
    }

    /**
     * getProfilerUSDelta measures the profiler hits of this operator since the
     * last monitor tick, divided by 10^3.
     */
    public int getProfilerUSDelta() {
        // A change of 2,500,000 gives 2,500.
        return (int) (prevOp == null ? 0 : ((this.profilerHits - prevOp.profilerHits) / 1000L));
    }

    /**
     * getProfilerMSDelta measures the profiler hits of this operator since the
     * last monitor tick, divided by 10^6.
     */
    public int getProfilerMSDelta() {
        return (int) (prevOp == null ? 0 : ((this.profilerHits - prevOp.profilerHits) / 1000000L));
    }

    public long getProfilerUS() {
        return this.profilerHits / 1000L;
    }

    public long getProfilerMS() {
        return this.profilerHits / 1000000L;
    }

    /**
     * getTotalProfilerHits measures the change in total profiler hits since
     * the last monitor tick, divided by 10^6.
     */
    public int getTotalProfilerHits() {
        return (int) (prevOp == null ? 0 : ((this.totProfilerHits - prevOp.totProfilerHits) / 1000000L));
    }

    /**
     * @return the total profiler hits divided by 10^3
     */
    public long getTotalProfilerUS() {
        return this.totProfilerHits / 1000L;
    }

    /**
     * @return the total profiler hits divided by 10^6
     */
    public long getTotalProfilerMS() {
        return this.totProfilerHits / 1000000L;
    }

    /**
     * The percent usage. Computes the current usage and then returns a [0..1] fraction.
     * 
     * @return The percent usage of this operator in the range [0..1].
     */
    public double getPercentUsage() {
        // Every call adds a sample to the average, so calling this more than once per tick gives
        // that tick more weight.
        currentUsage.update(getPreciseUsage());
        return currentUsage.value();
    }

    /**
     * Ratio of the change in profilerHits to the change in totProfilerHits since the baseline. It
     * is 0 before the first tick or when the total has not moved. For example, 300 out of 1,200
     * gives 0.25.
     */
    private double getPreciseUsage() {
        if (prevOp == null)
            return 0;
        long hits = (this.profilerHits - prevOp.profilerHits);
        long total = (this.totProfilerHits - prevOp.totProfilerHits);
        return total == 0 ? 0 : ((double) hits / total);
    }

    public String toString() {
        String s = this.name == null ? "" : (this.name + ": ");
        s += " Sums: ienq = " + Arrays.toString(this.sumIenq) + ", oenq = "
                + Arrays.toString(this.sumOenq) + ", qin = " + this.totalProcessed
                + (isActive ? "" : " (defunct)");
        return s;
    }

    public void prettyPrint() {
        System.out.println("Op: " + toString());
        if (prevOp != null) {
            System.out.println("  : Previous: " + prevOp.toString());
        } else {
            System.out.println("  : Prev null ***");
        }
        System.out.println("  : IN tup enq: " + this.getInputTuplesEnqueuedTotal() + "/"
                + this.getInputTuplesEnqueuedDelta() + "  OUT tup enq: "
                + this.getOutputTuplesEnqueuedTotal() + "/" + this.getOutputTuplesEnqueuedDelta());
        System.out.println("  : Size: " + getSize());
    }

    private static long sum(long[] longs) {
        long ret = 0;
        for (long l : longs)
            ret += l;
        return ret;
    }
    
    /**
     * prevOp is kept, so deltas after a clear are measured against the last saved baseline.
     */
    void clear() {
        this.sumIenq = NO_TUPLES;
        this.sumOenq = NO_TUPLES;
        this.totalProcessed = 0;
        this.opSize = 0;
        this.profilerHits = 0;
        this.totProfilerHits = 0;
        this.status = null;
        this.isActive = false;
    }
}
