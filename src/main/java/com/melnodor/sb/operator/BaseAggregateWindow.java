package com.melnodor.sb.operator;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class BaseAggregateWindow implements Serializable {

    /**
     * Each window sets up its state here; overriding release is optional.
     */
    public abstract void init();

    public void release() {
        // Does nothing by default; subclasses may override.
    }

    abstract public void setRuntimeEnv(Object env);

    abstract public Object getEnv();
}
