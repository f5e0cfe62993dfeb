package com.melnodor.sb.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@code CustomFunctionResolver} annotation is used in
 * conjunction with methods exposed by the {@link Client} object
 * to resolve custom EventFlow functions.  The annotated method
 * will need to return an object that extends
 * {@link com.melnodor.sb.operator.Function Function}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CustomFunctionResolver {
    
    /**
     * Specifies the name of the custom function being resolved.
     * Note that this value need not match the name of the method
     * annotated with {code @CustomFunctionResolver}.
     */
    public String value();

    /**
     * Specifies the signature of the custom function being resolved
     * in the form of an array of StreamBase types.
     * <pre>
     * {@code
     * import com.melnodor.sb.ByteStream;
     * ...
     * // indicates a function which takes a blob and returns a blob
     * @CustomFunctionResolver(value="blobToBlob", args={ByteStream.EXPRESS_TYPE_STRING}
     * public Function blobToBlobResolver() {
     *   return new BlobToBlob();
     * }
     * }
     * </pre>
     */
    public String[] args() default {};
}
