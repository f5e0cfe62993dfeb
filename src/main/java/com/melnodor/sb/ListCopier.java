/*
 * Copies list-typed fields between tuples, holding a copier for the element type when that type
 * needs one. Without one, the destination gets the source list object itself; otherwise the list
 * passes through the element copier's copyList.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleCopier.Options;

import java.util.EnumSet;
import java.util.List;

class ListCopier extends DataTypeCopier {
	private final CompleteDataType destType;
	private final DataTypeCopier fieldCopier;

	ListCopier(CompleteDataType sourceType, CompleteDataType destType, EnumSet<Options> options) throws TupleException {
		this.destType = destType;
		assert(sourceType.getDataType().equals(destType.getDataType()));
		// NB: fieldCopier could be null!
		this.fieldCopier = DataTypeCopier.createCopier(sourceType.getElementType(), destType.getElementType(), options);
	}

	void copyList(Tuple sourceTuple, Field sourceField, Tuple destTuple, Field destField) throws TupleException {
		if (fieldCopier == null) {
			destTuple.setList(destField, sourceTuple.getList(sourceField));
		} else {
			destTuple.setList(destField, fieldCopier.copyList(sourceTuple.getList(sourceField)));
		}
	}
	@Override
	List<?> copyList(List<?> sourceList) throws TupleException {
		return copyList(fieldCopier, destType, sourceList);
	}
}
