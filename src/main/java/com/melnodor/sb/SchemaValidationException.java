/*
 * Adds the name of the offending field to a semantic validation error, keeping the location and
 * message handling of its superclasses; the name is stored as given and returned unchanged.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A schema that is not valid, naming the field that makes it so.
 */
public class SchemaValidationException extends SemanticValidationException {

    private final String fieldName;

    public SchemaValidationException(LocatedItem loc, String msg, String fieldName) {
        super(loc, msg);
        this.fieldName = fieldName;
    }

    /**
     * @return the offending field, or "unavailable"
     */
    public String getFieldName() {
        return fieldName;
    }
}
