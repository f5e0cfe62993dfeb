package com.melnodor.sb;

/**
 * A transformation between a schema that has CAPTURE fields
 * and the equivalent flat tuple used to represent that data. 
 */
public interface TupleCaptureTransformer {

	/**
	 * Gets the collapsed schema, which contains the CAPTURE fields.
	 * @return the collapsed schema.
	 */
	public Schema getCollapsedSchema();
	
	/**
	 * Gets the expanded schema, in which the CAPTURE fields
	 * are expanded out.
	 * @return the expanded schema
	 */
	public Schema getExpandedSchema();
	
	/**
	 * Expands a capture field (that is, converts from the 
	 * CAPTURE representation to the expanded representation).
	 * @param capturePayload the CAPTURE payload to expand out.
	 * @return the expanded tuple.
	 * @throws TupleException
	 */
	public Tuple expand(Tuple capturePayload) throws TupleException;

	/**
	 * Collapses a capture field (that is, converts from the 
	 * expanded representation to the CAPTURE representation).
	 * @param captureExpandedPayload the expanded CAPTURE form to convert
	 * 		to a CAPTURE field.
	 * @return the collapsed filed capture (singular field)
	 * @throws TupleException
	 */
	public Tuple collapse(Tuple captureExpandedPayload) throws TupleException;

}
