package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A function wrapping an inner function together with coercions of its arguments and return value.
 */
public class CoercedFunction extends AbstractFunction {
    private final Object inputCoercion;
    private final Object outputCoercion;
    private final CompleteDataType.FunctionType type;
    private final AbstractFunction inner;

    /**
     * @param type argument schema and return type of this function
     * @param inner the wrapped function
     * @param inputCoercion coercion from type.getArgumentSchema() to the argument schema of inner
     * @param outputCoercion coercion from the return type of inner to type.getReturnType()
     */
    public CoercedFunction(CompleteDataType.FunctionType type, AbstractFunction inner, Object inputCoercion,
            Object outputCoercion) {
        // type is the type seen by callers. It may differ from the inner function's own type,
        // which getInnerType reports.
        this.type = type;
        this.inner = inner;
        this.inputCoercion = inputCoercion;
        this.outputCoercion = outputCoercion;
    }

    @Override
    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    @Override
    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    /**
     * This object cannot be called directly; calling it always throws.
     */
    @Override
    public Object apply(Tuple value) throws StreamBaseException {
        throw new UnsupportedOperationException("Only compiled functions may be called");
    }

    @Override
    public Tuple getEnvironmentBindings() {
        return inner.getEnvironmentBindings();
    }

    @Override
    public String getBody() {
        return inner.getBody();
    }

    @Override
    public String getStringRep() {
        return inner.getStringRep();
    }

    @Override
    public String getName() {
        return inner.getName();
    }

    @Override
    public boolean isCoerced() {
        return true;
    }

    @Override
    public Object getInputCoercion() {
        return this.inputCoercion;
    }

    @Override
    public Object getOutputCoercion() {
        return this.outputCoercion;
    }
    
    /**
     * Built from the inner function's signature, not from type.
     */
    @Override
    public CompleteDataType getInnerType() {
        return CompleteDataType.forFunction(inner.getArgumentSchema(), inner.getReturnType());
    }


    /**
     * The inner function is cloned; type and both coercion objects are shared with the clone.
     */
    public CoercedFunction clone() throws CloneNotSupportedException {
        return new CoercedFunction(type, inner.clone(), inputCoercion, outputCoercion);
    }

    /**
     * JSON form of this function: the inner function, its type and both coercions.
     */
    public Object getJSON() {
        // The coercions are stored as given, under the keys "inTransformer" and "outTransformer".
        JSONObject rval = new JSONObject();
        rval.put("inner", inner.getJSON());
        rval.put("innerType", SchemaJSONUtil.toJSON(CompleteDataType.forFunction(inner.getArgumentSchema(), inner.getReturnType())));
        rval.put("inTransformer", inputCoercion);
        rval.put("outTransformer", outputCoercion);
        return rval;
    }
}
