package com.melnodor.sb;

/**
 * Adapter for obtaining fields in control stream tuples of the
 * CLUSTER subsystem.
 */
public class ClusterNotificationTupleFields extends ControlStreamTupleFields {

	public ClusterNotificationTupleFields(final Tuple tuple) throws StreamBaseException {
		// The superclass reads the subsystem field first, and that field is what the check below
		// relies on.
		super(tuple);
		// Only tuples whose subsystem matches the CLUSTER name exactly are accepted. Any other
		// subsystem throws.
		if (!subsystem.equals(ControlStream.Subsystems.CLUSTER.name())) {
			throw new StreamBaseException("Non-CLUSTER tuple passed to ClusterNotificationTupleFields; subsystem="+subsystem);
		}
	}

	/**
	 * Generate new ClusterNotification tuple.
	 *
	 * @param clusterEventType The event type.
	 *
	 * @param value1 The first event value.
	 *
	 * @param value2 The second event value.
	 *
	 * @param value3 The third event value.
	 *
	 * @return Generated tuple.
	 * 
	 * @throws TupleException If there is a problem when converting values into a tuple.
	 */
	public static Tuple newTuple(final int clusterEventType, final String value1, final String value2, final String value3) throws TupleException
	{
		// The subsystem is always CLUSTER. The three values are passed on in order.
		return ControlStream.newTuple(ControlStream.Subsystems.CLUSTER, clusterEventType, value1, value2, value3);
	}

}
