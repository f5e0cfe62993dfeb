package com.melnodor.sb;

import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

/** 
 * Utility class used to copy Tuples in accordance with Options, as documented.
 */
public class TupleCopier extends DataTypeCopier {
    private final Schema sourceSchema;
    private final Schema destSchema;
    /**
     * For each source field index, holds the destination field index, or -1 when the field is not
     * copied.
     */
    private final int[] fieldMap;
    /**
     * Null where source and destination types are identical, or where the field is not copied.
     */
    private final DataTypeCopier[] fieldCopiers;
    private final CompleteDataType destType;
    
    /**
     * Options for a copy operation.
     * <ul>
     * <li> CopyByName - Copy source to destination by field name</li>
     * <li> CopyByIndex - Copy source to destination by field index</li>
     * <li> Strict - Require that the destination has a field for each field in the source and
     * 	that the types of those fields match </li>
     * <li> IgnoreTimestampFields </li>
     * </ul>
     */
    public enum Options {CopyByName, CopyByIndex, Strict, IgnoreTimestampFields};
    
    /**
     * Create a TupleCopier, passing options based on strict parameter.
     * @param sourceSchema the schema of the source tuple
     * @param destSchema the schema of the destination tuple
     * @param strict if true, then each field in the source schema must have a field of the same name
     * and type in the dest schema.
     * @throws TupleException
     */
    public TupleCopier(Schema sourceSchema, Schema destSchema, boolean strict) throws TupleException {
        this(sourceSchema, destSchema, createDefaultOptions(strict));
    }
    
    private static EnumSet<Options> createDefaultOptions(boolean strict) {
        if (strict)
            return EnumSet.of(Options.CopyByName, Options.Strict);
        else 
            return EnumSet.of(Options.CopyByName);
    }
    
    /**
     * Create a TupleCopier, taking the desired behaviors from passed options.
     * @param sourceSchema the schema of the source tuple
     * @param destSchema the schema of the destination tuple
     * @param options see {@link Options}
     * @throws TupleException
     */
    public TupleCopier(Schema sourceSchema, Schema destSchema, EnumSet<Options> options) throws TupleException {
        this.sourceSchema = sourceSchema;
        this.destSchema = destSchema;
        // Used by copyList, where each element is copied as a tuple of destSchema.
        this.destType = CompleteDataType.forTuple(destSchema);
        
        Schema.Field[] sourceFields = sourceSchema.getFields();
        fieldMap = new int[sourceFields.length];
        fieldCopiers = new DataTypeCopier[sourceFields.length];
        // CopyByIndex wins when both copy types are given. If neither is given, fields are copied
        // by name.
        Options copyType = options.contains(Options.CopyByIndex) ? Options.CopyByIndex : Options.CopyByName;
        boolean strict = options.contains(Options.Strict);
        for (int sourceIndex=0; sourceIndex < sourceFields.length; sourceIndex++) {
            int destIndex;
            switch (copyType) {
            case CopyByIndex:
                // Source fields past the end of the destination schema have no target.
                destIndex = (sourceIndex < destSchema.getFieldCount()) ? sourceIndex : -1;
                break;
            case CopyByName:
                destIndex = destSchema.getFieldIndex(sourceFields[sourceIndex].getName());
                break;
            default:
                throw new IllegalArgumentException("Unknown copy type: " + copyType);
            }
            if (-1 == destIndex) {
                if (strict) {
                    throw new TupleException(Msg.format("Destination schema does not contain the field {0}", sourceFields[sourceIndex].getName()));
                }
                fieldMap[sourceIndex] = -1;
                continue;
            }
            if (sourceFields[sourceIndex].getCompleteDataType().equals(destSchema.getField(destIndex).getCompleteDataType())) {
                // Identical types need no field copier
                fieldMap[sourceIndex] = destIndex;
                continue;
            }
            // Strict rejects any complete-type difference, even within the same DataType, such as
            // tuples with different schemas.
            if (strict) {
                throw new TupleException(Msg.format("Field {0}, expected type {1}, got {2}", sourceFields[sourceIndex].getName(),
                        sourceFields[sourceIndex].getCompleteDataType(), destSchema.getField(destIndex).getCompleteDataType()));                    
            }
            // Types don't match if they're not the same DataType enum
            if (!sourceFields[sourceIndex].getDataType().equals(destSchema.getField(destIndex).getDataType())) {
                // Without strict, fields whose DataType differs are skipped silently.
                fieldMap[sourceIndex] = -1;
                continue;
            }
            fieldCopiers[sourceIndex] = createCopier(sourceFields[sourceIndex].getCompleteDataType(), 
                    destSchema.getField(destIndex).getCompleteDataType(), options);
            // A field with no copier for its type pair is skipped as well.
            fieldMap[sourceIndex] = (null == fieldCopiers[sourceIndex]) ? -1 : destIndex;
        }
    }
    
    /**
     * Copy source tuple to destination, in accordance with the options as specifed in the constructor.
     * 
     * @param sourceTuple
     * @param destTuple
     * @throws TupleException
     */
    public void copyTuple(Tuple sourceTuple, Tuple destTuple) throws TupleException {
        // Destination fields with no mapped source field are left untouched.
        for (int i=0; i<fieldMap.length; i++) {
            if (fieldMap[i] != -1) {
                copyField(sourceTuple, sourceSchema.getField(i), destTuple, destSchema.getField(fieldMap[i]), fieldCopiers[i]);
            }                
        }
    }

    List<?> copyList(List<?> sourceList) throws TupleException {
        return copyList(this, destType, sourceList);
    }

}
