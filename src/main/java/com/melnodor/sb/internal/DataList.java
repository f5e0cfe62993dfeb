package com.melnodor.sb.internal;

import java.util.List;

/**
 * Marker interface for all tuple data types used to represent
 * list data.
 */
public interface DataList<T> extends List<T>, CloneableData {
}
