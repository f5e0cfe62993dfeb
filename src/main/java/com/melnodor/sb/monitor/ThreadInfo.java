package com.melnodor.sb.monitor;

/**
 * Per-thread CPU times: totals arrive in nanoseconds and the getters convert them to ms or µs and
 * to percentages of the interval.
 */
public class ThreadInfo implements Cloneable {
    private String name;

    /** accumulated user and system time in nanoseconds */
    private long utime = 0, stime = 0;

    /** percent user and system cpu during the last interval */
    private double utime_pct = 0.0, stime_pct = 0.0;

    /**
     * Set when a stats tuple for this thread is extracted, cleared by {@link #clear()}; toString marks inactive threads as
     * defunct.
     */
    boolean isActive = false;

    ThreadInfo prevThr;

    ThreadInfo(String n) {
        name = n;
    }

    void extractInfo(StatTuplev3 st) {
        // Values are added, so several rows for the same thread within one cycle sum into one
        // total; clear() resets the totals between cycles.
        utime += st.getLong("tutm");
        stime += st.getLong("tstm");
        isActive = true;
    }

    void extractInfo(StatTuple st) {
        if (st.what.equals("tutm")) {
            utime += st.value;
        } else if (st.what.equals("tstm")) {
            stime += st.value;
        }
        isActive = true;
    }

    /** copy, including a copy of the previous cycle's values */
    @Override
    public Object clone() {
        try {
            ThreadInfo ti = (ThreadInfo) super.clone();
            // prevThr is copied too, so a clone's deltas do not change when the original saves its
            // next cycle.
            if (ti.prevThr != null) {
                ti.prevThr = (ThreadInfo) ti.prevThr.clone();
            }
            return ti;
        } catch (CloneNotSupportedException cne) {
            throw new RuntimeException(cne);
        }
    }

    /*
     * Call after calculate so it is ready for next cycle
     */
    void saveForNextCycle() {
        if (prevThr == null) {
            // The holder is created on the first save, so the percentages and delta getters stay
            // at zero until a second cycle.
            prevThr = new ThreadInfo(null);
        }
        prevThr.utime = utime;
        prevThr.stime = stime;
    }

    void calculate(Snapshot m, SystemInfo si) {
        if (prevThr != null) {
            // Example: 50,000,000 ns of user time over a 100 ms interval is 50 ms / 100 ms = 0.5,
            // stored as 50%.
            long delta_ms = (m.timestamp.toMsecs() - m.prev_timestamp.toMsecs());
            if (delta_ms > 0) {
                double u = (utime - prevThr.utime) / (1000000.0) / delta_ms;
                double s = (stime - prevThr.stime) / (1000000.0) / delta_ms;
                // Clamped at zero so a counter that went backwards, as after clear(), never shows
                // negative CPU.
                utime_pct = Math.max(0., u * 100.);
                stime_pct = Math.max(0., s * 100.);
            } else {
                // A zero or backwards timestamp step gives 0% instead of dividing by zero or going
                // negative.
                stime_pct = utime_pct = 0.;
            }
        }
    }

    /** returns given name in construction */
    public String getName() {
        return name;
    }

    /**
     * Total user time in milliseconds.
     * 
     * @see #getUserTimeTotalUS()
     */
    public int getUserTimeTotal() {
        // Milliseconds narrowed to int; up to Integer.MAX_VALUE ms (about 24.8 days of CPU time)
        // fits.
        return (int) (utime / 1000000L);
    }

    /** Total user time in microseconds. */
    public long getUserTimeTotalUS() {
        return utime / 1000L;
    }

    /**
     * Total user time delta during interval in milliseconds
     * 
     * @see #getUserTimeDeltaUS()
     */
    public int getUserTimeDelta() {
        return (prevThr == null) ? 0 : (int) ((utime - prevThr.utime) / 1000000L);
    }

    /** Total user time delta during interval in microseconds */
    public long getUserTimeDeltaUS() {
        return (prevThr == null) ? 0 : ((utime - prevThr.utime) / 1000L);
    }

    /**
     * Total system time in milliseconds
     * 
     * @see #getSystemTimeTotalUS()
     */
    public int getSystemTimeTotal() {
        return (int) (stime / 1000000L);
    }

    /** Total system time in microseconds */
    public long getSystemTimeTotalUS() {
        return stime / 1000L;
    }

    /**
     * Total system time delta during interval in milliseconds
     * 
     * @see #getSystemTimeDeltaUS()
     */
    public int getSystemTimeDelta() {
        return (prevThr == null) ? 0 : (int) ((stime - prevThr.stime) / 1000000L);
    }

    /** Total system time delta during interval in microseconds */
    public long getSystemTimeDeltaUS() {
        return (prevThr == null) ? 0 : ((stime - prevThr.stime) / 1000L);
    }

    /** percent cpu during interval (user+sys) */
    public double getPercentCPU() {
        return stime_pct + utime_pct;
    }

    /** percent user cpu during interval */
    public double getPercentUser() {
        return utime_pct;
    }

    /** percent system cpu during interval */
    public double getPercentSystem() {
        return stime_pct;
    }

    /** returns name and accumulated user/system time */
    @Override
    public String toString() {
        String s = (name == null) ? "" : name + ": ";
        s += " tutm=" + this.utime + ",tstm=" + this.stime + (isActive ? "" : " (defunct)");
        return s;
    }

    void prettyPrint() {
        System.out.println("Thr: " + this.toString());
        System.out.println("  : User;Sys total/delta: " + this.getUserTimeTotal() + "/" + this.getUserTimeDelta() + " ; "
                + this.getSystemTimeTotal() + "/" + this.getSystemTimeDelta() + "  % cpu/user/sys = " + this.getPercentCPU() + "/"
                + this.getPercentUser() + "/" + this.getPercentSystem());
    }

    void clear() {
        // prevThr is kept so the next calculate can still measure against last cycle.
        stime = utime = 0;
        isActive = false;
    }
}
