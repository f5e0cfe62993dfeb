/*
 * Copies field values from one tuple into another by data type, using a registry that maps each
 * data type to a functor. Scalar types such as BOOL, INT and STRING copy the value directly and
 * build no nested copier. TUPLE and LIST can build one with createCopier, and the caller then
 * passes it back into copyField. Null source fields become null destination fields before any
 * functor is consulted. With a nested copier, copyList and copyElement rebuild list contents
 * element by element, so nested tuples get fresh instances while other elements are shared.
 */
package com.melnodor.sb;

import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleCopier.Options;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

abstract class DataTypeCopier {

	/**
	 * fieldCopier is null unless the nested type (a Tuple, List, etc.) needs its own copier.
	 */
	private static abstract class FieldCopier<Type> implements Registry.Functor {
		/**
		 * fieldCopier is whatever createCopier returned for this field's type, so it is null for
		 * every functor that keeps the default createCopier.
		 */
		abstract void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException;
		
		DataTypeCopier createCopier(CompleteDataType sourceType, CompleteDataType destType, EnumSet<Options> options) throws TupleException {
			// Null means the value can be handed over as is; the TUPLE and LIST functors override
			// this to return a copier.
			return null;
		}
		
		Object copyElement(DataTypeCopier fieldCopier, CompleteDataType destType, Object sourceElement) throws TupleException {
			// By default the destination list holds the very same object as the source list.
			return sourceElement;
		}
	}
	
	/**
	 * Static table read by createCopier, copyList and copyField; it is filled once, in the static
	 * block below.
	 */
	private static Registry<FieldCopier<?>> copierRegistry = new Registry<FieldCopier<?>>();
	static {
		copierRegistry.register(DataType.BOOL,      new FieldCopier<Boolean>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				// This functor keeps the default createCopier, which returns null, so no copier
				// should arrive here; the assert checks this only when assertions are enabled.
				assert(fieldCopier == null);
				destTuple.setBoolean(destField, sourceTuple.getBoolean(sourceField));
			}
		});
		copierRegistry.register(DataType.DOUBLE,    new FieldCopier<Double>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws NullValueException, TupleException {
				assert(fieldCopier == null);
				destTuple.setDouble(destField, sourceTuple.getDouble(sourceField));
			}
		});
		copierRegistry.register(DataType.INT,       new FieldCopier<Integer>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				assert(fieldCopier == null);
				destTuple.setInt(destField, sourceTuple.getInt(sourceField));
			}
		});
		copierRegistry.register(DataType.LONG,      new FieldCopier<Long>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				assert(fieldCopier == null);
				destTuple.setLong(destField, sourceTuple.getLong(sourceField));
			}
		});
		copierRegistry.register(DataType.STRING,    new FieldCopier<String>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				assert(fieldCopier == null);
				destTuple.setString(destField, sourceTuple.getString(sourceField));
			}
		});
		copierRegistry.register(DataType.TIMESTAMP, new FieldCopier<Timestamp>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				assert(fieldCopier == null);
				// The timestamp travels as a long through TupleUtil rather than as a Timestamp
				// object.
				TupleUtil.setTimestamp(destTuple, destField, sourceTuple.getTimestampAsLong(sourceField));
			}
		});
		copierRegistry.register(DataType.BLOB,      new FieldCopier<ByteArrayView>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				assert(fieldCopier == null);
				destTuple.setBlobBuffer(destField, sourceTuple.getBlobBuffer(sourceField));
			}
		});
		copierRegistry.register(DataType.TUPLE,     new FieldCopier<Tuple>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				// Without a copier the destination receives the source's nested tuple object
				// itself, not a copy.
				if (fieldCopier == null) {
					destTuple.setTuple(destField, sourceTuple.getTuple(sourceField));
				} else {
					// A fresh tuple of the destination field's schema receives the converted
					// values, so source and destination never share the nested tuple.
					Tuple destFieldTuple = destField.getSchema().createTuple();
					((TupleCopier)fieldCopier).copyTuple(sourceTuple.getTuple(sourceField), destFieldTuple);
					destTuple.setTuple(destField, destFieldTuple);
				}
			}
			
			@Override
			DataTypeCopier createCopier(CompleteDataType sourceType, CompleteDataType destType, EnumSet<Options> options) throws TupleException {
				return new TupleCopier(sourceType.getSchema(), destType.getSchema(), options);
			}
			
			@Override
			Object copyElement(DataTypeCopier fieldCopier, CompleteDataType destType, Object sourceElement) throws TupleException {
				// A null element stays null instead of becoming an empty tuple.
				if (sourceElement == null) {
					return null;
				}
				Tuple destFieldTuple = destType.getSchema().createTuple();
				((TupleCopier)fieldCopier).copyTuple((Tuple)sourceElement, destFieldTuple);
				return destFieldTuple;
			}
		});

		copierRegistry.register(DataType.CAPTURE, new FieldCopier<Tuple>() {
		    public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
		        destTuple.setCapture(destField, sourceTuple.getCapture(sourceField));
		    }
		});
		
		copierRegistry.register(DataType.LIST,      new FieldCopier<java.util.List<?>>() {
			public void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				// Without a copier the list object itself is shared between source and
				// destination.
				if (fieldCopier == null) {
					destTuple.setList(destField, sourceTuple.getList(sourceField));
				} else {
					ListCopier listCopier = (ListCopier)fieldCopier;
					listCopier.copyList(sourceTuple, sourceField, destTuple, destField);
				}
			}
			@Override
			DataTypeCopier createCopier(CompleteDataType sourceType, CompleteDataType destType, EnumSet<Options> options) throws TupleException {
				return new ListCopier(sourceType, destType, options);
			}
			@Override
			Object copyElement(DataTypeCopier fieldCopier, CompleteDataType destType, Object sourceElement) throws TupleException {
				// fieldCopier is cast by nothing here and must be a DataTypeCopier whose copyList
				// builds the new inner list.
				return fieldCopier.copyList((List<?>)sourceElement);
			}
		});
		
		copierRegistry.register(DataType.FUNCTION,  new FieldCopier<Function>() {
			void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
				destTuple.setFunction(destField, sourceTuple.getFunction(sourceField));
			}
		});
		// Every register call comes before this one.
		copierRegistry.finishedRegistering();
	}
	
	/**
	 * Looks up the functor by the source type; for scalar types this yields null, which callers
	 * pass straight back into copyField.
	 */
	static DataTypeCopier createCopier(CompleteDataType sourceType, CompleteDataType destType, EnumSet<Options> options) throws TupleException {
		FieldCopier<?> fs = copierRegistry.get(sourceType);
		return fs.createCopier(sourceType, destType, options);
	}
	
	/**
	 * Returns a new list that contains the converted values from sourceList.  Some
	 * of the elements in the returned list may be the same object as were in sourceList.
	 */
	abstract List<?> copyList(List<?> sourceList) throws TupleException;
	
	protected static List<?> copyList(DataTypeCopier fieldCopier, CompleteDataType destType, java.util.List<?> sourceList) throws TupleException {
		if (sourceList == null) {
			return null;
		}
		// The functor is chosen by destType and decides per element whether to copy or share. For
		// example, with a TUPLE type and a TupleCopier, [t1, null] becomes [a new tuple copied
		// from t1, null].
		FieldCopier<?> fs = copierRegistry.get(destType);
		// Presized to the source length; the result is always a new list, even when every element
		// is shared.
		List<Object> destList = new ArrayList<Object>(sourceList.size());
		for (Object element : sourceList) {
			destList.add(fs.copyElement(fieldCopier, destType, element));
		}
		return destList;
	}

	static void copyField(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField, DataTypeCopier fieldCopier) throws TupleException {
		// A null source tuple copies nothing; the destination is expected to be null as well.
		if (sourceTuple == null) {
			assert(destTuple == null);
		} else {
			if (sourceTuple.isNull(sourceField)) {
				destTuple.setNull(destField);
			} else {
				// Dispatch uses the source field's type; the destination field's type is not
				// consulted here.
				FieldCopier<?> fs = copierRegistry.get(sourceField);
				fs.copyField(sourceTuple, sourceField, destTuple, destField, fieldCopier);
			}
		}
	}
}
