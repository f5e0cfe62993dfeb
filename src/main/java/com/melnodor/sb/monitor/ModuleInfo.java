/*
 * Holds the latest statistics for one module: a task count and a map of named queue records.
 * Values arrive either as a whole v3 tuple read by key, through extractInfo and extractQueueInfo,
 * or as one StatTuple per metric whose "what" field selects the target. Queue records are created
 * the first time their name appears, and clear later zeroes them but never removes them. clone
 * copies every queue record, so a snapshot does not change when this instance keeps updating.
 */
package com.melnodor.sb.monitor;

import java.util.Collection;
import java.util.HashMap;

/**
 * The ModuleInfo class is used to hold information about a module of a
 * StreamBaseSystem. It contains statistics for the module itself, and
 * information about the module's queues.
 * 
 * @see StreamBaseSystem
 */
public class ModuleInfo implements Cloneable {

    /**
     * The QueueInfo class is used to represent information about a particular
     * Queue. Objects of this type are obtained via a ModuleInfo object.
     * 
     * @see ModuleInfo
     */
    public static class QueueInfo implements Cloneable {
        /**
         * Identity of the record: equals and hashCode use only this name.
         */
        private final String queueName;
        private long maxQueueLength;
        private long currentQueueLength;
        private long batchProcessingTime;
        private long batchLatency;
        private long batchSize;

        QueueInfo(String queueName) {
            this.queueName = queueName;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof QueueInfo && this.queueName.equals(((QueueInfo) obj).queueName);
        }

        @Override
        public int hashCode() {
            return queueName.hashCode();
        }

        @Override
        public String toString() {
            return "Queue: " + queueName + ", maxLength: " + maxQueueLength + ", currentLength: " + currentQueueLength;
        }

        public int getMaxQueueLength() {
            // The stored long is narrowed to int, so a value above Integer.MAX_VALUE wraps around.
            return (int) maxQueueLength;
        }

        public int getCurrentQueueLength() {
            return (int) currentQueueLength;
        }

        public int getBatchProcessingTime() {
            return (int) batchProcessingTime;
        }

        public int getBatchLatency() {
            return (int) batchLatency;
        }

        public long getBatchSize() {
            return batchSize;
        }

        public String getName() {
            return queueName;
        }

        /**
         * Zeroes every metric but keeps the name, so the record stays in its module's map.
         */
        void clear() {
            this.maxQueueLength = 0;
            this.currentQueueLength = 0;
            this.batchLatency = 0;
            this.batchProcessingTime = 0;
            this.batchSize = 0;
        }

        @Override
        public Object clone() {
            QueueInfo ci;
            try {
                // A field-by-field copy is enough here because every field is a primitive or a
                // String.
                ci = (QueueInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
            return ci;
        }
    }

    private String name;
    private long numTasks = 0;
    /**
     * Keyed by queue name. Values are only ever added, never removed.
     */
    private HashMap<String, QueueInfo> queues = new HashMap<String, QueueInfo>();
    /**
     * Set by either extractInfo and by extractQueueInfo's callers' flow; reset only by clear.
     */
    boolean isActive = false;

    ModuleInfo(String name) {
        this.name = name;
    }

    /**
     * The v3 path reads only the task count here. Queue values come through extractQueueInfo.
     */
    void extractInfo(StatTuplev3 st) {
        numTasks = st.getLong("mtsq");
        isActive = true;
    }

    /**
     * Overwrites all five metrics of the named queue, creating its record on first use. This
     * method does not set isActive.
     */
    protected void extractQueueInfo(String name, StatTuplev3 st) {
        if (!this.queues.containsKey(name)) {
            this.queues.put(name, new QueueInfo(name));
        }
        QueueInfo q = queues.get(name);
        q.maxQueueLength = st.getLong("mimq");
        q.batchLatency = st.getLong("mltq");
        q.currentQueueLength = st.getLong("micq");
        q.batchSize = st.getLong("mbps");
        q.batchProcessingTime = st.getLong("mbpt");
    }

    /**
     * Each tuple updates one metric. A queue metric also uses st.name as the queue name, for
     * example what "micq" with name "q1" sets q1's current length.
     */
    void extractInfo(StatTuple st) {

        if ("mtsq".equals(st.what))
            this.numTasks = st.value;
        else if ("mimq".equals(st.what)) {
            // The same lookup-or-create step is repeated in each queue branch, so a metric can
            // arrive before any other data for its queue.
            QueueInfo q = this.queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                this.queues.put(st.name, q);
            }
            q.maxQueueLength = st.value;
        } else if ("micq".equals(st.what)) {
            QueueInfo q = this.queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                this.queues.put(st.name, q);
            }
            q.currentQueueLength = st.value;
        } else if ("mltq".equals(st.what)) {
            QueueInfo q = this.queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                this.queues.put(st.name, q);
            }
            q.batchLatency = st.value;
        } else if ("mbps".equals(st.what)) {
            QueueInfo q = this.queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                this.queues.put(st.name, q);
            }
            q.batchSize = st.value;
        } else if ("mbpt".equals(st.what)) {
            QueueInfo q = this.queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                this.queues.put(st.name, q);
            }
            q.batchProcessingTime = st.value;
        }
        // Marked active even when "what" matches no branch.
        isActive = true;
    }

    public Collection<QueueInfo> queues() {
        // Returns HashMap's live values view, so later updates show through it and iteration order
        // is unspecified.
        return queues.values();
    }

    @Override
    public Object clone() {
        ModuleInfo mi;
        try {
            mi = (ModuleInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Replaces the map that the shallow clone shares with a new map of cloned records.
        mi.queues = new HashMap<String, QueueInfo>();
        for (String key : queues.keySet()) {
            mi.queues.put(key, (QueueInfo) queues.get(key).clone());
        }
        return mi;
    }

    void saveForNextCycle() {
        // do nothing
    }

    /**
     * @return the module name
     */
    public String getName() {
        return name;
    }

    public int getNumTasks() {
        // Narrowed to int, so a count above Integer.MAX_VALUE wraps around.
        return (int) numTasks;
    }

    void prettyPrint() {
        System.out.println("Module: " + this.name);
        System.out.println("  : NumTasks: " + getNumTasks());
    }

    /**
     * Keeps the queue entries but zeroes them, so queues() still lists every queue seen before.
     */
    void clear() {
        this.numTasks = 0;
        for (QueueInfo q : this.queues.values()) {
            q.clear();
        }
        isActive = false;
    }
}
