package com.melnodor.sb;

import com.melnodor.sb.internal.CloneableData;

/**
 * Function values held in tuple fields are copied by reference through setFunction, not cloned,
 * when DataTypeCopier copies a field.
 */
public interface Function extends Cloneable, CloneableData {
	/**
	 * Returns true if the function is cacheable. 
	 */	
	public boolean isCacheable(); 
	public Schema getArgumentSchema();
	public CompleteDataType getReturnType();
	public String getBody();
	
	/**
	 * Returns the string representation of this function.
	 */
	public String getStringRep();

	public String getName();

    /**
     * Applies the function to the arguments held in the given Tuple.
     */
    public Object apply(Tuple args) throws StreamBaseException;

    /**
     * Applies the function to the given arguments.
     */
    public Object apply(Object ... args) throws StreamBaseException;

}
