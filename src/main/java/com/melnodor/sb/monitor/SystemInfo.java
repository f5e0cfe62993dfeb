package com.melnodor.sb.monitor;

import java.util.Collection;
import java.util.HashMap;

/**
 * system stats <code>sysTags = {"begn", "begc", "freq", "gctm",
 * "mtkb", "mfkb", "mxkb", "mzmb", "ndeq", "nclt", "tott"}</code>
 */
public class SystemInfo {
    /**
     * JVM garbage collector information.
     */
    public static class GCInfo implements Cloneable {
        public GCInfo(String name) {
            this.name = name;
        }

        private long gcCollectionMS = 0, prevGCMS = 0;

        private int gcCount = 0, prevGCCount = 0;

        private final String name;

        private void saveForNextCycle() {
            this.prevGCCount = this.gcCount;
            this.prevGCMS = this.gcCollectionMS;
        }

        /**
         * Only the current values are zeroed; the previous-cycle values stay for the next delta.
         */
        private void clear() {
            gcCount = 0;
            gcCollectionMS = 0;
        }

        /** returns the name of this collector */
        public String getName() {
            return name;
        }

        /** returns number of times GC collection was requested */
        public long getGCCount() {
            return gcCount;
        }

        /** returns the GC Count delta over past interval */
        public long getGCCountDelta() {
            // A count of -1 is returned as is instead of being subtracted from the previous count.
            if (gcCount == -1) {
                return gcCount;
            }
            return gcCount - prevGCCount;
        }

        /** returns the amount of time spent in GC collection */
        public long getGCTimeMS() {
            return gcCollectionMS;
        }

        /** returns the GCTime MS delta over past interval */
        public long getGCTimeMSDelta() {
            if (gcCollectionMS == -1) {
                return gcCollectionMS;
            }
            return gcCollectionMS - prevGCMS;
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException cne) {
                throw new RuntimeException(cne);
            }
        }
    }

    private long timeRunning = 0, totalKB = 0, freeKB = 0, maxKB = 0;

    private long numDequeueClients = 0, numClients = 0, totalNumberThreads = 0;

    private HashMap<String, GCInfo> collectors = new HashMap<String, GCInfo>();

    /**
     * Extract information from a V3 stats tuple for this system.
     */
    void extractInfo(StatTuplev3 st) {
        timeRunning = st.getLong("tmru");
        totalKB = st.getLong("mtkb");
        freeKB = st.getLong("mfkb");
        maxKB = st.getLong("mxkb");
        totalNumberThreads = st.getInt("tott");
        numDequeueClients = st.getInt("ndeq");
        numClients = st.getInt("nclt");
    }

    /**
     * Record GC count and time from a V3 stats tuple for the named collector.
     */
    protected void extractGCInfo(String name, StatTuplev3 st) {
        if (!collectors.containsKey(name)) {
            collectors.put(name, new GCInfo(name));
        }
        GCInfo gi = collectors.get(name);
        // V3 carries the count as a long; the cast to int keeps only the low 32 bits.
        gi.gcCount = (int) (st.getLong("gcct"));
        gi.gcCollectionMS = st.getLong("gctm");
    }

    /**
     * Extract information from a V2 stats tuple for this system. For "gctm" the collector name is taken from st.name and the
     * count from st.index.
     */
    void extractInfo(StatTuple st) {
        long val = st.value;
        // V2 reports running time under "begn", while V3 uses "tmru".
        if (st.what.equals("begn")) {
            timeRunning = val;
        } else if (st.what.equals("mtkb")) {
            totalKB = val;
        } else if (st.what.equals("mfkb")) {
            freeKB = val;
        } else if (st.what.equals("mxkb")) {
            maxKB = val;
        } else if (st.what.equals("ndeq")) {
            numDequeueClients = val;
        } else if (st.what.equals("nclt")) {
            numClients = val;
        } else if (st.what.equals("tott")) {
            totalNumberThreads = val;
        } else if (st.what.equals("gctm")) {
            // Collectors are created on first sighting and never removed, so one that stops
            // reporting keeps its entry with zeroed values after clear().
            GCInfo gc = collectors.get(st.name);
            if (gc == null) {
                gc = new GCInfo(st.name);
                collectors.put(st.name, gc);
            }
            gc.gcCount = st.index;
            gc.gcCollectionMS = val;
        }
    }

    /** Total time running */
    public int getTimeRunning() {
        // Narrowed to int; values above Integer.MAX_VALUE do not fit.
        return (int) timeRunning;
    }

    /** returns total memory in MB */
    public int getProcessSize() {
        // Example: totalKB 2097152 is 2147483648 bytes, which is 2048 MB.
        return (int) (getTotalMemory() / 1024 / 1024);
    }

    /** returns total memory in bytes */
    public long getTotalMemory() {
        return totalKB * 1024;
    }

    /** returns used memory in bytes */
    public long getUsedMemory() {
        // Example: 4096 KB total with 1024 KB free gives 3072 KB, or 3145728 bytes.
        return (totalKB - freeKB) * 1024;
    }

    /** returns free memory in bytes */
    public long getFreeMemory() {
        return freeKB * 1024;
    }

    /** returns max memory in bytes */
    public long getMaxMemory() {
        return maxKB * 1024;
    }

    /** returns number of dequeue clients */
    public int getDequeueClientCount() {
        return (int) numDequeueClients;
    }

    /** returns number active clients */
    public int getClientCount() {
        return (int) numClients;
    }

    /** returns total number of threads */
    public int getTotalNumberThreads() {
        return (int) totalNumberThreads;
    }

    /** call before creating next interval */
    void saveForNextCycle() {
        // After this, every collector's delta getters return 0 until new values arrive, so deltas
        // must be read before it runs.
        for (String name : collectors.keySet()) {
            collectors.get(name).saveForNextCycle();
        }
    }

    /** return collection of GC Info objects */
    public Collection<GCInfo> getGCollectors() {
        return collectors.values();
    }

    /** create human-readable text for this object */
    void prettyPrint() {
        System.out.println("  TimeRunning: " + getTimeRunning());
        System.out.println("  TotalKB: " + totalKB);
        System.out.println("  FreeKB:  " + freeKB);
        System.out.println("  MaxKB:   " + maxKB);
        System.out.println("  NumDequeue:   " + numDequeueClients);
        System.out.println("  NumClients:   " + numClients);
        System.out.println("  TotalThreads:   " + totalNumberThreads);
        for (String name : collectors.keySet()) {
            System.out.println("  GC: Name=" + name + ", Count=" + collectors.get(name).gcCount + ", TimeMS="
                    + collectors.get(name).gcCollectionMS);
        }
    }

    void clear() {
        // Collectors stay in the map and keep their previous-cycle values, so GC deltas still work
        // in the next cycle.
        numDequeueClients = timeRunning = maxKB = freeKB = totalKB = totalNumberThreads = 0;
        for (String name : collectors.keySet()) {
            collectors.get(name).clear();
        }
    }
}
