package com.melnodor.sb.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a particular region of a text file or stream.
 * 
 * Contains line and column numbers, and optionally an ending
 * line and column number.
 * 
 * A location is immutable.
 */
public final class TextLocation extends Location {
    private final String file;
    private final int line;
    private final int column;
    private final int endLine;
    private final int endColumn;

    /**
     * Create a new TextLocation with start but not end markers.
     * 
     * @param file File where this Location is found, or null.
     * @param line line number
     * @param column column number
     */
    public TextLocation(String file, int line, int column) {
        // -1 in both end fields marks a location with no end; see hasEnd().
        this(file, line, column, -1, -1);
    }

    /**
     * Create a new TextLocation with start and end markers.
     * 
     * @param file File where this Location is found, or null.
     * @param line start line number
     * @param column start column number
     * @param endLine end line number
     * @param endColumn end column number
     */
    public TextLocation(String file, int line, int column, int endLine, int endColumn) {
        this.file = file;
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * Create a new TextLocation with the specified start and end indices
     * with respect to a CharSequence.
     * 
     * @param file    File where this Location is found, or null.
     * @param string  Original string.
     * @param startIndex Character index of the beginning of this location
     * @param endIndex Character index immediately following this location
     * @return The TextLocation corresponding the the given interval within the given file and string
     */
    public static TextLocation locationInString(String file, CharSequence string, int startIndex, int endIndex) {
    	int startLine = 0;
    	int startLinePos = 0;
    	int endLine = 0;
    	int endLinePos = 0;

    	Pattern pat = Pattern.compile("^", Pattern.MULTILINE);
    	Matcher m = pat.matcher(string);
    	while (m.find()) {
    		int currentLinePos = m.end();
    		if (currentLinePos <= startIndex) {
    			startLine++;
    			startLinePos = currentLinePos;
    		}
    		if (currentLinePos < endIndex) {
    			endLine++;
    			endLinePos = currentLinePos;
    		}
    	}
    	// CharSequence is zero-indexed; TextLocation is 1-indexed.
    	return new TextLocation(file, startLine, startIndex - startLinePos + 1, endLine, endIndex - endLinePos + 1);
    }

    /**
     * Refine this Location using an inner Location.
     *
     * <p>We can refine an outer location by an inner one by adding them
     * field-by-field.</p>
     */
    @Override
    public TextLocation refineLocation(TextLocation inner) {
        // inner is 1-based relative to this location, so 1 is subtracted. Outer 5:10 with inner
        // 1:3 gives 5:12, and inner 2:3 gives 6:3.
        int line = this.getLine() + inner.getLine() - 1;
        int endLine = line + inner.getEndLine() - inner.getLine();

        int col = 
            line == getLine() ?
                getColumn() + inner.getColumn() - 1 :  /* same line */
                inner.getColumn();                     /* different lines */

        // The same-line test looks at the end line, so the outer column shifts endCol only when
        // inner ends on its first line.
        int endCol = 
            endLine == getLine() ?
                col + inner.getEndColumn() - inner.getColumn() : /* same line */
                inner.getEndColumn();                            /* different lines */

        return new TextLocation(getFile(), line, col, endLine, endCol);
    }
    
    /** File this Location is found in, or null. */
    public String getFile() { return file; }

    /** Line this Location is found on. */
    public int getLine() { return line; }

    /** Column this location starts on. */
    public int getColumn() { return column; }

    /** True if this Location has an end line and column. */
    public boolean hasEnd() { return endLine != -1 && endColumn != -1; }
    
    /** Last line this Location is found on.
     * Valid only if {@link #hasEnd()} returns true.
     * @see #hasEnd()
     */
    public int getEndLine() { return endLine; }

    /** Column this location ends on.
     * Valid only if {@link #hasEnd()} returns true.
     * @see #hasEnd()
     */
    public int getEndColumn() { return endColumn; }

    /** 
     * Return a terse String representation of this Location.
     * 
     * <pre>
     * file.sbapp:line:column:endLine:endColumn
     * </pre>
     * 
     * <pre>
     * file.sbapp:line:column
     * </pre>
     * 
     */
    public String toString() {
    	StringBuilder out = new StringBuilder();

    	if (file != null) {
    		out.append(file).append(":");
    	}

    	out.append(line).append(":").append(column);

    	if (hasEnd()) {
    		out.append(":").append(endLine);
    		out.append(":").append(endColumn);
    	}

        // refersTo is appended after the own position, recursively.
        if (refersTo != null) {
            out.append(" --> ").append(refersTo.toString());
        }

    	return out.toString();
    }
    
    @Override
    public String toHumanReadableString() {
    	String ret;

		if (file == null) {
			ret = Msg.format("At line {0}, column {1}", line, column);
		} else {
			ret = Msg.format("In file {0}, at line {1}, column {2}", file, line, column);
		}

		if (refersTo != null) {
			return ret + " referring to " + refersTo.toHumanReadableString();
		} else {
			return ret;
		}
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLocation)) {
            return false;
        }
        TextLocation other = (TextLocation)obj;

        // refersTo takes part in equality, so two copies of one position with different references
        // are unequal.
        return
               (refersTo == null ? other.refersTo == null : refersTo.equals(other.refersTo))
            && (file == null ?  other.file == null : file.equals(other.file))
            && line == other.line
            && column == other.column
            && endLine == other.endLine
            && endColumn == other.endColumn;
    }

    @Override
    public int hashCode() {
        // Leaves out the end fields and refersTo; objects that are equal still agree on every
        // field hashed here.
        return (file == null ? 0 : file.hashCode()) ^ (line << 16) ^ column;
    }

    @Override
    protected Location expandToInclude(Location other) {
        if (!(other instanceof TextLocation)) {
            // Try to expand to a CompositeLocation containing both.
            return new CompositeLocation(Arrays.asList(this, other));
        }
        
        return superSet(this, (TextLocation) other);
    }

    /**
     * Take a union of two TextLocations, building a new TextLocation that 
     * contains both of them. 
     * 
     * The two inputs must concern the same file, and both must have an end.
     * 
     * @param a TextLocation to join
     * @param b TextLocation to join
     * @return TextLocation containing a and b.
     */
    public static TextLocation superSet(TextLocation a, TextLocation b) {
        // The asserts below only run with assertions enabled; otherwise mismatched files or
        // missing ends are merged without a check.
        if (a == null) {
            // Handle the null cases; we consider (origLocation union null) = origLocation
            return b;
        } else if (b == null) {
            return a;
        }

        // Our file is the unique non-null file we come across. 
        // Disallow merging proper TextLocations from different files.
        String file = Util.coalesce(a.getFile(), b.getFile());
        
        assert (file == null || b.getFile() == null || b.getFile().equals(file));
        
        assert (a.hasEnd() && b.hasEnd());
        
        // The earlier start line wins, keeping its column; on the same line the smaller column
        // wins. The end is chosen the same way with the later line and the larger column.
        int line, column;
        if (a.getLine() < b.getLine()) {
        	line = a.getLine();
        	column = a.getColumn();
        } else if (a.getLine() > b.getLine()) {
        	line = b.getLine();
        	column = b.getColumn();
        } else {
        	assert (a.getLine() == b.getLine());
        	line = a.getLine();
        	column = Math.min(a.getColumn(), b.getColumn());
        }
        
        int endLine, endColumn;
        if (a.getEndLine() > b.getEndLine()) {
        	endLine = a.getEndLine();
        	endColumn = a.getEndColumn();
        } else if (a.getEndLine() < b.getEndLine()) {
        	endLine = b.getEndLine();
        	endColumn = b.getEndColumn();
        } else {
        	assert (a.getEndLine() == b.getEndLine());
        	endLine = a.getEndLine();
        	endColumn = Math.max(a.getEndColumn(), b.getEndColumn());
        }

        return new TextLocation(file, line, column, endLine, endColumn);
    }    

    /**
     * Return a subLocation within this TextLocation.
     * 
     * Indexes are measured by column offsets. If line != endLine, the
     * result has no end.
     * 
     * @param start Column offset in chars into the current TextLocation
     * @param end Column offset in chars into the current TextLocation
     * @return new TextLocation
     */
    @Override
    public TextLocation subLocation(int start, int end) {
        // start and end are offsets from this location's start column, e.g. column 4 with start 2
        // and end 5 gives columns 6 to 9. endColumn is not used.
        int ncStart = getColumn() + start;
        int ncEnd = getColumn() + end;
        int nlStart = getLine();
        int nlEnd = getEndLine();

        // A multi-line location yields no end at all.
        if (nlStart != nlEnd) {
        	ncEnd = -1;
        	nlEnd = -1;
        }

        return new TextLocation(getFile(), nlStart, ncStart, nlEnd, ncEnd);
    }

    /**
     * Create a new Location referring to the given Location, 
     * but retaining the position of this Location.
     *
     * When applied to TextLocations, the line and column are retained,
     * but the other location is referenced.
     * 
     * @see Location#withLocationReference(Location)
     * @param other Another Location, which will be referred to.
     */
    @Override
    public Location withLocationReference(Location other) {
    	// A new object is built so that this location keeps its own refersTo.
    	Location ret = new TextLocation(file, line, column, endLine, endColumn);
        ret.refersTo = other;
        return ret;
    }
}
