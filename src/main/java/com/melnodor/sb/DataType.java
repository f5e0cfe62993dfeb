package com.melnodor.sb;

import com.melnodor.sb.internal.CoercedFunction;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Version;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>DataType</code> defines the various data types that are supported by
 * StreamBase. The column labeled <em>Java</em> displays the class type used to access the
 * value of each type using the Tuple API.
 *
 * <table cellspacing="5" padding="5" border="1" width="100%">
 * <tr><td><center><b>StreamBase Datatype (name)</b></center></td><td><center><b>Description</b></center></td><td><center><b>Java</b></center></td></tr>
 * <tr><td>blob</td><td> <p>Type
 *     containing arrays of bytes.</p> </td><td>  <p>ByteArrayView</p> </td></tr>
 *     
 * <tr><td>bool</td><td> <p>Type containing
 *     boolean values: true or false.</p> </td><td>  <p>Boolean</p> </td></tr>
 * <tr><td>capture</td><td> <p>Serves the same
 *     function as <code>Object</code> type. </p> </td><td>  <p>Object</p> </td></tr>
 * <tr><td> <strong>double</strong></td><td> <p>Type containing
 *     double-precision values.</p> </td><td>  <p>Double</p> </td></tr>
 * <tr><td> <strong>function</strong></td><td> <p>Type
 *     containing expression functions.</p> </td><td>  <p>Function</p> </td></tr>
 * <tr><td> <strong>int</strong></td><td> <p>Type containing integer values
 *     between -2^31 and 2^31-1.</p> </td><td>  <p>Integer</p> </td></tr>
 * <tr><td> <strong>list</strong></td><td> <p>Type representing an array
 *     (a list) of any other type used in an application. For example, a field
 *     in a tuple could be defined to be a list of int values or a list
 *     of other tuples.</p> </td><td>  <p>List&lt;?&gt;</p> </td></tr>
 * <tr><td> <strong>long</strong></td><td> <p>Type containing long values
 *     between -2^63 and 2^63-1.</p> </td><td>  <p>Long</p> </td></tr>
 * <tr><td> <strong>string</strong></td><td> <p>Type containing String
 *     values. </p> </td><td>  <p>String</p> </td></tr>
 * <tr><td> <strong>timestamp</strong></td><td> <p>Type containing a
 *     timestamp value, representing a date and time of day.</p></td><td>  <p>Timestamp</p> </td></tr>
 * <tr><td> <strong>tuple</strong></td><td> <p>Type containing nested
 *     tuples.</p> </td><td>  <p>Tuple</p> </td></tr>
 * </table>
 */
public enum DataType implements Serializable {
    /**
     * The arguments are the type name, the SSQL name, the fixed byte size and the version in which
     * the type was introduced.
     */
    INT("int", "int", 4, Version.VersionEnum.ALEWIFE),

    LONG("long", "long", 8, Version.VersionEnum.BOYLSTON), 
    
    DOUBLE("double", "double", 8, Version.VersionEnum.ALEWIFE),

    /**
     * The three-argument constructor marks a type as VARIABLE_SIZE.
     */
    STRING("string", "string", Version.VersionEnum.ALEWIFE),
    
    BLOB("blob", "blob", Version.VersionEnum.BOYLSTON),

    TIMESTAMP("timestamp", "timestamp", 8, Version.VersionEnum.ALEWIFE),

    /**
     * The SSQL name "boolean" differs from the type name "bool". Only "bool" is found by forName.
     */
    BOOL("bool", "boolean", 4, Version.VersionEnum.ALEWIFE), 

    LIST("list", "list", Version.VersionEnum.KENMORE), 

    TUPLE("tuple", "tuple", Version.VersionEnum.COPLEY), 

    CAPTURE("capture", "capture", Version.VersionEnum.MASSAVE),

    /**
     * Function values; these are not lexically comparable.
     */
    FUNCTION("function", "function",Version.VersionEnum.SOUTHSTN) {
        public boolean isLexicallyComparable() {
        	return false;
        }
    };

    /**
     * These types need no extra information to build a field, and they share one creator in
     * createField.
     */
    public static final DataType[] SIMPLE_TYPES = { BOOL, INT, LONG, DOUBLE, TIMESTAMP, STRING, BLOB };

    /**
     * Indicates that a data type is variable-sized, such as a STRING.
     */
    public static final int VARIABLE_SIZE = -1;

    private static final Map<String, DataType> dataTypesByName;

    private final String name;
    private final String sqlName;
    private final int size;
    private final int versionIntroduced;
    
    static {
        dataTypesByName = new HashMap<String, DataType>();
        for (DataType t : DataType.values())
        {
            // Keyed by getName(), so lookups are case-sensitive and use names like "int" and
            // "bool".
            dataTypesByName.put(t.getName(), t);
        }
    }

    /**
     * Types that every {@link Checklist} marks as checked when registering finishes.
     */
    private static DataType[] IN_PROGRESS = new DataType[0];

    /**
     * A Registry used only as a checklist. finishedRegistering throws and lists every type that
     * was never passed to check. Checking the same type twice also throws, because register
     * rejects duplicates.
     */
    public static class Checklist extends Registry<Registry.Functor>
    {
        public Checklist() { }

        public void check(DataType... types)
        {
            register(Arrays.asList(types), new Registry.Functor() {});
        }

        public void check(Collection<DataType> types)
        {
            register(types, new Registry.Functor() {});
        }

        @Override
        public void finishedRegistering()
        {
            check(IN_PROGRESS);
            super.finishedRegistering();
        }
    }

    DataType(String name, String sqlName, int size, Version.VersionEnum versionIntroduced)
    {
        this.size = size;
        this.name = name;
        this.sqlName = sqlName;
        // Stored as the network version number, which validTypes compares against.
        this.versionIntroduced = versionIntroduced.getNetworkVersion();
    }

    DataType(String name, String sqlName, Version.VersionEnum versionIntroduced)
    {
        this(name, sqlName, VARIABLE_SIZE, versionIntroduced);
    }

    /**
     * Almost all types are lexically comparable.
     *
     * @return true if values of this type can be compared lexically.
     */
	public boolean isLexicallyComparable() {
		return true;
	}
    
	/**
	 * Holds exactly one functor per DataType. Adding an enum constant makes finishedRegistering
	 * fail in every registry until that constant is registered.
	 */
	public static class Registry<T extends Registry.Functor>
    {
        /**
         * Marker interface for the functors held by a {@link DataType.Registry}.
         */
        public interface Functor { }

        /** Wraps a plain value so it can be held as a functor. */
        public static class Value<T> implements Functor
        {
            public final T val;
            public Value(T val) { this.val = val; }
        }

        private final Map<DataType, T> factories = new EnumMap<DataType, T>(DataType.class);
        private boolean checked;
        private final String name;

        public Registry()
        {
            this.checked = false;
            // Uses the runtime class name, so error messages name the subclass or anonymous class.
            this.name = getClass().getName();
        }

        public Registry(Map<DataType, T> factories)
        {
            this.checked = false;
            this.name = getClass().getName();
            register(factories);
        }

        public Registry(T defaultFactory, DataType... defaultTypes)
        {
            this.checked = false;
            this.name = getClass().getName();
            // Every listed type gets the same factory instance.
            for (DataType t : defaultTypes)
                register(t, defaultFactory);
        }

        public void register(DataType type, T factory)
        {
            // The map is frozen once verification succeeds.
            if (checked)
                throw new RuntimeException("Internal error: DataType.Registry.register() called after DataType.Registry.finishedRegistering");
            if (factories.containsKey(type))
                throw new RuntimeException(Msg.format("Internal error: Factory already registered for type: {0}", type));
            factories.put(type, factory);
        }

        public void register(Map<DataType, T> factories)
        {
            for (Map.Entry<DataType, T> f : factories.entrySet())
                register(f.getKey(), f.getValue());
        }

        public void register(Collection<DataType> types, T factory)
        {
            for (DataType type : types)
                register(type, factory);
        }
        
        /** Once all factories are placed, this method must be called
         * to signify that no more factories will be registered.
         * Fails if any type has no factory.
         */
        public void finishedRegistering()
        {
            // Safe to call again: once verified, further calls do nothing.
            if (checked) return;
            Set<DataType> missing = new HashSet<DataType>();
            for (DataType type : DataType.values())
            {
                if (!this.factories.containsKey(type))
                {
                    missing.add(type);
                }
            }

            if (!missing.isEmpty())
                throw new RuntimeException(Msg.format("Internal error: Factories for the following types are missing in registry {0}: {1}", name, missing));

            // Set only after every type was found, so a failed call leaves the registry open for
            // more registrations.
            checked = true;
        }

        public T get(DataType type)
        {
            // Calling get before finishing fails the assertion when assertions are enabled.
            // Otherwise verification runs here and throws if any type is missing.
            if (!checked)
            {
                assert false : "Failed to call DataType.Registry.finishedRegistering()";
                finishedRegistering();
            }

            return factories.get(type);
        }

        public T get(CompleteDataType type)
        {
            return get(type.getDataType());
        }

        public T get(Schema.Field field)
        {
            return get(field.getDataType());
        }

        public Map<DataType, T> factories()
        {
            // A read-only view; modifying it throws UnsupportedOperationException.
            return Collections.unmodifiableMap(factories);
        }
    }

    public int getSize()
    {
        return size;
    }

    public String getName()
    {
        return name;
    }

    public String getSSQLName()
    {
        return sqlName;
    }

    /**
     * Insertion order matters. forType, typeNameFor and getClassForType scan in this order and
     * take the first match. byte[] maps to STRING, not BLOB.
     */
    private static Map<Class<?>, DataType> TYPE_MAPPINGS = new LinkedHashMap<Class<?>, DataType>();
    static
    {
    	TYPE_MAPPINGS.put(String.class, STRING);
    	TYPE_MAPPINGS.put(CharSequence.class, STRING);
    	TYPE_MAPPINGS.put(byte[].class, STRING);
    	TYPE_MAPPINGS.put(Integer.class, INT);
    	TYPE_MAPPINGS.put(Integer.TYPE, INT);
    	TYPE_MAPPINGS.put(Long.class, LONG);
    	TYPE_MAPPINGS.put(Long.TYPE, LONG);
    	TYPE_MAPPINGS.put(Double.class, DOUBLE);
    	TYPE_MAPPINGS.put(Double.TYPE, DOUBLE);
    	TYPE_MAPPINGS.put(Boolean.class, BOOL);
    	TYPE_MAPPINGS.put(Boolean.TYPE, BOOL);
    	TYPE_MAPPINGS.put(Timestamp.class, TIMESTAMP);
    	TYPE_MAPPINGS.put(ByteArrayView.class, BLOB);
    	TYPE_MAPPINGS.put(List.class, LIST); // Not very specific
        TYPE_MAPPINGS.put(Tuple.class, TUPLE); // Not very specific
        TYPE_MAPPINGS.put(Object.class, CAPTURE);
    	TYPE_MAPPINGS.put(Function.class, FUNCTION);
    	TYPE_MAPPINGS.put(AbstractFunction.class, FUNCTION);
    	TYPE_MAPPINGS.put(BasicFunction.class, FUNCTION);
    	TYPE_MAPPINGS.put(CoercedFunction.class, FUNCTION);

        // Must map all types to an underlying Java class.
    	Set<DataType> missingTypes = new HashSet<DataType>();
    	// Every DataType needs at least one mapped class. Otherwise class initialization fails
    	// with this RuntimeException.
    	missingTypes.addAll(Arrays.asList(DataType.values()));
    	missingTypes.removeAll(TYPE_MAPPINGS.values());
    	if (!missingTypes.isEmpty())
    	    throw new RuntimeException(Msg.format("Incomplete type mapping.  Missing: {0}", missingTypes));
    }

    /**
     * An exact key match wins. Next, any unmapped array class, such as int[], gives LIST. After
     * that comes the first assignable key, so StringBuilder gives STRING through CharSequence. An
     * unmapped primitive such as float.class matches nothing and gives null.
     */
    public static final DataType forType(Class<?> clazz)
    {
    	DataType ret = TYPE_MAPPINGS.get(clazz);

    	if (ret == null)
    	{
    	    if (clazz.isArray())
    	        return LIST;
    		for (Map.Entry<Class<?>, DataType> e : TYPE_MAPPINGS.entrySet())
    		{
    		    // Checked before the entry test. Object.class maps to CAPTURE and would otherwise
    		    // claim Function implementations.
    		    if (Function.class.isAssignableFrom(clazz)) return FUNCTION;
    			if (e.getKey().isAssignableFrom(clazz))
    			{
    				return e.getValue();
    			}
    		}
    	} else if (ret == CAPTURE && Function.class.isAssignableFrom(clazz)) {
    		// A function class mapped to capture is reported as function
    		return FUNCTION;
    	}
    	
        return ret;
    }

    /**
     * Attempts to determine the StreamBase datatype name corresponding to the given Java
     * class, falling back to the Java class name.
     */
    public static final String typeNameFor(Class<?> clazz)
    {
        // Object.class is a key, so every non-primitive class matches by the end of the scan. Only
        // unmapped primitives fall through to clazz.getName().
        for (Map.Entry<Class<?>, DataType> e : TYPE_MAPPINGS.entrySet())
        {
            if (e.getKey().isAssignableFrom(clazz))
                return e.getValue().getName();
        }

        return clazz.getName();
    }


    public static DataType forType(Object obj)
    {
        // A null obj throws NullPointerException. A boxed 5 resolves through Integer.class to INT.
        Class<?> clazz = obj.getClass();
        return forType(clazz);
    }

    public Class<?> getClassForType()
    {
        // Returns the first non-primitive key. That gives String.class for STRING, not
        // CharSequence, Integer.class for INT, and Object.class for CAPTURE.
        for (Map.Entry<Class<?>, DataType> e : TYPE_MAPPINGS.entrySet())
        {
            Class<?> clazz = e.getKey();
            DataType type = e.getValue();

            if (type == this && ! clazz.isPrimitive())
                return clazz;
        }

        throw new RuntimeException("Couldn't get class for data type");
    }

    public boolean isVariableSize()
    {
        // True only for VARIABLE_SIZE types: STRING, BLOB, LIST, TUPLE, CAPTURE and FUNCTION.
        return size < 0;
    }

    /**
     * Every method throws by default. Each registered creator overrides only the method for its
     * own type, so INT.createTupleField throws IllegalArgumentException.
     */
    private static class CreateField implements Registry.Functor
    {
        Schema.Field createSimpleField(String name, DataType type) { throw new IllegalArgumentException(Msg.format("Fields of type {0} can not be created without additional information", type)); }
        Schema.Field createTupleField(String name, DataType type, Schema schema) { throw new IllegalArgumentException(Msg.format("Fields of type {0} have/require no associated schema", type)); }
        Schema.Field createListField(String name, CompleteDataType elementType) { throw new IllegalArgumentException(Msg.format("Fields of type {0} have/require no associated element type", elementType.getDataType())); }
        Schema.Field createCaptureField(String fieldName, DataType fieldType, String typeParameterName) 
        	{ throw new IllegalArgumentException(Msg.format("Fields of type {0} do not require a type parameter name", fieldType)); }
        Schema.Field createFunctionField(String name, DataType fieldType, Schema argumentSchema, CompleteDataType returnType)
        	{ throw new IllegalArgumentException(Msg.format("Fields of type {0} have/require no associated argument or return type", fieldType)); }
    }

    private static final Registry<CreateField> createField = new Registry<CreateField>(
        new CreateField() {
            @Override Schema.Field createSimpleField(String name, DataType type) { return new Schema.Field(name, CompleteDataType.forSimpleType(type)); }
        },
        SIMPLE_TYPES
    );
    static
    {
        createField.register(TUPLE, new CreateField() { @Override Schema.Field createTupleField(String name, DataType type, Schema schema) { return new Schema.Field(name, CompleteDataType.forTuple(schema)); } });
        createField.register(LIST, new CreateField() { @Override Schema.Field createListField(String name, CompleteDataType elementType) { return new Schema.Field(name, CompleteDataType.forList(elementType)); } });
        createField.register(CAPTURE, new CreateField() { @Override Schema.Field createCaptureField(String fieldName, DataType fieldType, String typeParameterName) 
        { return new Schema.Field(fieldName, CompleteDataType.forCapture(typeParameterName)); } });
        createField.register(FUNCTION, new CreateField() { @Override Schema.Field createFunctionField(String name, DataType fieldType, Schema argumentSchema, CompleteDataType returnType)
            { return new Schema.Field(name, CompleteDataType.forFunction(argumentSchema, returnType)); } });
        

        // The 7 simple types plus TUPLE, LIST, CAPTURE and FUNCTION cover all 11 constants, so
        // this check passes. A new constant must be registered above it.
        createField.finishedRegistering();
    }

    /**
     * Creates a Field of this type.
     */
    Schema.Field createSimpleField(String name)
    {
        return createField.get(this).createSimpleField(name, this);
    }

    /**
     * Creates a tuple typed Field of this type.
     */
    Schema.Field createTupleField(String name, Schema schema)
    {
        // Only checked when assertions are enabled.
        assert schema != null;
        return createField.get(this).createTupleField(name, this, schema);
    }

    /**
     * Creates a list typed Field of this type.
     */
    Schema.Field createListField(String name, CompleteDataType elementType)
    {
        // Only LIST has a creator that builds list fields. Every other type throws.
        return createField.get(this).createListField(name, elementType);
    }

    @Override
    public String toString()
    {
        // Returns the lower-case name, such as "bool". Use forName to convert it back, not
        // valueOf.
        return name;
    }
    
    /**
     * @return a collection containing all known data types
     */
    public static final Collection<DataType> allTypes() {
    	// A fixed-size list: add and remove throw UnsupportedOperationException.
    	return Arrays.asList(values());
    }

    public static DataType forName(String typeName)
    {
        // Returns null for unknown names and for SSQL-only names like "boolean".
        return dataTypesByName.get(typeName);
    }

    public static DataType[] forCompleteTypes(CompleteDataType[] completeTypes) {
        DataType[] types = new DataType[completeTypes.length];
        for (int i = 0; i < types.length; i++) {
            // A null element throws NullPointerException.
            types[i] = completeTypes[i].getDataType();
        }
        return types;
    }
    
    /**
     * 
     * @return the version of StreamBase that this type was introduced with
     * 
     */
    public int versionIntroduced() {
    	return versionIntroduced;
    }

    /**
     * @param versionIntroduced a version of StreamBase
     * @return the {@link DataType}s that were introduced by that release of StreamBase or
     * earlier
     */
    public static Set<DataType> validTypes(int versionIntroduced) {
    	Set<DataType> types = new HashSet<DataType>();
    	for (DataType dt : DataType.values()) {
    		// Inclusive: types introduced in exactly that version are returned. Each call builds a
    		// new set.
    		if (dt.versionIntroduced() <= versionIntroduced) {
    			types.add(dt);
    		}
    	}
    	return types;
    }
}
