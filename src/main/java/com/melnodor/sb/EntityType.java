package com.melnodor.sb;

import java.util.TreeMap;

/**
 * Identifies an entity type used in StreamBase statements. 
 */
public final class EntityType {
    /**
     * Maps every alias to its type. It is filled by the constructors, so it must be declared
     * before the constants below, or static initialisation would fail on a null map.
     */
    private static final TreeMap<String,EntityType> _allTypes = new TreeMap<String,EntityType>();
    public static final EntityType INPUT_STREAMS = new EntityType("input-stream", "input-streams");
    public static final EntityType OUTPUT_STREAMS = new EntityType("output-stream", "output-streams");
    public static final EntityType OPERATOR = new EntityType("operator", "operators");
    public static final EntityType DYNVAR = new EntityType("dynamic-variable", "dynamic-variables");
    /**
     * "window" and "windows" also resolve to WINDOW_SPEC.
     */
    public static final EntityType WINDOW_SPEC = new EntityType("window-spec", "window-specs", "window", "windows");
    public static final EntityType STREAM = new EntityType("stream", "streams");
    public static final EntityType SCHEMA = new EntityType("schema", "schemas");
    public static final EntityType CONTAINER = new EntityType("container", "containers");
    public static final EntityType TABLE = new EntityType("table", "tables");
    public static final EntityType TABLE_CONCRETE = new EntityType("tableconcrete", "tablesconcrete");
    public static final EntityType MODULE_REFERENCE  = 
        new EntityType("module-ref", "moduleref", "module-reference", "modulereference");

    private String _name;

    /**
     * The first alias is the canonical name given by toString, so at least one alias is required.
     * An alias repeated in a later constant would remap that name to the later constant.
     */
    private EntityType(String... aliases) {
        _name = aliases[0];
        for(String alias : aliases) {
            _allTypes.put(alias, this);
        }
    }

    /**
     * Returns the EntityType that goes with the given case-sensitive name, or
     * null if the name is not known.
     * @param name A case-sensitive name.
     */
    public static EntityType forName(String name) {
        return _allTypes.get(name);
    }

    /**
     * Returns the name of this type.
     */
    @Override
    public String toString() {
        return _name;
    }
}
