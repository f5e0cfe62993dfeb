package com.melnodor.sb;

/**
 * Superclass for all tuple classes that are compiled for
 * a particular schema.
 */
public abstract class CompiledTuple extends Tuple {
    /**
     * Constructor must have the schema for the tuple.
     * @param s the schema for this tuple.
     */
    protected CompiledTuple(final Schema s) {
        // The schema is handed to Tuple and fixes the layout that the subclass is compiled for.
        super(s);
    }

}
