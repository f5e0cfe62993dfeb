package com.melnodor.sb;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.util.EnumSet;

/**
 * A function represented as text (string rep or body) but not compiled (nor can it be compiled).
 * It can be serialized and deserialized as text, but it cannot be called.
 * <p>
 * This class is <b>not</b> for general use in client-side applications.
 */
public class BasicFunction extends AbstractFunction {

	/**
	 * Either stringRep or bodyRep may be null. toString and getJSON choose between them at call
	 * time, so nothing is derived here.
	 */
	private final CompleteDataType.FunctionType type;
	private final Tuple environment;
	private final String stringRep;
	private final String name;
	private final String bodyRep;



	/**
	 * This is public for use only by proxy tuples. Do not use in client applications.
	 * <p>
	 * One may use any non-trivial subset of bodyRep and stringRep.
	 * Ideally both are present, but a workable function rep for client use can be built
	 * from either of them so long as the specified elements are consistent.
	 */
	public BasicFunction(final CompleteDataType.FunctionType type, final Tuple environment, final String stringRep, final String bodyRep, final String name) {
		this.type = type;
		this.environment = environment;
		this.stringRep = stringRep;
		this.name = name;
		this.bodyRep = bodyRep;
	}

	/** {@inheritDoc} */
	@Override
	public Schema getArgumentSchema() {
		return this.type.getArgumentSchema();
	}

	/** {@inheritDoc} */
	@Override
	public CompleteDataType getReturnType() {
		return this.type.getReturnType();
	}


	/** {@inheritDoc} */
	@Override
	public Object apply(final Tuple input) throws StreamBaseException {
		// Always throws. The arity check in apply(Object...) still runs before this.
		throw new UnsupportedOperationException("Only compiled functions may be called");
	}

	/** {@inheritDoc} */
	@Override
	public Tuple getEnvironmentBindings() {
		return this.environment;
	}

	/** {@inheritDoc} */
	@Override
	public String getBody() {
		return this.bodyRep;
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRep() {
		return this.stringRep;
	}


	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.name;
	}

	/** {@inheritDoc} */
	@Override
	public BasicFunction clone() throws CloneNotSupportedException {
		// The copy shares the same type, environment tuple and strings as this one.
		return new BasicFunction(this.type, this.environment, this.stringRep, this.bodyRep, this.name);
	}


	/**
	 * This function is always uncoerced
	 * @return false
	 */
	@Override
	public boolean isCoerced() {
		return false;
	}

	/**
	 * This function is always uncoerced
	 * @return null
	 */
	@Override
	public Object getInputCoercion() {
		return null;
	}

	/**
	 * This function is always uncoerced
	 * @return null
	 */
	@Override
	public Object getOutputCoercion() {
		return null;
	}

	/**
	 * This function is always uncoerced
	 * @return null
	 */
	@Override
	public CompleteDataType getInnerType() {
		return null;
	}


	/**
	 * Return the user-specified string rep if possible,
	 * otherwise return a reconstructed one using function bodyRep if possible
	 */
	@Override
	public String toString() {
		if (this.stringRep != null) {
			return this.stringRep;
		}
			// With no string rep, the text is rebuilt from the body, name and declared types.
			if (this.bodyRep != null) {
				return AbstractFunction.buildFunctionRep(this.name, this.getArgumentSchema(), this.getReturnType().toHumanString(), this.getBody());
			}
			// With neither rep, toString logs a warning and returns the message instead of
			// throwing.
			Throwable ex = new IllegalStateException("function of type " + this.type + " does not have any definition");
			Msg.warn(ex);
			return ex.getMessage();
	}


	/**
	 * Return an appropriate function JSON object
	 * If there is an string rep, create JSON object from that; otherwise from function body.
	 */
	@Override
	public Object getJSON() {
		// The string rep takes priority. The body is used only when there is no rep, even if the
		// body is also null.
		if (this.getStringRep() == null) {
			return SerializationUtil.makeFunctionJSONObjectFromBody(this.getName(), this.getEnvironmentBindings(), this.getBody(),
					EnumSet.noneOf(TupleJSONUtil.Options.class));
		}
		return SerializationUtil.makeFunctionJSONObject(this.getName(), this.getEnvironmentBindings(), this.getStringRep(),
				EnumSet.noneOf(TupleJSONUtil.Options.class));
	}


}
