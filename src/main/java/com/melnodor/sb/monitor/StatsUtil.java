/*
 * Provides encoding and naming support for statistics tuples. The What enum ties each statistics
 * kind to a key registry and to a StatEncoder that pools StatTuplev3 instances: newStatTuple takes
 * one from the pool, marshal writes it into a tuple and puts it back, and unmarshal, reached
 * through toStatTuple, fills a pooled instance from a tuple. Names are replaced by compound long
 * ids made of a container id and an item id. IdentityManager issues these ids, and IdentityHelper
 * turns them back into names, fetching a container's full map through an IdentityUpdater on a
 * miss. Both drop containers in purgeRemoved when no lookup touched them since the previous call.
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.melnodor.sb.util.Msg;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public class StatsUtil {
	// the int id for a container is the highest 32 bits in a long value.
	// the int id for an item is the lowest 32 bits in a long value.
	public static long toCompoundId(int containerId, int itemId) {
		// Example: container 3 and item 5 give (3 << 32) | 5 = 12884901893, from which
		// extractContainerId returns 3 and extractItemId returns 5.
		return (((long) containerId) << INT_WIDTH | itemId);
	}

	public static int extractItemId(long id) {
		// The int cast keeps the low 32 bits.
		return (int) id;
	}

	public static int extractContainerId(long id) {
		// The shift moves the high 32 bits down, and the cast drops the rest.
		return (int) (id >> INT_WIDTH);
	}

	public static void addDeltaArray(long[] sum, int[] delta) {
		// Adds each per-port delta into the running totals in place; a length mismatch throws
		// before any element is changed.
		if (sum.length != delta.length) {
			throw new StreamBaseRuntimeException("number of ports changed.");
		}
		for (int i = 0; i < delta.length; ++i) {
			sum[i] += delta[i];
		}
	}

	private static final int INT_WIDTH = 32;

	/**
	 * Each constant builds its own StatEncoder from its key registry, so there is one StatTuplev3
	 * pool per kind. Ordinals are written into tuples and read back by fromOrdinal, so the order
	 * of the constants is part of the encoded form.
	 */
	public static enum What {
		BEGIN(KeyRegistry.EMPTY),
		END(KeyRegistry.EMPTY),
		SYSTEM(new KeyRegistry()
				.register(StatEncoder.KeyType.INT, "nclt", "ndeq", "tott")
				.register(StatEncoder.KeyType.LONG, "tmru", "mtkb", "mfkb", "mxkb")),
		THREAD(new KeyRegistry().withId().register(StatEncoder.KeyType.LONG, "tutm", "tstm")),
		OPERATOR(new KeyRegistry().withId()
				.register(StatEncoder.KeyType.LONG, "size", "bprh", "btph")
				.register(StatEncoder.KeyType.INT_ARRAY, "ienq", "oenq")
				.register(StatEncoder.KeyType.STRING, "bsta")),
		GC(new KeyRegistry().withId().register(StatEncoder.KeyType.LONG, "gctm", "gcct")),
		STREAM(new KeyRegistry().withId().register(StatEncoder.KeyType.LONG, "stup")),
		QUEUE(new KeyRegistry().withId().register(StatEncoder.KeyType.LONG, "mbps", "mltq", "mbpt", "micq", "mimq")),
		MODULE(new KeyRegistry().withId().register(StatEncoder.KeyType.LONG, "mtsq")),
		CONTAINER(new KeyRegistry().withId()),
		;

		private StatEncoder encoder;

		private What(KeyRegistry keys) {
			encoder = new StatEncoder(this, keys);
		}

		public KeyRegistry getKeys() {
			return encoder.keys;
		}

		public static What fromOrdinal(int ordinal) {
			// An ordinal outside the range of the constants throws ArrayIndexOutOfBoundsException.
			return What.values()[ordinal];
		}

		public Tuple marshal(Tuple t, StatTuplev3 data) {
			return encoder.marshal(t, data);
		}

		public void recycle(StatTuplev3 st) {
			encoder.recycle(st);
		}

		public StatTuplev3 unmarshal(Tuple t) throws NullValueException,
				TupleException {
			return encoder.unmarshal(t);
		}

		public StatTuplev3 newStatTuple(int cycle, long time) {
			return encoder.newStatTuple(cycle, time);
		}

		public StatTuplev3 newStatTuple(int cycle, long time, long id) {
			StatTuplev3 st = this.newStatTuple(cycle, time);
			// Stores the id under the long key "id", which relies on this kind's registry holding
			// that key.
			st.put("id", id);
			return st;
		}
	}

	/**
	 * Keeps a concurrent pool of cleared StatTuplev3 instances for one What: newStatTuple takes
	 * from it and recycle returns to it.
	 */
	public static class StatEncoder {
		protected KeyRegistry keys;

		protected static enum KeyType {
			INT, LONG, STRING, LONG_ARRAY, INT_ARRAY;
		}

		private Deque<StatTuplev3> cache = new ConcurrentLinkedDeque<StatTuplev3>();
		private What what;

		public StatEncoder(What what, KeyRegistry keys) {
			this.what = what;
			this.keys = keys;
		}

		public Tuple marshal(Tuple t, StatTuplev3 data) {
			try {
				data.fillTuple(t);
				// Recycling follows the fill, so the data goes back to the pool only when
				// fillTuple succeeds; on a tuple error the stack trace is printed and the tuple is
				// still returned, possibly half filled.
				recycle(data);
			} catch (NullValueException e) {
				e.printStackTrace();
			} catch (TupleException e) {
				e.printStackTrace();
			}

			return t;
		}

		public StatTuplev3 unmarshal(Tuple t) throws NullValueException,
				TupleException {
			// A pooled instance may hold a stale cycle and time, but fromTuple overwrites both
			// along with every value slot.
			StatTuplev3 b = newStatTuple();
			b.fromTuple(t);
			return b;
		}

		public StatTuplev3 newStatTuple(int cycle, long time) {
			StatTuplev3 st = newStatTuple();
			st.setCycle(cycle);
			st.setTime(time);
			return st;
		}

		public StatTuplev3 newStatTuple() {
			// poll returns null when the pool is empty, and then a fresh instance sized for this
			// encoder's What is built.
			StatTuplev3 st = cache.poll();
			if (st == null) {
				st = new StatTuplev3(what);
			}
			return st;
		}

		public void recycle(StatTuplev3 data) {
			// clear runs before offer so that no value from the previous use reaches the next
			// newStatTuple caller.
			data.clear();
			cache.offer(data);
		}
	}

	/**
	 * Bidirectional map between item names and item ids within one container, plus an activity
	 * flag that every lookup sets and purgeRemoved clears.
	 */
	private static class ContainerIdentity {
		private volatile boolean active;
		private final int id;
		private int itemCount = 0;
		private final BiMap<String, Integer> items = HashBiMap.create();

		public ContainerIdentity(int id) {
			this.id = id;
		}

		synchronized public int putIfAbsent(String name) {
			active = true;
			if (items.containsKey(name)) {
				return items.get(name);
			} else {
				// Item ids are handed out from 0 in order of arrival and never reused within a
				// container; for example, names a, b, a get 0, 1, 0.
				items.put(name, itemCount);
				return itemCount++;
			}
		}

		synchronized public Map<Integer, String> getItems() {
			// This is a copy of the inverse view, taken under the container's lock.
			return new HashMap<Integer, String>(items.inverse());
		}

		synchronized public String updateAndGet(int itemId,
				IdentityHelper.IdentityUpdater updater)
				throws StreamBaseException {
			active = true;
			if (items.inverse().containsKey(itemId))
				return items.inverse().get(itemId);
			else {
				Msg.debug("container {0}: cannot find id {1}, requesting an update from server.",
						getId(), itemId);
				try {
					// On a miss, the container's whole id-to-name map is fetched and merged
					// through the inverse view; Guava's BiMap rejects a name already bound to a
					// different id with IllegalArgumentException.
					Map<Integer, String> update = updater
							.getUpdateByContainerId(id);
					items.inverse().putAll(update);
					Msg.debug("container {0}: got update with size {1}",
							getId(), update.size());
				} catch (StreamBaseException e) {
					// A wrapped illegal-argument cause is rethrown as a
					// StreamBaseIllegalArgumentException that carries the cause's message.
					if (e.getCause() instanceof StreamBaseIllegalArgumentException) {
						// rethrow the cause's message as an illegal argument
						throw new StreamBaseIllegalArgumentException(e
								.getCause().getMessage());
					} else {
						throw e;
					}
				}
				// Returns null if the fetched map still lacks the id.
				return items.inverse().get(itemId);
			}
		}

		synchronized public void purgeRemoved() {
			// Clearing the flag starts a new period: unless a lookup sets it again before the
			// owner's next purge, the container is dropped.
			active = false;
		}

		synchronized public String get(int id) {
			active = true;
			return items.inverse().get(id);
		}

		public boolean isActive() {
			return active;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Assigns container ids from 0 in order of first use and keeps one ContainerIdentity per
	 * container; its methods that touch the maps run under this object's lock.
	 */
	public static class IdentityManager {
		private int containerCount = 0;
		BiMap<String, Integer> containers = HashBiMap.create();
		Map<Integer, ContainerIdentity> identities = new HashMap<Integer, ContainerIdentity>();

		synchronized public long putIfAbsent(String containerName,
				String itemName) {
			int containerId;
			if (containers.containsKey(containerName)) {
				containerId = containers.get(containerName);
			} else {
				// Container ids are never reused, so a container that was purged and then seen
				// again gets a new id, and old compound ids for it no longer resolve.
				containerId = containerCount++;
				containers.put(containerName, containerId);
				identities.put(containerId, new ContainerIdentity(containerId));
			}
			ContainerIdentity container = identities.get(containerId);
			int itemId = container.putIfAbsent(itemName);

			return toCompoundId(containerId, itemId);
		}

		/**
		 * Cleanup the containers removed. A container is considered to be
		 * removed if none of its names was requested since the previous call.
		 */
		synchronized public void purgeRemoved() {
			Iterator<ContainerIdentity> iter = identities.values().iterator();
			// Captured before any removal, so the final debug line shows the container names from
			// before and after the purge.
			String all = containers.keySet().toString();
			while (iter.hasNext()) {
				ContainerIdentity c = iter.next();
				// Inactive containers leave both maps; active ones have their flag cleared and
				// must be looked up again before the next call to survive it.
				if (c.isActive() == false) {
					iter.remove();
					String removed = containers.inverse().remove(c.getId());
					Msg.debug("Container {0} is no longer active, we remove it from cache.",
							removed);
				} else {
					c.purgeRemoved();
				}
			}
			Msg.debug("Container Status: all {0}, active {1}", all,
					containers.keySet());
		}

		synchronized public String getName(long id) {
			int containerId = extractContainerId(id);
			int itemId = extractItemId(id);
			if (identities.containsKey(containerId)) {
				// An unknown item in a known container returns null rather than throwing.
				return identities.get(containerId).get(itemId);
			} else {
				throw new StreamBaseIllegalArgumentException(
						Msg.format(
								"Name for ID {0} is not found. Maybe the container has been removed",
								id));
			}

		}

		/**
		 * Get information of all items under the container with the given
		 * 'containerId'.
		 * 
		 * @param containerId
		 * @return A map mapping ids to names.
		 * @throws StreamBaseIllegalArgumentException
		 *             if no such container is found
		 */
		synchronized public Map<Integer, String> getAllForContainer(
				int containerId) {
			if (identities.containsKey(containerId)) {
				Msg.debug("receive request for container: {0}",
						containers.inverse().get(containerId));
				return identities.get(containerId).getItems();
			} else {
				throw new StreamBaseIllegalArgumentException(
						Msg.format(
								"cannot find the name for given id {0}, maybe the container has been removed.",
								containerId));
			}
		}

		public int getContainerCount() {
			return identities.size();
		}

	}

	/**
	 * Resolves compound ids back to names through a local per-container cache, which is filled
	 * lazily by the IdentityUpdater when an id is missing.
	 */
	public static class IdentityHelper {
		private final ConcurrentHashMap<Integer, ContainerIdentity> identities = new ConcurrentHashMap<Integer, ContainerIdentity>();
		private final IdentityUpdater updater;

		public static interface IdentityUpdater {
			Map<Integer, String> getUpdateByContainerId(int containerId)
					throws StreamBaseException;
		}

		public IdentityHelper(IdentityUpdater updater) {
			this.updater = updater;
		}

		public String getNameFromId(long id) throws StreamBaseException {
			int containerId = extractContainerId(id);
			int itemId = extractItemId(id);
			// If two threads race, putIfAbsent keeps the first ContainerIdentity and the other is
			// discarded; one is allocated on every call, even when the container is already
			// cached.
			identities.putIfAbsent(containerId, new ContainerIdentity(
					containerId));
			ContainerIdentity c = identities.get(containerId);
			return c.updateAndGet(itemId, updater);
		}

		public String getName(StatTuplev3 st) throws StreamBaseException {
			long id = st.getLong("id");
			return getNameFromId(id);
		}

		public void purgeRemoved() {
			// The ConcurrentHashMap iterator allows removal while iterating; a removed container
			// is fetched again in full on its next lookup.
			Iterator<ContainerIdentity> iter = identities.values().iterator();
			while (iter.hasNext()) {
				ContainerIdentity c = iter.next();
				if (c.isActive() == false) {
					Msg.debug("container {0} is no longer active, remove it from cache",
							c.getId());
					iter.remove();
				} else {
					c.purgeRemoved();
				}
			}
		}

		public int getContainerCount() {
			return identities.size();
		}
	}

	public static String getName(IdentityHelper helper, StatTuplev3 st)
			throws StreamBaseException {
		return toName(helper, st.getLong("id"));
	}

	public static String toName(IdentityHelper helper, long id)
			throws StreamBaseException {
		return helper.getNameFromId(id);
	}

	public static StatTuplev3 toStatTuple(Tuple t) throws NullValueException,
			TupleException {
		// Reads the what field by name and lets that kind's encoder decode the rest, so callers
		// need not know the kind in advance.
		What what = What.fromOrdinal(t.getInt("what"));
		return what.unmarshal(t);
	}

	/**
	 * Get the container's name of the given 'name'.
	 * 
	 * @param name
	 * @return the string before the first dot in the given name.
	 */
	public static String getContainerName(String name) {
		// The limit of 2 splits only at the first dot: "c1.op.x" gives "c1", and a name without a
		// dot is returned whole.
		return name.split("\\.", 2)[0];
	}
}
