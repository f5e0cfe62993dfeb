package com.melnodor.sb;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Functions annotated with <code>@PureFunction</code> are idempotent.
 *
 * Users writing <code>@PureFunction</code>s are responsible to validate that their function is
 * appropriately idempotent and free of side effects.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PureFunction { }
