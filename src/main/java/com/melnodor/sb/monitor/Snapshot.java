package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/** A MonitorSnapshot is a class to filter raw stats from a monitor
 * schema into a snapshot of a StreamBase engine state.
 */
public class Snapshot
{
    // Timestamp tick conversion factors
    public static final long TICKS_PER_MILLISECOND = 1000000;
    public static final long TICKS_PER_MICROSECOND = 1000;
    
    // These fields will be changing frequently
    protected int cycle;
    protected List<StatTuple> statTuples;
    protected Set<String> containers;  // Current list of containers
    protected Map<String, String> operatorTypes;
    protected Set<String> lastCycleContainers; // Previous list of containers
    protected Map<String, OperatorInfo> opInfos;
    protected Map<String, ThreadInfo> thrInfos;
    protected Map<String, ModuleInfo> modInfos;
    protected Map<String, StreamInfo> streamInfos;
    protected SystemInfo sysInfo;
    protected final StreamBaseMonitor sbMonitor;
    protected final boolean enableOperatorDetails;
    protected Timestamp timestamp;
    protected Timestamp prev_timestamp;

    //This flag depict if this snapshot is seen atleast one control signal begin
    protected boolean gotBegin;

    /**
     * Kept across calls so that tuples left in a batch after one snapshot ends are read first on
     * the next call.
     */
    protected java.util.Iterator<Tuple> resultIterator;

    /**
     * A Source hands out result batches one at a time. A null batch means the source is exhausted.
     */
    protected static interface Source {
        public java.util.Iterator<Tuple> nextResult() throws StreamBaseException;
        public void close();
    }

    /**
     * The meaning is inverted between levels. processOneSnapTuple returns END when a snapshot has
     * just been closed, and readNextMonitorSnap turns that into NOTEND ("more may follow").
     * readNextMonitorSnap returns END only when the source is exhausted or fails.
     */
    protected static enum Status {
        NOTEND, END
    }

    protected Snapshot(StreamBaseMonitor sbmon, boolean enableOperatorDetails) {
        this.sbMonitor = sbmon;
        this.enableOperatorDetails = enableOperatorDetails;
        reset();
    }
    
    /**
     * Reads tuples until one complete snapshot has been extracted, then returns NOTEND. Returns
     * END when the source yields a null batch or a StreamBaseException occurs.
     */
    Status readNextMonitorSnap(final StreamBaseClient sbClient, final Source source) throws StreamBaseException {
        try {
    while (true) {
        // An empty but non-null batch does not end the read; the loop asks the source for the next
        // batch.
        while (resultIterator == null || !resultIterator.hasNext()) {
            resultIterator = source.nextResult();
            if (resultIterator == null)
                return Status.END;
        }

         while (resultIterator.hasNext()) {
            final Tuple t = resultIterator.next();
            final Status stat = processOneSnapTuple(sbClient, t);
            if (Status.END == stat)
                return Status.NOTEND;
        }
    }
        } catch (StreamBaseException e) {
            // An interrupted read is logged only at debug level, and any other failure as an
            // error. Either way the caller sees END.
            if (e.getCause() instanceof InterruptedException) {
                Msg.debug(e);
            }
            else {
                Msg.error("Error reading snapshot: {0}", e);
            }
            return Status.END;
        }
    }
    
    /**
     * BEGIN opens a cycle, a tuple with an empty "what" closes it, and every other tuple is
     * buffered in statTuples until the close.
     */
    private Status processOneSnapTuple(final StreamBaseClient sbClient, Tuple tuple) throws StreamBaseException {
        try {
            final StatTuple st = new StatTuple(tuple);

            if (st.what.equals(StatKey.BEGIN)) {
                int newCycle = tuple.getInt("cycle");
                // A cycle number that does not increase (for example 3 after 57, or 57 again)
                // discards all accumulated state, including the prior-cycle data kept for rates.
                if (newCycle <= cycle)
                    reset();

                cycle = newCycle;
                gotBegin = true;
                // The previous timestamp is shifted down before the new one is read, so the two
                // always describe consecutive BEGIN tuples.
                prev_timestamp = timestamp;
                timestamp = tuple.getTimestamp("time");
                statTuples.add(st);
                return Status.NOTEND;
            } else if (st.what.equals("")) {
                // A close marker with no BEGIN seen since the last close is ignored, so no partial
                // snapshot is ever extracted.
                if (!gotBegin) {
                    return Status.NOTEND;
                }
                extractSnapshotInfo(sbClient);
                // Cleared so that a second close marker without a new BEGIN is ignored.
                gotBegin = false;
                return Status.END;
            } else {
                statTuples.add(st);
                return Status.NOTEND;
            }

        } catch (final TupleException e) {
            Msg.debug(e);
            Msg.error("Snapshot tuple exception {0}: ", e);
            // Logged here and then rethrown to the caller.
            throw e;
        }
    }

    /** Ask the StreamBaseMonitor to terminate */
    public void terminate() {
        if (sbMonitor != null) sbMonitor.terminate();
    }

    /** Return the full pathname for a module name.  If a qualified
     * ("app/cmstr") or unqualified ("app/cmstr::Expressions") operator
     * name is passed in, return the fully quallified module name.  For example:
     *   "app/instr/Expressions::123" returns "app/instr/Expressions"
     *   "app/cmstr::LBSMaster"       returns "app/cmstr"
     *   "root::Source"               returns "root"
     */
    protected final static String getModName(String name) {
        // Strip the "::XXX" suffix, if any
        final int doubleColon = name.indexOf("::");
        if (doubleColon != -1) name = name.substring(0, doubleColon);

        // Get the full path
        final Path p = new Path(name).getAllButLastComponent();
        // When the prefix is empty, the name left after stripping the "::" suffix is returned
        // unchanged.
        if (doubleColon == -1 && !Path.isEmpty(p)) name = p.toString();

        return name;
    }
    
    private void extractSnapshotInfo(final StreamBaseClient sbClient) throws StreamBaseException {
        // Starts as a copy of every known operator. Each operator reported this cycle is taken
        // out, so what remains at the end were not reported. Operators first seen this cycle are
        // never in the copy.
        final HashMap<String, OperatorInfo> removed_ops = new HashMap<String, OperatorInfo>(opInfos);
        final Iterator<StatTuple> i = statTuples.iterator();

        // Sort out the things we care about
        while (i.hasNext()) {
            final StatTuple st = i.next();
            
            if (StreamBaseMonitor.opTags.contains(st.what)) {
                OperatorInfo oi;
                if (opInfos.containsKey(st.name)) {
                    oi = opInfos.get(st.name);
                    removed_ops.remove(st.name);
                } else {
                    // The operator type is looked up only when an operator is first added, not on
                    // every cycle.
                    oi = new OperatorInfo(st.name, getOperatorType(sbClient, st.name));
                    opInfos.put(st.name, oi);
                }
                oi.extractInfo(st);
            } else if (StreamBaseMonitor.thrTags.contains(st.what)) {
                ThreadInfo ti;
                if (thrInfos.containsKey(st.name)) {
                    ti = thrInfos.get(st.name);
                } else {
                    ti = new ThreadInfo(st.name);
                    thrInfos.put(st.name, ti);
                }
                ti.extractInfo(st);
            } else if (StreamBaseMonitor.sysTags.contains(st.what)) {
                // A container tuple records the container name and is still passed on to sysInfo.
                if (StatKey.BEGIN_CONTAINER.equals(st.what)) {
                    containers.add(st.name);
                }
                sysInfo.extractInfo(st);
            } else if (StreamBaseMonitor.modTags.contains(st.what)) {
                String name = st.name;
                // MOD_TASK_LEN tuples keep their full name. Every other module tag is folded to
                // its module name, so stats from different entries of one module collect in a
                // single ModuleInfo.
                if (!st.what.equals(StatKey.MOD_TASK_LEN))
                    name = getModName(name);
                ModuleInfo modInfo = modInfos.get(name);
                if (modInfo == null) {
                    modInfo = new ModuleInfo(name);
                    modInfos.put(name, modInfo);
                }
                modInfo.extractInfo(st);
            } else if (StreamBaseMonitor.streamTags.contains(st.what)) {
                final String hash = st.name;
                // Stream tuples carry a hash rather than a name. Without a client the hash cannot
                // be resolved, so the tuple is dropped.
                if (sbClient != null) {
                    final StreamProperties props = sbClient.getStreamPropertiesByHash(hash);
                    // Keyed by qualified stream name, not by hash.
                    StreamInfo streamInfo = streamInfos.get(props.getQualifiedName());
                    if (streamInfo == null) {
                        streamInfo = new StreamInfo(props);
                        streamInfos.put(props.getQualifiedName(), streamInfo);
                    }
                    streamInfo.extractInfo(st);
                }
            } else {
                Msg.debug("Unexpected tag: {0}", st.toString());
            }
        }
        
        // Clear operators that were not reported in this cycle
        final Iterator<OperatorInfo> removedOpIt = removed_ops.values().iterator();
        // Unreported operators stay in opInfos but are cleared. recycle decides later whether to
        // drop them.
        while (removedOpIt.hasNext()) {
            final OperatorInfo oi = removedOpIt.next();
            oi.clear();
        }
        
        final Iterator<OperatorInfo> opIt = operatorInfos();
        while (opIt.hasNext()) {
            final OperatorInfo oi = opIt.next();
            // Set only after all of this cycle's tuples have been absorbed.
            oi.totalProcessed = oi.getTotalInputTuplesEnqueued();
        }
        
        final Iterator<ThreadInfo> thrIt = threadInfos();
        while (thrIt.hasNext()) {
            final ThreadInfo ti = thrIt.next();
            // A thread with no prior-cycle values is skipped, so a thread's first cycle produces
            // no calculated values.
            if (ti.prevThr != null)
                ti.calculate(this, sysInfo);
        }
        
        final Iterator<StreamInfo> streamIt = streamInfos();
        while (streamIt.hasNext()) {
            final StreamInfo si = streamIt.next();
            si.calculate(this, sysInfo);
        }
    }

    /**
     * Get an operator's type from the engine
     * @param sbClient the client used to describe the operator
     * @param name the operator name
     * @return the type of the operator
     * @throws StreamBaseException
     */
    protected String getOperatorType(final StreamBaseClient sbClient, final String name) throws StreamBaseException {
        // With details disabled the type is always null and the engine is never asked.
        if (!enableOperatorDetails) {
            return null;
        }
        
        // Types are cached per operator name. recycle and reset clear the cache.
        String type = operatorTypes.get(name);
        if (type == null && sbClient != null) {
            try {
                final Element elt = Xml.parseString(sbClient.describe(name)).getDocumentElement(); 
                Xml.expectTag(elt, "operator");
                type = Xml.attribute(elt, "type", Xml.NON_EMPTY);
                operatorTypes.put(name, type);
                
            } catch (StreamBaseException e) {
                // On failure the type is returned as null and not cached, so a later call asks the
                // engine again.
                Msg.debug(e);
                Msg.warn("Unable to retrieve type information for operator: {0}", name);
            }
        }
        
        return type;
    }

    //----------------------------------------------------------------------
    // Accessors 
    //----------------------------------------------------------------------
    /** Return the names of all containers in this snapshot */
    public Set<String> containerNames() { return containers; }

    /** SystemInfo describes the current state of the Engine */
    public SystemInfo getSystemInfo() { return sysInfo; }

    /** OperatorInfo describes the stats for an Operator */
    public OperatorInfo getOperatorInfo(String name) { return opInfos.get(name); }

    /** ThreadInfo describes the stats for a Thread */
    public ThreadInfo getThreadInfo(String name) { return thrInfos.get(name); }

    /** ModuleInfo describes the stats for a Module */
    public ModuleInfo getModuleInfo(String name) { return modInfos.get(name); }

    /** StreamInfo describes the stats for a stream */
    public StreamInfo getStreamInfo(String name) { return streamInfos.get(name); }

    /** Return an Iterator of OperatorInfos */
    public java.util.Iterator<OperatorInfo> operatorInfos() { return opInfos.values().iterator(); }
    /** Return the set of operator names */
    public Set<String> operatorNames() { return opInfos.keySet(); }

    /** Return an Iterator of ThreadInfos */
    public java.util.Iterator<ThreadInfo> threadInfos() { return thrInfos.values().iterator(); }
    /** Return the set of thread names */
    public Set<String> threadNames() { return thrInfos.keySet(); }

    /** Return an Iterator of ModuleInfos */
    public java.util.Iterator<ModuleInfo> moduleInfos() { return modInfos.values().iterator(); }
    /** Return the set of module names */
    public Set<String> moduleNames() { return modInfos.keySet(); }

    /** Return an Iterator of StreamInfos */
    public java.util.Iterator<StreamInfo> streamInfos() { return streamInfos.values().iterator(); }
    /** Return the set of stream names */
    public Set<String> streamNames() { return streamInfos.keySet(); }

    /** Return this monitor result's cycle number. */
    public int getCycle() { return cycle; }
    
    /** Return the timestamp for this item. */
    public Timestamp getTimestamp() { return timestamp; }

    /**
     * Also called from the constructor, so overrides run before subclass field initializers and
     * must not rely on them. Sets cycle to 0, so any following BEGIN with a positive cycle is
     * accepted.
     */
    protected void reset() {
        cycle = 0;
        statTuples = new ArrayList<StatTuple>();
        containers = new HashSet<String>();
        operatorTypes = new HashMap<String, String>();
        lastCycleContainers = new HashSet<String>();
        opInfos = new HashMap<String, OperatorInfo>();
        thrInfos = new HashMap<String, ThreadInfo>();
        modInfos = new HashMap<String, ModuleInfo>();
        streamInfos = new HashMap<String, StreamInfo>();
        sysInfo = new SystemInfo();
        timestamp = null;
        prev_timestamp = null;
        gotBegin = false;
    }

    /** We used the data from the prior stat collection
     * to generate rates, high/low/now values, etc.  Now recycle
     * this object to get ready to do it all again.
     */
    protected void recycle() {
        // Stash away the data we'll need for later
        sysInfo.saveForNextCycle();
        // The save must come before the clear, or the next cycle would have no prior values to
        // compute rates from.
        sysInfo.clear();
        
        Iterator<OperatorInfo> opIt = operatorInfos();
        while (opIt.hasNext()) {
            final OperatorInfo oi = opIt.next();
            // Entries not active this cycle are dropped; active ones keep their saved values and
            // start empty.
            if (!oi.isActive) {
                opIt.remove();
            } else {
                oi.saveForNextCycle();
                oi.clear();
            }
        }
        
        Iterator<ThreadInfo> thrIt = threadInfos();
        while (thrIt.hasNext()) {
            final ThreadInfo ti = thrIt.next();
            if (!ti.isActive) {
                thrIt.remove();
            } else {
                ti.saveForNextCycle();
                ti.clear();
            }
        }

        Iterator<ModuleInfo> modIt = moduleInfos();
        while (modIt.hasNext()) {
            final ModuleInfo mi = modIt.next();
            if (!mi.isActive) {
                modIt.remove();
            } else {
                mi.saveForNextCycle();
                mi.clear();
            }
        }

        Iterator<StreamInfo> streamIt = streamInfos();
        while (streamIt.hasNext()) {
            final StreamInfo si = streamIt.next();
            if (!si.isActive) {
                streamIt.remove();
            } else {
                si.saveForNextCycle();
                si.clear();
            }
        }
        
        // Update containers into previous cycles 
        Set<String> tmp = lastCycleContainers;
        // The two sets are swapped rather than reallocated. lastCycleContainers takes this cycle's
        // names, and the old set is emptied and reused.
        lastCycleContainers = containers;
        containers = tmp;
        containers.clear();
        // Cleared every cycle, so types are fetched again for operators added in the next cycle.
        operatorTypes.clear();
        
        // Clear remaining fields that will be update each cycle
        statTuples.clear();
    }

    //----------------------------------------------------------------------

    /** Return a string representation of this snapshot. */
    public String toString() {
        String s = "{ cycle: " + cycle;
        Iterator<StatTuple> i = statTuples.iterator();
        while (i.hasNext()) {
            StatTuple st = i.next();
            s += " { " + st.toString() + " }";
        }
        s += " }";
        return s;
    }

    //----------------------------------------------------------------------
    /** Display a simple outline of the contents of this MonitorSnapshot */
    public void prettyPrint(boolean do_sys, boolean do_op, boolean do_thr, boolean do_tuples) {
        // Requires a BEGIN to have been seen. timestamp is null before that and after reset.
        System.out.println("\n======================== MonitorSnapshot: " +
                           cycle + " - " + timestamp.toString());
        if(do_tuples){
        	System.out.println("StatTuples:");
        	int n = 0;
        	Iterator<StatTuple> i = statTuples.iterator();
        	while (i.hasNext()) {
        		StatTuple st = i.next();
        		System.out.println("  " + (n++) + ": " + st.toString());
        	}
        }
        
        if(do_sys){
        	// System-wide information
        	System.out.println("SystemInfo:");
        	SystemInfo si = getSystemInfo();
        	si.prettyPrint();
        }
        
        if(do_op) {
        	// Print operator details
        	System.out.println("OperatorInfo:");
        	Iterator<OperatorInfo> i = operatorInfos();
        	while (i.hasNext()) {
        		OperatorInfo oi = i.next();
        		oi.prettyPrint();
        	}
        }
        
        if (do_thr) {
            // Print thread details
            System.out.println("ThreadInfo:");
            Iterator<ThreadInfo> i = threadInfos();
            while (i.hasNext()) {
                ThreadInfo ti = i.next();
                ti.prettyPrint();
            }
        }
        System.out.println("========================");
    }

    /**
     * Pretty print, without the Tuples
     */
    public void prettyPrint() {
        prettyPrint(true, true, true, false);
    }

    public static Snapshot createSnapshot(final StreamBaseMonitor sbmon, final boolean enableOperatorDetails) {
        // Only an exact STAT_SCHEMA_V3 match selects Snapshotv3. A null schema or any other value
        // gets the base class.
        if (sbmon.getStatsSchema() != null && sbmon.getStatsSchema().equals(StreamBaseMonitor.STAT_SCHEMA_V3)) {
            return new Snapshotv3(sbmon, enableOperatorDetails);
        }
        
        // default to the older stats schema
        return new Snapshot(sbmon, enableOperatorDetails);
    }    
}
