/*
 * Copies the subsystem name and each parameter field of a control-stream tuple once, in the
 * constructor, into final fields that subclasses then check and interpret.
 */
package com.melnodor.sb;

/**
 * Reads the fields of a tuple built by {@link ControlStream#newTuple}. Subclasses check the
 * subsystem and give the parameters their meaning.
 */
public class ControlStreamTupleFields {

    protected final String subsystem;

    /** param0 to param2, each null where the tuple's field is null. */
    protected final String[] params = new String[ControlStream.PARAMS_FIELDS.length];

    public ControlStreamTupleFields(Tuple tuple) throws StreamBaseException {
        subsystem = tuple.getString(ControlStream.SUBSYSTEM_FIELD);
        for (int i = 0; i < params.length; i++) {
            // The cast assumes every parameter field holds a string; a null field is stored as
            // null, so subclasses must check before use.
            params[i] = (String) tuple.getField(ControlStream.PARAMS_FIELDS[i]);
        }
    }
}
