package com.melnodor.sb;

/** High Availability status details.
 * <p/>
 * HA Tuple Fields 
 *  <table border="2" cellpadding="5" cellspacing="0" frame="void">
 *  <tr><th>Field Num</th> <th>Field Type</th> <th>Field Name</th><th>Field Description</th></tr>
 *  <tr><td>0</td><td>STRING</td><td>Status</td><td>The status from {@link Constants.LeadershipStatus}</td></tr>
 *  </table>
 */
public class HATupleFields extends ControlStreamTupleFields {

    /**
     * Rejects tuples from other subsystems, so the getters below can assume the HA parameter
     * layout. subsystem and params are filled in by the superclass constructor.
     */
    public HATupleFields(Tuple event) throws StreamBaseException {
        super(event);
        if (!subsystem.equals(ControlStream.Subsystems.HA.name())) 
            throw new StreamBaseException("Non-HA tuple passed to HATupleFields(); subsystem=" + subsystem);
    }

    public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException {
        // The status is carried as text in the first parameter.
        return Constants.LeadershipStatus.decode(params[0]);
    }

    public static Tuple newTuple(Constants.LeadershipStatus leadershipStatus) throws TupleException {
        // Stores the enum's name as the first parameter, which is the slot getLeadershipStatus
        // reads back.
        return ControlStream.newTuple(ControlStream.Subsystems.HA, 0,
                leadershipStatus.name(), null, null);
    }

}
