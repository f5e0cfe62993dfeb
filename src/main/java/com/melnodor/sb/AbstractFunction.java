package com.melnodor.sb;

import com.google.common.base.Objects;
import com.melnodor.sb.util.Msg;

/**
 * The abstract superclass of all functions.
 */
public abstract class AbstractFunction implements Function {

	/**
	 * Returns a tuple in which the indices and values of the tuple correspond to the names and types of the
	 * function's declared environment.
	 *
	 * @return The environment as a tuple.
	 */
	public abstract Tuple getEnvironmentBindings();

	/**
	 * True if this function has a coercion, false otherwise.
	 *
	 * @return true if this is a coerced function.
	 */
	public abstract boolean isCoerced();

	/**
	 * @return the LiteralExpression* representation of the input coercion of this function
	 */
	public abstract Object getInputCoercion();

	/**
	 * @return the LiteralExpression* representation of the output coercion of this function
	 */
	public abstract Object getOutputCoercion();

	/**
	 * Returns the inner function's type if this function has a coercion, null otherwise.
	 *
	 * @return the inner type.
	 */
	public abstract CompleteDataType getInnerType();

	/**
	 * Returns the JSON representation of this function.
	 *
	 * @return the JSON object.
	 */
	public abstract Object getJSON();

	/**
	 * Compares the two objects, finding them equal only if they have the same:
	 *
	 * <ul>
	 * <li> name
	 * <li> argument schema
	 * <li> body and string representation
	 * <li> environment bindings
	 * <li> coercions
	 * </ul>
	 */
	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof AbstractFunction)) {
			return false;
		}

		AbstractFunction b = (AbstractFunction) other;

		// Computed up front even when the body branch below ends up ignoring it.
		boolean equalBodies = Objects.equal(this.getBody(), b.getBody());

		boolean equalReps = Objects.equal(this.getStringRep(), b.getStringRep());

		// When both sides have a body, the bodies must match and the string reps are compared only
		// if both are present. Otherwise the string reps alone decide, so two functions with null
		// bodies and null reps match here. Coercions are compared only when both are coerced.
		boolean ret = Objects.equal(this.getName(), b.getName())
		&& Objects.equal(this.getArgumentSchema(), b.getArgumentSchema())
				&& (this.getBody() != null && b.getBody() != null
						? equalBodies && (this.getStringRep() == null || b.getStringRep() == null || equalReps) : equalReps)
				&& Objects.equal(this.getEnvironmentBindings(), b.getEnvironmentBindings())
		&& Objects.equal(this.isCoerced(), b.isCoerced())
				&& (!this.isCoerced() || (Objects.equal(this.getInputCoercion(), b.getInputCoercion()) && Objects.equal(this.getOutputCoercion(),
						b.getOutputCoercion())));

		return ret;
	}

	/**
	 * A convenience method, this method implements {@link Function#apply(Tuple)} in terms of a list
	 * of arguments rather than a tuple.
	 *
	 * @param args Array of arguments on which to operate.
	 * @return The result of the function.
	 * @throws StreamBaseException If there is an error in executing the function.
	 */
	@Override
	public Object apply(Object... args) throws StreamBaseException {
		// Arity must match the argument schema exactly. Extra or missing arguments fail here,
		// before any tuple is built.
		if (args.length != this.getArgumentSchema().getFieldCount()) {
			throw new StreamBaseException(Msg.format("Expected {0} arguments, got {1}", this.getArgumentSchema().getFieldCount(), args.length));
		}
		Tuple t = this.getArgumentSchema().createTuple();
		for (int i = 0; i < args.length; i++) {
			// Arguments map to schema fields by position, so argument i fills field i.
			t.setField(i, args[i]);
		}
		return this.apply(t);
	}

	/**
	 * Provides a hash code for this function built from the name,
	 * environment bindings and, for coerced functions, the input and output coercions.
	 */
	@Override
	public int hashCode() {
		// The true/false tag keeps coerced and uncoerced functions apart. Coercions feed the hash
		// only when coerced, as in equals.
		return isCoerced() ? Objects.hashCode(this.getName(), this.getEnvironmentBindings(), true, this
				.getInputCoercion(), this.getOutputCoercion()) : Objects.hashCode(this.getName(), this
						.getEnvironmentBindings(), false);
	}

	/**
	 * Returns the JSON representation of this function as a string.
	 */
	@Override
	public String toString() {
		return this.getJSON().toString();
	}

	@Override
	public abstract AbstractFunction clone() throws CloneNotSupportedException;

	/**
	 * Returns a representation of a function from a name, body, and return type
	 *
	 * @param name Function name
	 * @param argSchema Function argument schema
	 * @param returnType String representation of the return type
	 * @param body Function body as declared
	 * @return Representation in the specified format
	 */
	public static String buildFunctionRep(String name, Schema argSchema, String returnType, String body) {
		// A null name leaves no name and no trailing space after "function". The quoted braces are
		// literal text, not placeholders.
		return Msg.format("function {0}{1}-> {2} '{' {3} '}'", name == null ? "" : name + " ", argSchema.toHumanString(), returnType, body);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCacheable() {
		// Functions are not cacheable unless a subclass says so.
		return false;
	}

}
