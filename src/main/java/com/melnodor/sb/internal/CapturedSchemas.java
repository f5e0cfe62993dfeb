/*
 * Maps capture names to schemas by delegating to an internal HashMap, and keeps a side map
 * recording which source supplied each name. A plain put records a null source, and putWithSource
 * then overwrites it. getCaptureMapping resolves a capture-typed field to its schema by the
 * field's capture name, and makeForTopLevel builds a map holding an empty placeholder schema for
 * each capture found in the given schemas. Equality and hashing follow the internal map alone.
 */
package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map of the name of a capture type to the schema assigned to that name.
 */
public class CapturedSchemas implements Map<String,Schema> {
    public static final CapturedSchemas EMPTY = new CapturedSchemas();
    private final Map<String,Schema> internal = new HashMap<String,Schema>();

    /**
     * The source that produced each value (null when none was given).
     */
    private final Map<String,String> origins = new HashMap<String,String>();

    public CapturedSchemas() {}

    /**
     * Copies both maps so sources carry over. The Schema objects themselves are shared with the
     * old map, not duplicated.
     */
    public CapturedSchemas(CapturedSchemas old) {
        this.internal.putAll(old.internal);
        this.origins.putAll(old.origins);
    }

    public void clear() {
        this.internal.clear();
    }

    /**
     * Returns null both for a field that is not a capture and for a capture name with no mapping.
     */
    public Schema getCaptureMapping(Schema.Field f) {
        if(f.getDataType()!=DataType.CAPTURE)
            return null;
        // This cast is valid because the data type was checked as CAPTURE just above.
        String name = ((CompleteDataType.CaptureType)f.getCompleteDataType()).getCaptureName();
        return get(name);
    }

    @Override
    public boolean containsKey(Object k) {
        return this.internal.containsKey(k);
    }

    @Override
    public boolean containsValue(Object v) {
        return this.internal.containsValue(v);
    }

    @Override
    public Set<java.util.Map.Entry<String,Schema>> entrySet() {
        // The returned view is backed by the internal map, so changes made through it change this
        // map.
        return this.internal.entrySet();
    }

    @Override
    public Schema get(Object k) {
        return this.internal.get(k);
    }

    @Override
    public boolean isEmpty() {
        return this.internal.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return this.internal.keySet();
    }

    @Override
    public Schema put(String k, Schema v) {
        // Resets the source to null, so a later plain put erases a source given earlier by
        // putWithSource.
        this.origins.put(k, null);
        return this.internal.put(k, v);
    }

    /**
     * Put k,v such that a source for these capture types may be specified.
     */
    public Schema putWithSource(String k, Schema v, String source) {
        // Order matters: put clears the source first, and only then is the given source stored; in
        // the reverse order the source would be lost.
        Schema ret = put(k, v);
        this.origins.put(k,  source);
        return ret;
    }

    public String getSource(String k) {
        // Gives null both when no source was given and when the key is absent.
        return this.origins.get(k);
    }

    @Override
    public void putAll(Map<? extends String,? extends Schema> m) {
        this.internal.putAll(m);
    }

    @Override
    public Schema remove(Object k) {
        this.origins.remove(k);
        return this.internal.remove(k);
    }

    @Override
    public int size() {
        return this.internal.size();
    }

    @Override
    public Collection<Schema> values() {
        return this.internal.values();
    }

    /**
     * Maps every capture type found in the given top level schemas to an empty schema.
     */
    public static CapturedSchemas makeForTopLevel(List<Schema> schemas) {
        CapturedSchemas ret = new CapturedSchemas();
        for(Schema s : schemas) {
            for(String name : SchemaUtil.findCaptures(s)) {
                // Each name gets its own empty schema. A name found in several schemas is simply
                // overwritten with an equivalent empty schema.
                ret.put(name, new Schema(null, Collections.<Schema.Field>emptyList()));
            }
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if(this==o)
            return true;
        if(!(o instanceof Map))
            return false;
        // HashMap.equals compares mappings, so this equals any Map with the same entries, and
        // sources are ignored.
        return this.internal.equals(o);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,Schema> e : this.internal.entrySet()) {
            if(sb.length()>0) {
                sb.append('\n');
            }
            // Produces one line per entry, such as "name -> schema text", in HashMap iteration
            // order. An empty map yields an empty string.
            sb.append(e.getKey()).append(" -> ").append(e.getValue().toHumanString());
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return this.internal.hashCode();
    }
}
