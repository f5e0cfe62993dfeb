/*
 * Exposes a tuple as a fixed-size Map without copying it: every lookup, containment test and
 * iterator reads the tuple at the time of the call, and every write goes through tuple.setField.
 * Entries, keys and values are all reached by walking the schema's fields by position from 0 to
 * the field count. The entry set, key set and value collection are built on first request and
 * cached in fields. Checked TupleException is turned into unchecked exceptions because Map methods
 * cannot declare it.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.Util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map view for a tuple.
 *
 * The fields of the tuple are regarded as keys, and their values are the values. The
 * operations supported are get(), put(), putAll(), containsKey(), containsValue(), 
 * and iteration over entries, keys and values.
 *
 * Operations that alter the size of the tuple are not supported.
 * Consequently, remove and clear are also not supported.
 */
class TupleMapView extends AbstractMap<String,Object> {
	/**
	 * Every read and write goes to this tuple, so changes made directly on the tuple show up
	 * through the map and its views, and changes made through the map show up on the tuple.
	 */
	private final Tuple tuple;
	/**
	 * Created lazily by entrySet(), keySet() and values() and reused on later calls; each stays
	 * null until first requested.
	 */
	private Set<Map.Entry<String,Object>> entrySet;
	private Set<String> keySet;
	private Collection<Object> values;

	TupleMapView(Tuple tuple) {
		this.tuple = tuple;
	}

	@Override
	public boolean containsKey(Object fieldKey) {
		// A null key throws here, while keySet().contains(null) returns false. Any other key is
		// matched by its toString() text, so a non-String key whose text equals a field name
		// counts as present.
		if ( fieldKey == null )
			throw new NullPointerException("Tuple does not permit null keys");
		return ( tuple.getSchema().hasField(fieldKey.toString()) );
	}

	@Override
	public boolean containsValue(Object value) {
		// Scans the fields in schema order and stops at the first equal value; an empty schema
		// gives false.
		for ( Field field : tuple.getSchema().getFields() ) {
			if ( Util.equals(value, tuple.getField(field)) )
				return ( true );
		}
		return ( false );
	}

	/**
	 * The entry holds only the Field. getValue, equals and hashCode read the tuple on each call,
	 * so they follow later writes to that field.
	 */
	private Entry<String,Object> newMapEntry(final Field field) {
		return new Map.Entry<String,Object>() {
			@Override
			public String getKey() {
				return ( field.getName() );
			}

			@Override
			public Object getValue() {
				return ( tuple.getField(field) );
			}

			@Override
			public Object setValue(Object value) {
				try {
					// The old value is read before setField overwrites it, and it is null when the
					// field is null.
					Object previousValue = ( tuple.isNull(field) ? null : tuple.getField(field) );
					tuple.setField(field, value);
					return ( previousValue );
				}
				catch ( TupleException e ) {
					// Wraps the checked exception because Map.Entry.setValue cannot declare
					// TupleException.
					throw new IllegalArgumentException(e);
				}
			}

			@Override
			public boolean equals(Object object) {
				if ( this == object )
					return ( true );
				if ( object instanceof Map.Entry<?,?> ) {
					Map.Entry<?,?> other = (Map.Entry<?,?>) object;
					String thisKey = getKey();
					Object thisValue = getValue();
					return ( Util.equals(thisKey, other.getKey()) && Util.equals(thisValue, other.getValue()) );
				}
				return ( false );
			}

			@Override
			public int hashCode() {
				String thisKey = getKey();
				Object thisValue = getValue();
				// Uses the standard Map.Entry hash rule (key hash XOR value hash, with null
				// counted as 0), so these entries hash the same as equal entries from other maps.
				return ( (thisKey == null ? 0 : thisKey.hashCode())
						^ (thisValue == null ? 0 : thisValue.hashCode()) );
			}

			@Override
			public String toString() {
				return ( getKey() + "=" + getValue() );
			}
		};
	}

	@Override
	public Set<Entry<String,Object>> entrySet() {
		if ( entrySet == null ) {
			entrySet = new AbstractSet<Map.Entry<String,Object>>() {
				@Override
				public boolean contains(Object object) {
					// An entry is contained only if its key names a schema field and the tuple's
					// current value for that field, read through get(), equals the entry's value.
					if ( object instanceof Map.Entry<?,?> ) {
						Map.Entry<String,Object> entry = (Map.Entry<String,Object>) object;
						if ( tuple.getSchema().hasField(entry.getKey()) ) {
							Object value = get(entry.getKey());
							return (Util.equals(value, entry.getValue()));
						}
					}
					return ( false );
				}

				@Override
				public Iterator<Map.Entry<String,Object>> iterator() {
					return new Iterator<Map.Entry<String,Object>>() {
						int fieldIndex = 0;

						@Override
						public boolean hasNext() {
							// The index runs from 0 to fieldCount-1, so entries come out in schema
							// field order.
							return ( fieldIndex < tuple.getSchema().getFieldCount() );
						}

						@Override
						public Map.Entry<String,Object> next() {
							// Each call builds a new entry object and advances the index.
							return ( newMapEntry(tuple.getSchema().getField(fieldIndex++)) );
						}

						@Override
						public void remove() {
							throwUnsupported("remove");
						}
					};
				}

				@Override
				public boolean remove(Object object) {
					// throwUnsupported always throws; the return statement exists only to satisfy
					// the compiler.
					throwUnsupported("remove");
					return ( false );
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					throwUnsupported("removeAll");
					return ( false );
				}

				@Override
				public boolean retainAll(Collection<?> collection) {
					throwUnsupported("retainAll");
					return ( false );
				}

				@Override
				public int size() {
					// Size comes from the schema's field count, which these views cannot change.
					return ( TupleMapView.this.size() );
				}

				@Override
				public void clear() {
					throwUnsupported("clear");
				}
			};
		}
		return ( entrySet );
	}

	@Override
	public Set<String> keySet() {
		if ( keySet == null ) {
			keySet = new AbstractSet<String>() {
				@Override
				public void clear() {
					throwUnsupported("clear");
				}

				@Override
				public boolean contains(Object object) {
					// Unlike containsKey, a null argument here gives false instead of throwing.
					return ( object == null ? false : tuple.getSchema().hasField(object.toString()) );
				}

				@Override
				public Iterator<String> iterator() {
					return new Iterator<String>() {
						int fieldIndex = 0;

						@Override
						public boolean hasNext() {
							return ( fieldIndex < tuple.getSchema().getFieldCount() );
						}

						@Override
						public String next() {
							return ( tuple.getSchema().getField(fieldIndex++).getName() );
						}

						@Override
						public void remove() {
							throwUnsupported("remove");
						}
					};
				}

				@Override
				public boolean remove(Object object) {
					throwUnsupported("remove");
					return ( false );
				}

				@Override
				public boolean removeAll(Collection<?> collection) {
					throwUnsupported("removeAll");
					return ( false );
				}

				@Override
				public boolean retainAll(Collection<?> collection) {
					throwUnsupported("retainAll");
					return ( false );
				}

				@Override
				public int size() {
					return ( TupleMapView.this.size() );
				}
			};
		}
		return ( keySet );
	}

	@Override
	public Collection<Object> values() {
		if ( values == null ) {
			values = new AbstractCollection<Object>() {
				@Override
				public boolean add(Object object) {
					throwUnsupported("add");
					return ( false );
				}

				@Override
				public boolean addAll(Collection<? extends Object> collection) {
					throwUnsupported("addAll");
					return ( false );
				}

				@Override
				public void clear() {
					throwUnsupported("clear");
				}

				@Override
				public boolean contains(Object object) {
					// toArray walks this collection's own iterator, so a failed field read
					// surfaces here as the iterator's RuntimeException.
					return ( contains(object, toArray(new Object[size()])) );
				}

				private boolean contains(Object object, Object[] values) {
					for ( int i=0; i < values.length; ++i ) {
						if ( Util.equals(object, values[i]) ) {
							return (true);
						}
					}

					return ( false );
				}

				@Override
				public Iterator<Object> iterator() {
					return new Iterator<Object>() {
						int currentIndex = 0;

						@Override
						public boolean hasNext() {
							return ( currentIndex < size() );
						}

						@Override
						public Object next() {
							try {
								// Reads by position rather than by Field. The index is advanced
								// only after a successful read, so a failure leaves the iterator
								// on the same field.
								Object result = tuple.getField(currentIndex);
								++currentIndex;
								return ( result );
							}
							catch ( TupleException e ) {
								// Iterator.next cannot throw checked exceptions, so TupleException
								// is wrapped.
								throw new RuntimeException(e);
							}
						}

						@Override
						public void remove() {
							throwUnsupported("remove");
						}
					};
				}

				@Override
				public boolean remove(Object object) {
					throwUnsupported("remove");
					return ( false );
				}

				@Override
				public boolean removeAll(Collection<?> collection) {
					throwUnsupported("removeAll");
					return ( false );
				}

				@Override
				public boolean retainAll(Collection<?> collection) {
					throwUnsupported("retainAll");
					return ( false );
				}

				@Override
				public int size() {
					return ( TupleMapView.this.size() );
				}
			};
		}
		return ( values );
	}

	@Override
	public Object get(Object fieldKey) {
		if ( fieldKey == null )
			throw new NullPointerException("Tuple does not permit null keys");
		try {
			// Any TupleException from the lookup yields null, so a failed read cannot be told
			// apart from a null field value.
			return ( tuple.getField(fieldKey.toString()) );
		}
		catch ( TupleException e ) {
			return (null);
		}
	}

	@Override
	public Object put(String fieldKey, Object fieldValue) {
		if ( fieldKey == null )
			throw new NullPointerException("Tuple does not permit null keys");
		try {
			// Same rule as the entry's setValue: null if the field was null, otherwise the value
			// just before the write.
			Object previousValue = ( tuple.isNull(fieldKey) ? null : tuple.getField(fieldKey) );
			tuple.setField(fieldKey, fieldValue);
			return ( previousValue );
		}
		catch ( TupleException e ) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void putAll(Map<? extends String,? extends Object> map) {
		try {
			// Fields are written one at a time in the source map's iteration order. If one write
			// fails, the fields already written keep their new values and the rest are skipped.
			for ( Map.Entry<? extends String,? extends Object> entry : map.entrySet() ) {
				tuple.setField(entry.getKey(), entry.getValue());
			}
		}
		catch ( TupleException e ) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object remove(Object fieldKey) {
		throwUnsupported("remove");
		return ( null );
	}

	@Override
	public int size() {
		return ( tuple.getSchema().getFieldCount() );
	}

	@Override
	public void clear() {
		throwUnsupported("clear");
	}

	/**
	 * Always throws, with a message such as "remove() is unsupported on Tuple map view". Every
	 * operation that would change the map's size ends here.
	 */
	private void throwUnsupported(String method) {
		throw new UnsupportedOperationException(method + "() is unsupported on Tuple map view");
	}
}
