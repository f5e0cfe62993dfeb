/*
 * Error raised when mapping to or from XML fails; every constructor passes a location, message
 * and/or cause to SemanticValidationException.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A catch-all exception for mapping to and from XML.
 */
public class XmlInterpretationException extends SemanticValidationException {

	public XmlInterpretationException( String msg, ApplicationValidationException cause ) {
		// The location is taken from the cause, so the cause must not be null.
		this( cause.getLocation(), msg, cause );
	}

	public XmlInterpretationException( LocatedItem loc, String msg,
			Throwable cause ) {
		super( loc, msg, cause );
	}

	public XmlInterpretationException( LocatedItem loc, String msg ) {
		super( loc, msg );
	}

	public XmlInterpretationException( LocatedItem loc, Throwable cause ) {
		super( loc, cause );
	}


}
