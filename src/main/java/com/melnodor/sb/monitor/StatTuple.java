/*
 * Holds one row of the older monitor schema as final fields: a tag, a name, an index, a value and
 * a status, read once from a Tuple and never changed.
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

class StatTuple
{

        final String what;
        final String name;
        final int    index;
        final long   value;
        final String status;

        /**
         * Null fields become "" or 0 rather than failing. A row with a null tag therefore gets "",
         * which Snapshot treats as the end-of-snapshot marker.
         */
        public StatTuple(Tuple t) throws TupleException {
            // Dig out the tuple's values and assign them to the final members.
            what = (t.isNull("what")) ? "" : t.getString("what");
            name = (t.isNull("name")) ? "" : t.getString("name");
            index = (t.isNull("index")) ? 0 : t.getInt("index");
            value = (t.isNull("value")) ? 0 : t.getLong("value");
            status = (t.isNull("status")) ? "" : t.getString("status");
        }

        /**
         * Takes the values as given, without mapping nulls to defaults.
         */
        public StatTuple(String w, String n, int i, long v, String s) {
            what = w;
            name = n;
            index = i;
            value = v;
            status = s;
        }

        public String toString() {
            return "what=" + what
                + ", name=" + name
                + ", index=" + index
                + ", value=" + value
                + ", status=" + status;
        }
    }
