/*
 * Defines the fixed layout of control-stream tuples, namely a subsystem string, an int id and
 * three string parameters, and builds such tuples. The schema is named by
 * Constants.CONTROL_SCHEMA. Field indexes are looked up from it once, when the class loads, and
 * newTuple writes into those indexes.
 */
package com.melnodor.sb;

public abstract class ControlStream {
    /**
     * Names the subsystem written to the subsystem field. toString returns the stored text instead
     * of the constant name, so HEARTBEAT is written as "heartbeat" and HA as "HA".
     */
    public static enum Subsystems {
        HEARTBEAT("heartbeat"),
        HA("HA"),
        CONTAINER("CONTAINER"),
        CLUSTER("CLUSTER");
        
        private String protocolValue;
        private Subsystems(String s) {
            protocolValue = s;
        }
        
        /**
         * @return the protocol/storage value for this subsystem
         */
        public String toString() {
            return protocolValue;
        }
    }

    private static final String SUBSYSTEM_FIELD_NAME = "subsystem";
    private static final String ID_FIELD_NAME = "id";
    /**
     * The schema lists these three names by position, and the loop below sizes PARAMS_FIELDS from
     * this array, so the two must change together.
     */
    private static final String PARAMS_FIELD_NAMES[] = { "param0", "param1", "param2" };
    
    public static final Schema SCHEMA = new Schema(Constants.CONTROL_SCHEMA,
            Schema.createField(DataType.STRING, SUBSYSTEM_FIELD_NAME),
            Schema.createField(DataType.INT, ID_FIELD_NAME),
            Schema.createField(DataType.STRING, PARAMS_FIELD_NAMES[0]),
            Schema.createField(DataType.STRING, PARAMS_FIELD_NAMES[1]),
            Schema.createField(DataType.STRING, PARAMS_FIELD_NAMES[2])
    );
    
    /**
     * Indexes are found by field name in SCHEMA, which is declared earlier and so is built before
     * these run.
     */
    public static final int SUBSYSTEM_FIELD = SCHEMA.getFieldIndex(SUBSYSTEM_FIELD_NAME);
    public static final int ID_FIELD = SCHEMA.getFieldIndex(ID_FIELD_NAME);
    public static final int PARAMS_FIELDS[] = new int[PARAMS_FIELD_NAMES.length];
    
    static {
        for (int i = 0; i < PARAMS_FIELD_NAMES.length; i++) {
            PARAMS_FIELDS[i] = SCHEMA.getFieldIndex(PARAMS_FIELD_NAMES[i]); 
        }
    }
    
    /**
     * Sets every field from the arguments. The subsystem must be non-null because its toString is
     * called.
     */
    public static Tuple newTuple(Subsystems subsystem, int id, String p0, String p1, String p2) throws TupleException {
        Tuple tuple = SCHEMA.createTuple();
        tuple.setString(SUBSYSTEM_FIELD, subsystem.toString());
        tuple.setInt(ID_FIELD, id);
        tuple.setString(PARAMS_FIELDS[0], p0);
        tuple.setString(PARAMS_FIELDS[1], p1);
        tuple.setString(PARAMS_FIELDS[2], p2);
        return tuple;
    }
}
