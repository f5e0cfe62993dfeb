/*
 * Builds engine-state snapshots from the version 3 monitor stream, where each stat tuple carries a
 * typed kind instead of a string tag. readNextMonitorSnap pulls batches of tuples from a Source
 * and buffers them between a BEGIN and an END marker. On END, extractSnapshotInfo passes each
 * buffered tuple by kind to an extract method, which resolves the name through the identity helper
 * and updates the inherited operator, thread, module, stream, container or system data. It then
 * drops operators not reported in the cycle and computes derived values. recycle() clears the
 * per-cycle buffer and purges the helper between cycles, while a BEGIN whose cycle number does not
 * exceed the current one triggers a full reset().
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Snapshotv3 extends Snapshot {
    /**
     * Hides Snapshot's list of the same name: this class's reset(), recycle(), toString() and
     * prettyPrint() work on this list, while code in Snapshot itself still reaches the inherited
     * one.
     */
    protected List<StatTuplev3> statTuples;

    /**
     * Working set for one extractSnapshotInfo pass: it is seeded with every known operator name,
     * each reported name is removed, and whatever remains is dropped from opInfos before the set
     * is cleared again.
     */
    protected final Set<String> removedOps = new HashSet<String>();
    private final StatsUtil.IdentityHelper helper;
    private final StreamBaseClient sbClient;

    /**
     * super() calls the overridden reset() before this constructor body and the field initializers
     * run, so reset() must not touch removedOps, helper or sbClient.
     */
    public Snapshotv3(StreamBaseMonitor sbmon, boolean enableOperatorDetails) {
        super(sbmon, enableOperatorDetails);
        sbClient = sbmon.getClient();

        // The updater reads sbClient through Snapshotv3.this each time it is called, so the helper
        // can fetch a container's id-to-name map lazily, after construction has finished.
        this.helper = new StatsUtil.IdentityHelper(new StatsUtil.IdentityHelper.IdentityUpdater() {
            @Override
            public Map<Integer, String> getUpdateByContainerId(int containerId)
                    throws StreamBaseException {
                return Snapshotv3.this.sbClient.getNamesForContainer(containerId);
            }
        });
    }

    @Override
    Status readNextMonitorSnap(final StreamBaseClient sbClient, final Source source)
            throws StreamBaseException {
        try {
            // Returns NOTEND as soon as one complete snapshot has been extracted. resultIterator
            // is kept between calls, so the next call resumes with the tuple after that END.
            while (true) {
                // Skips empty batches. A null batch from the source means no more data, which is
                // reported as END.
                while (resultIterator == null || !resultIterator.hasNext()) {
                    resultIterator = source.nextResult();
                    if (resultIterator == null) {
                        return Status.END;
                    }
                }

                while (resultIterator.hasNext()) {
                    StatTuplev3 curr = StatsUtil.toStatTuple(resultIterator.next());

                    switch (curr.what()) {
                        case BEGIN:
                            int cycleNow = curr.cycle();
                            // A cycle number that does not rise, for example 7 arriving after
                            // cycle 9, is taken as a restart of the stats stream, so all
                            // accumulated state is discarded first.
                            if (cycleNow <= cycle) {
                                reset();
                            }
                            cycle = cycleNow;
                            gotBegin = true;
                            prev_timestamp = timestamp;
                            // curr.time() is taken as milliseconds. Unlike the older schema, the
                            // BEGIN tuple itself is not buffered.
                            timestamp = Timestamp.msecs(Timestamp.TIMESTAMP, curr.time());
                            break;
                        case END:
                            // An END seen before any BEGIN, such as when reading starts in the
                            // middle of a cycle, is ignored, so a partial cycle is never
                            // extracted.
                            if (gotBegin) {
                                // The parameter sbClient is passed on here, but the extract
                                // helpers below use the sbClient field taken from the monitor at
                                // construction.
                                extractSnapshotInfo(sbClient);
                                gotBegin = false;
                                return Status.NOTEND;
                            } else {
                                break;
                            }
                        default:
                            statTuples.add(curr);
                            break;
                    }
                }
            }
        } catch (StreamBaseException e) {
            // An interrupted read is logged only at debug level. Both branches report END, so the
            // caller stops reading.
            if (e.getCause() instanceof InterruptedException) {
                Msg.debug(e);
            }
            else {
                Msg.error("Error reading snapshot: {0}", e);
            }
            return Status.END;
        } catch (StreamBaseIllegalArgumentException illArgExc) {
            // A bad tuple is logged and the call returns NOTEND. The iterator has already moved
            // past that tuple, so the next call carries on with the rest of the batch.
            Msg.warn(illArgExc.getMessage());
            return Status.NOTEND;
        }
    }

    /** Ask the StreamBaseMonitor to terminate */
    @Override
    public void terminate() {
        if (sbMonitor != null) sbMonitor.terminate();
    }

    private void extractSysInfo(StatTuplev3 st) {
        if (sysInfo == null) {
            sysInfo = new SystemInfo();
        }
        sysInfo.extractInfo(st);
    }

    private void extractGCInfo(StatTuplev3 st) throws StreamBaseException {
        // The helper turns the tuple's identity into a name, which may call back into the client
        // for the container's name map.
        final String name = helper.getName(st);
        if (sysInfo == null) {
            sysInfo = new SystemInfo();
        }
        sysInfo.extractGCInfo(name, st);
    }

    private void extractOpInfo(StatTuplev3 st) throws StreamBaseException {
        final String name = helper.getName(st);
        final OperatorInfo oi;
        if (opInfos.containsKey(name)) {
            oi = opInfos.get(name);
            // Being reported this cycle keeps the operator out of the drop pass at the end of
            // extractSnapshotInfo.
            removedOps.remove(name);
        } else {
            // The type lookup happens only the first time a name is seen, and it is null when
            // operator details are disabled or the describe call fails.
            oi = new OperatorInfo(name, getOperatorType(sbClient, name));
            opInfos.put(name, oi);
        }
        oi.extractInfo(st);
    }

    private void extractContainerInfo(StatTuplev3 st) throws StreamBaseException {
        final String name = helper.getName(st);
        containers.add(name);
    }

    private void extractModInfo(StatTuplev3 st) throws StreamBaseException {
        final String name = helper.getName(st);
        if (!modInfos.containsKey(name))
            modInfos.put(name, new ModuleInfo(name));
        ModuleInfo mi = modInfos.get(name);
        mi.extractInfo(st);
    }

    private void extractQueueInfo(StatTuplev3 st) throws StreamBaseException {
        // Queue stats are reported by Id. Get the queue name and extract the module
        // name from the queue name.
        final String queueName = helper.getNameFromId(st.getLong(StatKey.ID));
        // getModName drops a "::" suffix, for example "app/cmstr::LBSMaster" gives "app/cmstr".
        // Without "::", it drops the last path component unless that would leave nothing.
        String moduleName = getModName(queueName);
        if (!modInfos.containsKey(moduleName))
            modInfos.put(moduleName, new ModuleInfo(moduleName));
        ModuleInfo mi = modInfos.get(moduleName);
        mi.extractQueueInfo(queueName, st);
    }

    private void extractThreadInfo(StatTuplev3 st) throws StreamBaseException {
        final String name = helper.getName(st);
        if (!thrInfos.containsKey(name))
            thrInfos.put(name, new ThreadInfo(name));
        ThreadInfo ti = thrInfos.get(name);
        ti.extractInfo(st);
    }

    private void extractStreamInfo(StatTuplev3 st) throws StreamBaseException {
        // Stream stats are skipped entirely without a client, because the reported name is a hash
        // that only the client can resolve.
        if (sbClient != null) {
            final String name = helper.getName(st);
            final StreamProperties props = sbClient.getStreamPropertiesByHash(name);
            // Entries are keyed by qualified stream name, not by the hash carried in the tuple.
            if (!streamInfos.containsKey(props.getQualifiedName()))
                streamInfos.put(props.getQualifiedName(), new StreamInfo(props));
            StreamInfo streamInfo = streamInfos.get(props.getQualifiedName());
            streamInfo.extractInfo(st);
        }
    }


    private void extractSnapshotInfo(final StreamBaseClient sbClient) throws StreamBaseException {
        // Sort out the things we care about
        removedOps.addAll(opInfos.keySet());
        for (StatTuplev3 st : statTuples) {
            switch (st.what()) {
                case SYSTEM :
                    extractSysInfo(st);
                    break;
                case GC :
                    extractGCInfo(st);
                    break;
                case THREAD :
                    extractThreadInfo(st);
                    break;
                case OPERATOR :
                    extractOpInfo(st);
                    break;
                case STREAM :
                    extractStreamInfo(st);
                    break;
                case MODULE :
                    extractModInfo(st);
                    break;
                case QUEUE :
                    extractQueueInfo(st);
                    break;
                case CONTAINER :
                    extractContainerInfo(st);
                    break;

                default : {
                    // Any kind without a case aborts the whole extraction pass, leaving the
                    // remaining buffered tuples unprocessed for this cycle.
                    throw new StreamBaseRuntimeException(
                            "unable to process What: " + st.what());
                }
            }
            // The tuple is handed back for reuse only after its extract call has finished, so any
            // new case must read everything it needs from st before this point.
            st.what().recycle(st); // recycle objects to save memory.
        }
        
        // Drop operators that were not reported in this cycle
        for (String s : removedOps) {
            // Unlike the older schema, which only clears unreported operators, here they are
            // removed from the map.
            opInfos.remove(s);
        }
        removedOps.clear();

        final Iterator<OperatorInfo> opIt = operatorInfos();
        while (opIt.hasNext()) {
            final OperatorInfo oi = opIt.next();
            // Takes the enqueued-input count that extractInfo has just gathered for this cycle.
            oi.totalProcessed = oi.getTotalInputTuplesEnqueued();
        }

        final Iterator<ThreadInfo> thrIt = threadInfos();
        while (thrIt.hasNext()) {
            final ThreadInfo ti = thrIt.next();
            // Thread calculations need a previous sample, so a thread seen for the first time gets
            // no derived values this cycle.
            if (ti.prevThr != null) {
                ti.calculate(this, sysInfo);
            }
        }
        
        final Iterator<StreamInfo> streamIt = streamInfos();
        while (streamIt.hasNext()) {
            final StreamInfo si = streamIt.next();
            si.calculate(this, sysInfo);
        }
    }
    
    @Override
    protected void reset() {
        // Rebuilds the inherited maps and system info. The version 3 tuple list is then replaced
        // here because it is a separate, hidden field.
        super.reset();
        statTuples = new ArrayList<StatTuplev3>();
    }

    @Override
    protected void recycle() {
        // super.recycle() saves active entries, drops inactive ones, swaps the container sets and
        // clears only the inherited tuple list, so the version 3 list is cleared here.
        super.recycle();
        statTuples.clear();
        // Lets the identity helper discard entries marked as removed, so names from earlier cycles
        // do not build up.
        helper.purgeRemoved(); //remove left over object
    }

    /** Return a string representation of this snapshot. */
    @Override
    public String toString() {
        // Lists the buffered version 3 tuples, which are only present between a BEGIN and the next
        // recycle().
        String s = "{ cycle: " + cycle;
        Iterator<StatTuplev3> i = statTuples.iterator();
        while (i.hasNext()) {
            StatTuplev3 st = i.next();
            s += " { " + st.toString() + " }";
        }
        s += " }";
        return s;
    }

    /** Display a simple outline of the contents of this MonitorSnapshot */
    @Override
    public void prettyPrint(boolean do_sys, boolean do_op, boolean do_thr, boolean do_tuples) {
        // Needs a timestamp, which is set only after a BEGIN has been read.
        System.out.println("\n======================== MonitorSnapshot: " +
                           cycle + " - " + timestamp.toString());
        if (do_tuples) {
            System.out.println("StatTuples:");
            int n = 0;
            Iterator<StatTuplev3> i = statTuples.iterator();
            while (i.hasNext()) {
                StatTuplev3 st = i.next();
                System.out.println("  " + (n++) + ": " + st.toString());
            }
        }

        if (do_sys) {
            // System-wide information
            System.out.println("SystemInfo:");
            SystemInfo si = getSystemInfo();
            si.prettyPrint();
        }

        if (do_op) {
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
}
