/*
 * Defines the shared vocabulary for reading and writing the configuration XML: element tags,
 * attribute names, parameter names and parameter values, each held as a string constant in a
 * nested holder class. Every nested class declared in an interface is implicitly public and
 * static, so callers reach a constant through the interface and the nested class name, with no
 * instance. A few static helpers in QtParams and ParamName build derived parameter names by
 * joining fixed prefixes or suffixes to a base name; they keep no state and need no call order.
 * Some constants are defined by referring to a constant in another nested class, so a change to
 * the source value changes both.
 */
package com.melnodor.sb.ir.util;

/**
 * Constants used by all StreamBase configuration components to exchange
 * configuration data information with one another in XML format.
 */
public interface EventFlowXmlConstants {

    /**
     * Constants for the names of XML attributes.
     */
    public class Attr {
        /**
         * Each value is the exact attribute spelling. String.equals is case-sensitive, so a reader
         * and a writer agree only when both use the same constant. Several values here are also
         * declared as separate literals in the other nested classes (for example "file", "schema",
         * "type"), so editing one declaration leaves the others unchanged.
         */
        public static final String AGGREGATE = "aggregate";

        public static final String ALIAS = "alias";

        public static final String BSORT = "bsort";

        public static final String CAPTURE_TRANSFORM_STRATEGY = "capture-transform-strategy";

        public static final String CHRONICLE = "chronicle";

        public static final String CANVAS_ICON = "canvas-icon";

        public static final String COLOR = "color";

        public static final String COLOR_HEADER = "color-header";

        public static final String DEFAULT = "default";

        public static final String DELAY = "delay";

        public static final String DESCRIPTION = "description";

        public static final String DECISION_TABLE = "decision-table";

        public static final String DISABLED = "disabled";

        public static final String DISPATCH = "dispatch";

        /**
         * The value is written as one word ("erroroutput"), as are "inputadapter",
         * "outputadapter", "jdbctable", "querytable" and "materializedwindow", while most other
         * attribute names here are hyphenated; any lookup must use the exact form.
         */
        public static final String ERROR_OUTPUT = "erroroutput";
        
        public static final String EXPR = "expr";

        public static final String EXTENSION_POINT_ID = "extension-point-id";

        public static final String EXTERNALLY_DEFINED = "externally-defined";

        public static final String FILE = "file";

        public static final String FILTER = "filter";

        public static final String FROM = "from";

        public static final String GATHER = "gather";

        public static final String GENERATOR = "generator";

        public static final String GUI_ID = "gui-id";

        public static final String HEARTBEAT = "heartbeat";

        public static final String ID = "id";

        /**
         * INITIAL_EXPR and SETTER_EXPR spell "expression" in full inside their values, while EXPR
         * holds only "expr", so the three are not built from a common base.
         */
        public static final String INITIAL_EXPR = "initial-expression";

        public static final String INPUT_ADAPTER = "inputadapter";

        public static final String INPUT_SCHEMA = "input-schema";

        public static final String ITEM = "item";
        
        public static final String ITERATE = "iterate";

        public static final String JAVA = "java";

        public static final String JDBC = "jdbc";

        public static final String JDBC_TABLE = "jdbctable";

        public static final String JOIN = "join";

        public static final String KEY = "key";

        public static final String LAYOUT_LOCKED = "layout-locked";

        public static final String LOCK = "lock";

        public static final String LOCKSET = "lockset";

        public static final String LOG_LEVEL = "log-level";
        
        public static final String MAP = "map";

        public static final String MATERIALIZED_WINDOW = "materializedwindow";

        public static final String MERGE = "merge";

        public static final String METRONOME = "metronome";

        /**
         * Same text as Tag.MODULE_REF, but declared as its own literal, so the two are changed
         * independently.
         */
        public static final String MODULE_REF = "module-reference";

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String OUTPUT_ADAPTER = "outputadapter";

        public static final String PARTITIONING_FIELD = "partitioning-field";

        public static final String PARTITIONING_KEY = "partitioning-key";

        public static final String PATTERN = "pattern";

        public static final String PORT = "port";

        public static final String POSTFIX = "postfix";

        public static final String PUBLIC = "public";

        public static final String PREFIX = "prefix";

        public static final String QUERY = "query";

        public static final String QUERY_TABLE = "querytable";

        public static final String SCOPE = "scope";

        public static final String SCHEMA = "schema";

        public static final String SEQUENCE = "sequence";

        public static final String SEQNUM = "seqnum";

        public static final String SELECTION = "selection";

        public static final String SETTER_EXPR = "setter-expression";

        public static final String SETTER_STREAM = "setter-stream";

        public static final String SPLIT = "split";

        public static final String STREAM = "stream";

        public static final String SUFFIX = "suffix";

        public static final String TABLE = "table";

        public static final String TIBCO_AMS = "tibco-ams";

        public static final String TYPE = "type";

        public static final String TYPE_NAME = "type-name";

        public static final String UNION = "union";

        public static final String UNLOCK = "unlock";

        public static final String VALUE = "value";

        public static final String ENCIPHERED = "enciphered";

        public static final String VERSION = "version";

        public static final String VISUAL_STATE = "visual-state";

        /**
         * The private constructor keeps Attr from being instantiated outside its own body; the
         * class is only a holder for static constants.
         */
        private Attr() {}
    }

    /**
     * Connection kinds. DYNAMIC_VARIABLE and ERROR_STREAM contain a space, so "dynamic variable"
     * never equals Tag.DYNAMIC_VARIABLE ("dynamic-variable"). The other entries have the same text
     * as constants in Attr but are separate declarations.
     */
    public class Connection {
        public static final String DYNAMIC_VARIABLE = "dynamic variable";

        public static final String ERROR_STREAM = "error stream";

        public static final String JDBC_TABLE = "jdbctable";

        public static final String LOCKSET = "lockset";

        public static final String QUERY_TABLE = "querytable";

        public static final String RELATION = "relation";

        public static final String STREAM = "stream";

        public static final String MATERIALIZED_WINDOW = "materializedwindow";

        private Connection() {}
    }

    /**
     * | <!ELEMENT target-list |
     * (action,selection,expressions?,item*)> | | ( | | <!ELEMENT action (CDATA)>
     * | CDATA = remove, include, replace, set, declare | | <!ELEMENT selection
     * (CDATA)> | <!ELEMENT expressions (CDATA)> | <!ELEMENT item (field,
     * type, expression)> | <!ELEMENT field (CDATA)> | | <!ELEMENT field
     * (name>, | prefix?, suffix?, selection) | )
     * 
     */
    public class TargetListParams {
        /**
         * Each action carries its lower-case XML spelling, which toString and getName both return.
         */
        public static enum Action {
            REMOVE("remove"),
            REPLACE("replace"),
            INCLUDE("include"),
            DECLARE("declare"),
            SET("set");

            /**
             * Set once in the constructor and final, so an action's XML text cannot change at run
             * time.
             */
            private final String name;

            private Action(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                // Returning the XML text means string concatenation writes "remove" rather than
                // "REMOVE". Enum.valueOf still matches constant names, so Action.valueOf("remove")
                // throws IllegalArgumentException; turning XML text back into an action means
                // comparing getName() across values().
                return this.getName();
            }

            /**
             * @return The string constant used to represent this action
             *         selection.
             */
            public String getName() {
                return name;
            }
        }

        /**
         * The literal upper-case word "CDATA", the same word the content-model sketch above uses
         * for text-only elements.
         */
        public static final String CDATA = "CDATA";

        /**
         * Same pattern as Action: ALL prints as "all" and NONE as "none", while valueOf expects
         * "ALL" or "NONE".
         */
        public static enum Selection {
            ALL("all"),
            NONE("none");

            private final String name;

            private Selection(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return this.getName();
            }

            /**
             * @return The string constant used to represent this field
             *         selection.
             */
            public String getName() {
                return name;
            }
        }
        
        /**
         * ACTION, EXPRESSIONS, ITEM, FIELD and SELECTION name child elements from the
         * content-model sketch above; the text inside ACTION is one of the Action names, and the
         * text inside SELECTION is one of the Selection names.
         */
        public static final String ACTION = "action";

        public static final String EXPRESSIONS = "expressions";

        public static final String FIELD = "field";

        public static final String ITEM = "item";

        public static final String NAME = "name";

        public static final String PREFIX = "prefix";

        /**
         * REMOVE, REPLACE and INCLUDE repeat the getName() text of the matching Action constants
         * as plain strings. No such string constants exist for DECLARE or SET, so those two are
         * spelled only through the enum.
         */
        public static final String REMOVE = "remove";

        public static final String REPLACE = "replace";

        public static final String SELECTION = "selection";

        public static final String INCLUDE = "include";

        public static final String SUFFIX = "suffix";
    }

    /**
     * Constants for the names of Query Table parameters, and their values.
     * 
     */
    public class QtParams {
        /**
         * The no-match constants that follow share the text "output-no-match-", which is
         * OUTPUT_NO_MATCH plus a hyphen, but they are written out as literals rather than built
         * from it.
         */
        public static final String ALL_ROWS = "all-rows";

        public static final String NO_MATCH_NONE = "output-no-match-none";

        public static final String NO_MATCH_NULLS = "output-no-match-null";

        public static final String NO_MATCH_EXLICIT = "output-no-match-explicit";

        /**
         * Five key parameter names in the order value, upper-bound operation, upper-bound value,
         * lower-bound operation, lower-bound value. The same strings appear again as KEY_VALUE
         * through KEY_LOWERBOUND_VALUE below, so code indexing this array depends on that order.
         */
        public static final String[] KEY_PARAMS = {"key-value",
            "key-upperbound-operation", "key-upperbound-value",
            "key-lowerbound-operation", "key-lowerbound-value"};

        public static final String EXPRESSION = "expression";

        public static final String FORCE = "force";

        public static final String IGNORE = "ignore";

        public static final String INPUT = "input";

        public static final String CURRENT = "current";

        public static final String TABLE = "table";

        public static final String NEW = "new";

        public static final String OLD = "old";

        public static final String OUTPUT = "output";

        public static final String OUTPUT_NO_MATCH = "output-no-match";

        public static final String PRIMARY_KEY = "primary-key";

        public static final String SECONDARY_KEY = "secondary-key";

        public static final String WHERE_EXPR = "where-expression";

        /**
         * INSERT, UPDATE, WRITE, READ and DELETE are the source values that ParamValue refers to,
         * so renaming one here also changes the matching ParamValue constant.
         */
        public static final String INSERT = "insert";
        public static final String UPDATE = "update";
        public static final String WRITE = "write";

        public static final String USE_LIMIT = "use-limit";

        /*
         * Criteria tag component attributes
         */

        public static final String LESS_THAN = "lt";

        /**
         * Together with LESS_THAN above, these five are two-letter comparison codes: "lt", "le",
         * "eq", "gt", "ge". EQUAL_NOT_NULL further down is a separate code written with
         * underscores.
         */
        public static final String LESS_THAN_EQUAL = "le";

        public static final String EQUAL = "eq";

        public static final String GREATER_THAN = "gt";

        public static final String GREATER_THAN_EQUAL = "ge";

        public static final String NONE = "none";

        public static final String READ = "read";

        public static final String OPERATION = "operation";

        public static final String WHERE = "where";

        public static final String DELETE = "delete";

        public static final String DELTA_ECHO_INPUT = "delta-echo-input";

        public static final String ORDER_BY_KEY_FIELD = "order-by-key-field";

        public static final String ORDER_BY_DIRECTION = "order-by-direction";
        
        public static final String QUERY_SCOPE = "query-scope";

        public static final String IF_WRITE_FAILS = "if-write-fails";

        public static final String DELTA_MODE = "delta-mode";

        public static final String DELTA_FLEX_MODE = "delta-flex-mode";

        public static final String NO_MATCH = "no-match";

        public static final String WRITE_TYPE = "write-type";

        public static final String NO_MATCH_MODE = "no-match-mode";

        public static final String OUTPUT_FIELD = "output-field";

        public static final String OUTPUT_VALUE = "output-value";

        public static final String ALL = "all";

        public static final String WILDCARD = "wildcard";

        /**
         * The constant name says preload mode, but the stored name is only "mode"; PRELOAD_FORMAT
         * is likewise just "format".
         */
        public static final String PRELOAD_MODE = "mode";

        public static final String PRELOAD_FORMAT = "format";

        /**
         * LOAD_FROM_RESOURCE_FILE holds "file", the same text as Attr.FILE, ParamName.FILE and
         * ParamValue.FILE, so a plain string comparison cannot tell these uses apart.
         */
        public static final String LOAD_FROM_RESOURCE_FILE = "file";

        public static final String LOAD_FROM_TEXT = "text";

        public static final String HEADER = "header";

        public static final String LIMIT = "limit";

        public static final String BEGIN = "begin";

        public static final String END = "end";

        public static final String LOWER = "lower";

        public static final String UPPER = "upper";

        public static final String OUTPUT_SELECTED = "output-selected";

        public static final String OUTPUT_EXPR = "output-expression";

        public static final String OUTPUT_EXPR_NAME = "output-expression-name";

        /**
         * KEY_FIELD, KEY_VALUE, OUTPUT_FIELD and OUTPUT_VALUE match what the helpers below
         * produce: suffixWithField("key") gives "key-field" and suffixWithValue("output") gives
         * "output-value".
         */
        public static final String KEY_FIELD = "key-field";

        public static final String KEY_VALUE = "key-value";

        /**
         * The bound names follow the pattern "key-" + side + "bound-" + part; for example,
         * suffixWithValue("key-upperbound") yields "key-upperbound-value", equal to
         * KEY_UPPERBOUND_VALUE.
         */
        public static final String KEY_UPPERBOUND_OPERATION = "key-upperbound-operation";

        public static final String KEY_UPPERBOUND_VALUE = "key-upperbound-value";

        public static final String KEY_LOWERBOUND_OPERATION = "key-lowerbound-operation";

        public static final String KEY_LOWERBOUND_VALUE = "key-lowerbound-value";

        /**
         * These private pieces are used only by the five helper methods below, so changing one
         * changes every name those helpers build.
         */
        private static final String PREFIX_DELTA = "delta-";

        private static final String PREFIX_DELTA_OUTPUT = "delta-output-";

        private static final String SUFFIX_FIELD = "-field";

        private static final String SUFFIX_VALUE = "-value";

        private static final String SUFFIX_PREFIX = "-prefix";
        
        /**
         * Uses underscores ("eq_not_null") where the other comparison codes are bare two-letter
         * words.
         */
        public static final String EQUAL_NOT_NULL = "eq_not_null";

        /**
         * Wraps the base on both sides. For "output" it returns "delta-" + "output" + "-prefix" =
         * "delta-output-prefix", the same text as ParamName.DELTA_OUTPUT_PREFIX; "input" gives
         * ParamName.DELTA_INPUT_PREFIX. A null base is concatenated as the text "null", giving
         * "delta-null-prefix", not an exception.
         */
        public static String asDeltaPrefix(String baseName) {
            return PREFIX_DELTA + baseName + SUFFIX_PREFIX;
        }

        /**
         * Adds only the leading part: "field" becomes "delta-output-field". Unlike asDeltaPrefix,
         * no "-prefix" is added at the end.
         */
        public static String prefixWithDeltaOutput(String baseName) {
            return PREFIX_DELTA_OUTPUT + baseName;
        }

        /**
         * Appends "-field": "key" becomes "key-field", equal to KEY_FIELD, and "output" becomes
         * "output-field", equal to OUTPUT_FIELD.
         */
        public static String suffixWithField(String baseName) {
            return baseName + SUFFIX_FIELD;
        }

        /**
         * Appends only "-prefix", with no leading "delta-": "delta-input" gives
         * "delta-input-prefix", the same result that asDeltaPrefix("input") returns.
         */
        public static String suffixWithPrefix(String baseName) {
            return baseName + SUFFIX_PREFIX;
        }

        /**
         * Appends "-value": "key" gives "key-value" (KEY_VALUE), and "key-lowerbound" gives
         * "key-lowerbound-value" (KEY_LOWERBOUND_VALUE).
         */
        public static String suffixWithValue(String baseName) {
            return baseName + SUFFIX_VALUE;
        }
    }

    /**
     * Constants for the names of parameters.
     */
    public class ParamName {
        public static final String ADVANCE = "advance";

        /**
         * AGG_EXPR_NAME equals suffixWithName(AGG_EXPR); the same pairing holds for EXPR and
         * EXPR_NAME and for GROUP_BY and GROUP_BY_NAME, but each is written out as a literal.
         */
        public static final String AGG_EXPR = "aggregate-expression";
        
        public static final String AGG_EXPR_NAME = "aggregate-expression-name";
        
        public static final String AUTOGEN_NOMATCH_PORT = "autogen-nomatch-port";

        public static final String CONNECTION = "connection";

        /**
         * CONNECTION_WHERE, the input and output internal and external names, use camelCase
         * instead of hyphens; these names must be matched with exactly this capitalisation.
         */
        public static final String CONNECTION_WHERE = "connectionWhere";

        public static final String DATA_DISTRIBUTION_POLICY_NAME = "data-distribution-policy-name";
        
        public static final String DATA_MAPPER_TYPE = "data-mapper-type";

        public static final String DATA_PARALLEL = "data-parallelism";

        public static final String DELTA_ACTION = "delta-action";

        public static final String DELTA_AGG_FUNCTION = "delta-aggregate-function";

        public static final String DELTA_EXPR = "delta-expression";

        public static final String DELTA_INPUT_PREFIX = "delta-input-prefix";

        public static final String DELTA_MODE = "delta-mode";

        public static final String DELTA_NAME = "delta-name";

        public static final String DELTA_OUTPUT_PREFIX = "delta-output-prefix";

        public static final String DESCRIPTION = "description";

        /**
         * The DIM_ names hold the same strings as the DIMENSION_ names declared near the end of
         * this class. Either set gives equal text, but only the DIMENSION_ set includes the
         * close-all, emit-all and emit-close-first predicates.
         */
        public static final String DIM_ADVANCE = "dimension-advance";

        public static final String DIM_EMIT = "dimension-emit";

        public static final String DIM_NAME = "dimension-name";

        public static final String DIM_OFFSET = "dimension-offset";

        public static final String DIM_PARTIAL = "dimension-partial";

        public static final String DIM_SIZE = "dimension-size";

        public static final String DIM_TYPE = "dimension-type";

        public static final String DIM_VALUE = "dimension-value";

        public static final String DIM_OPEN_PRED = "dimension-open-predicate";

        public static final String DIM_EMIT_PRED = "dimension-emit-predicate";

        public static final String DIM_CLOSE_PRED = "dimension-close-predicate";

        public static final String DIMENSION_DETAILS = "dimension-details";

        public static final String FIELD_NAME = "field-name";

        public static final String DROP_DELAYED_EVENTS = "drop-delayed";

        public static final String DYN_WINDOW_GROWTH = "dynamic-window-growth";

        public static final String EMIT_ON_COMPLETION = "emit-on-completion";

        public static final String EMIT_ALL_MATCHING_ROWS = "emit-all-matching-rows";

        public static final String EXPR = "expression";

        public static final String EXPR_NAME = "expression-name";

        public static final String FILE = "file";

        public static final String FULLY_QUALIFIED_NAME = "fully-qualified-name";

        /**
         * The GUI names below are built by joining this prefix to a suffix in constant
         * expressions, so GUI_X is "gui:x" and GUI_BENDS is "gui:bends". Java copies constant
         * variables like these into the code that uses them, so changing the prefix also means
         * rebuilding that code.
         */
        public static final String GUI_PREFIX = "gui:";

        /**
         * Evaluates to "gui:bends", the same text as GUI_BEND_PREFIX just below, which is written
         * as a separate literal rather than from GUI_PREFIX.
         */
        public static final String GUI_BENDS = GUI_PREFIX + "bends";

        public static final String GUI_COLOR = GUI_PREFIX + "color";

        public static final String GUI_HEIGHT = GUI_PREFIX + "height";

        public static final String GUI_WIDTH = GUI_PREFIX + "width";

        public static final String GUI_X = GUI_PREFIX + "x";

        public static final String GUI_Y = GUI_PREFIX + "y";

        /*
         * GUI Bend points
         */
        public static final String GUI_BEND_PREFIX = "gui:bends";

        public static final String GOAL_SCHEMA = "goal-schema";

        public static final String GROUP_BY = "group-by";

        public static final String GROUP_BY_NAME = "group-by-name";

        public static final String INDEX = "index";

        public static final String INDEX_TYPE = "index-type";

        public static final String INPUT_EXTERNAL_NAME = "inputExternalName";

        public static final String INPUT_INTERNAL_NAME = "inputInternalName";

        public static final String INTERVAL = "interval";

        public static final String ITERATE_NAME = "iterate-name";
        
        public static final String ITERATE_EXPR = "iterate-expr";
        
        public static final String ITERATE_COND = "iterate-cond";
        
        public static final String ITERATE_WHERE = "iterate-where";
        
        public static final String JAVA_CLASS = "javaclass";
        
        public static final String JDBC_SEND_NULL_TUPLE_PARAM = "send-null-tuple";

        public static final String JDBC_QUERY_TIMEOUT = "query-timeout-ms";

        public static final String JDBC_USE_CALLABLE_PARAM = "use-callable-statements";

        public static final String JDBC_OUTPUT_COLUMN_PARAM = "jdbc-output-column";

        public static final String JDBC_SQL_PARAM = "sql";

        /**
         * An alias defined from JDBC_OUTPUT_COLUMN_PARAM, so both names always hold
         * "jdbc-output-column".
         */
        public static final String JDBC_OUTPUT_COLUMN = JDBC_OUTPUT_COLUMN_PARAM;

        public static final String JOIN_BY = "join-by";

        public static final String KEY = "key";

        public static final String KEY_EXPR = "key-expression";

        /**
         * Taken from QtParams.KEY_FIELD ("key-field"), so query-table and general parameter code
         * share one spelling.
         */
        public static final String KEY_FIELD = QtParams.KEY_FIELD;

        public static final String KEY_SCHEMA = "key-schema";

        public static final String MAX_TUPLES_COUNT = "max-tuples-count";

        public static final String NUM_THREADS = "number-threads";

        public static final String ORDER_BY = "order-by";

        public static final String ORDER_FIELD = "order-field";

        public static final String ORDER_ON = "order-on";

        public static final String ORDER_ON_FIELD = "order-on-field";

        public static final String ORIGIN = "origin";

        public static final String OUTPUT = "output";

        public static final String OUTPUT_COUNT = "output-count";

        public static final String OUTPUT_EXTERNAL_NAME = "outputExternalName";

        public static final String OUTPUT_FIELD = "output-field";

        public static final String OUTPUT_FORMAT = "output-format";

        public static final String OUTPUT_GROUP_BY = "output-group-by";

        public static final String OUTPUT_INTERNAL_NAME = "outputInternalName";

        public static final String OUTPUT_LAST_TIME = "output-last-time-field";

        public static final String OUTPUT_NAME = "output-name";

        public static final String PARALLEL = "parallel";

        /**
         * The parallel-region queue names share the text "parallel-region-queue-" but each is a
         * full literal; none is built from PARALLEL or a helper.
         */
        public static final String PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY = "parallel-region-queue-data-distribution-policy";

        public static final String PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE = "parallel-region-queue-initial-buffer-size";

        public static final String PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE = "parallel-region-queue-max-buffer-size";

        public static final String PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES = "parallel-region-queue-max-outstanding-tuples";

        public static final String PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE = "parallel-region-queue-max-processing-batch-size";

        public static final String PARALLEL_REGION_QUEUE_STORAGE_METHOD = "parallel-region-queue-storage-method";

        public static final String PARALLEL_REGION_QUEUE_WAIT_STRATEGY = "parallel-region-queue-wait-strategy";

        public static final String PARTITION_BY = "partition-by";

        public static final String PASSES = "passes";

        public static final String PREDICATE = "predicate";

        public static final String PREPEND_JDBC = "prepend-jdbc-results";

        public static final String PRIMARY_INDEX_TYPE = "primary-index-type";

        public static final String REPLACEMENT_TYPE = "replacement-type";

        public static final String REPLICATED = "replicated";

        public static final String RESULT_SET = "result-set";

        public static final String SCHEMA = "schema";

        /**
         * Differs from SCHEMA only by its capital S; String.equals is case-sensitive, so "Schema"
         * and "schema" do not match.
         */
        public static final String CAPITAL_S_SCHEMA = "Schema";

        public static final String SEQ_ID = "sequence-id";

        public static final String SHARED = "shared";

        public static final String SHARED_TABLE = "shared-table";
        
        public static final String SLACK = "slack";

        public static final String SORT_RANGE = "sort-range";

        public static final String SORT_TYPE = "sort-type";

        public static final String SOURCE = "source";

        /**
         * Uses a colon separator like the GUI names, but it is not built from GUI_PREFIX and does
         * not start with "gui:".
         */
        public static final String START_WITH_APP = "start:state";

        public static final String STORAGE_METHOD = "storage-method";

        public static final String STRICT = "strict";

        public static final String STRICT_INPUT_SCHEMA = "strict-input-schemas";

        public static final String TEMPLATE = "template";

        public static final String TIMEOUT = "timeout";

        public static final String TIMESTAMP_FIELD = "timestamp-field";

        /**
         * The JDBC transaction isolation level to use for a transaction.
         */
        public static final String TRANSACTION_ISOLATION_LEVEL = "transaction-isolation-level";

        public static final String TRUNCATE = "truncate";

        public static final String TYPE = "type";

        public static final String WALL_TIMEOUT = "wall-timeout";

        public static final String VERSION = "version";
        
        public static final String WHERE = "where";

        public static final String UPDATE_EXPR = "update-expression";

        public static final String VALUE_EXPR = "value-expression";

        public static final String VISIBILITY = "visibility";

        public static final String WINDOW_SIZE = "window-size";
        
        public static final String WINDOW_BY = "window-by";

        /**
         * This does not refer to the value as much as it refers to the
         * expression used to compute the value
         */
        public static final String WINDOW_EXPR = "window-expression";

        public static final String WINDOW_TYPE = "window-type";

        /**
         * Private pieces used only by asLeft, asRight and suffixWithName.
         */
        private static final String PREFIX_LEFT = "left-";

        private static final String PREFIX_RIGHT = "right-";

        private static final String SUFFIX_NAME = "-name";

        /**
         * Same strings as the DIM_ constants above; for example, DIMENSION_NAME and DIM_NAME both
         * hold "dimension-name".
         */
        public static final String DIMENSION_NAME = "dimension-name";

        public static final String DIMENSION_TYPE = "dimension-type";

        public static final String DIMENSION_VALUE = "dimension-value";

        public static final String DIMENSION_OFFSET = "dimension-offset";

        public static final String DIMENSION_ADVANCE = "dimension-advance";

        public static final String DIMENSION_EMIT = "dimension-emit";

        public static final String DIMENSION_SIZE = "dimension-size";

        public static final String DIMENSION_PARTIAL = "dimension-partial";

        public static final String DIMENSION_OPEN_PRED = "dimension-open-predicate";

        public static final String DIMENSION_CLOSE_PRED = "dimension-close-predicate";

        public static final String DIMENSION_EMIT_PRED = "dimension-emit-predicate";

        public static final String DIMENSION_CLOSE_ALL_PRED = "dimension-close-all-predicate";

        public static final String DIMENSION_EMIT_ALL_PRED = "dimension-emit-all-predicate";

        public static final String DIMENSION_EMIT_CLOSE_FIRST = "dimension-emit-close-first";

        private ParamName() {}

        /**
         * Prepends "left-": asLeft("key") returns "left-key". A null base becomes "left-null"
         * through string concatenation.
         */
        public static String asLeft(String baseName) {
            return PREFIX_LEFT + baseName;
        }

        /**
         * Prepends "right-": asRight("key") returns "right-key", so the left and right names of a
         * pair differ only by their prefix.
         */
        public static String asRight(String baseName) {
            return PREFIX_RIGHT + baseName;
        }

        /**
         * Appends the suffix "-name" to the given base name.
         * 
         */
        public static String suffixWithName(String baseName) {
            // For example, suffixWithName(EXPR) returns "expression-name", equal to EXPR_NAME, and
            // suffixWithName("iterate") returns "iterate-name", equal to ITERATE_NAME.
            return baseName + SUFFIX_NAME;
        }

        /**
         * Certain parameters are numbered, so it's useful to be able to
         * suffix a dot name dot number, such as suffixWithNumber("client-mix",2)
         * =="client-mix.2".
         * 
         */
        public static String suffixWithNumber(String baseName, int number) {
            // The int is written in decimal with its sign, so 0 gives "client-mix.0" and -1 gives
            // "client-mix.-1"; no range check is made.
            return baseName + "." + number;
        }
    }

    /**
     * Constants from amongst the values used by XML attributes.
     * 
     */
    public class ParamValue {
        public static final String ADD = "add";

        /**
         * Stored in upper case with underscores, unlike the lower-case values around it; a
         * matching comparison must use the same case.
         */
        public static final String AUTOMATIC_MODULE_HOOKUP = "AUTOMATIC_MODULE_HOOKUP";

        public static final String BTREE = "btree";
        
        public static final String CLOSED = "closed";
        
        public static final String DISK = "disk";

        public static final String SHADOWING = "shadowing";

        public static final String EXPLICIT_SCHEMA = "explicit-schema";

        /**
         * The booleans are kept as the strings "false" and "true", so they are compared as text,
         * not as Boolean values.
         */
        public static final String FALSE = "false";

        public static final String FILE = "file";

        public static final String HASH = "hash";

        public static final String IGNORE = "ignore";

        public static final String INPUT = "input";

        public static final String INTERFACE = "interface";

        /**
         * @deprecated Use {@link #HEAP}.
         */
        @Deprecated
        public static final String MEMORY = "heap";

        public static final String MODULE = "module";

        public static final String NONE = "none";

        public static final String OPEN = "open";

        public static final String OUTPUT = "output";

        public static final String QUERY = "query";

        public static final String REMOVE = "remove";

        public static final String REPLACE = "replace";

        public static final String TRUE = "true";

        /**
         * READ through DELETE take their values from QtParams, so ParamValue and QtParams always
         * hold the same operation strings.
         */
        public static final String READ = QtParams.READ;

        public static final String WRITE = QtParams.WRITE;

        public static final String INSERT = QtParams.INSERT;
        
        public static final String UPDATE = QtParams.UPDATE;

        public static final String DELETE = QtParams.DELETE;

        public static final String PREDICATE = "predicate";

        /**
         * @deprecated Use {@link #TRANSACTIONAL_MEMORY}.
         */
        @Deprecated
        public static final String DTM = "transactional_memory";

        /**
         * Same text as the deprecated DTM above, so values written through either name compare
         * equal.
         */
        public static final String TRANSACTIONAL_MEMORY = "transactional_memory";

        /**
         * Same text ("heap") as the deprecated MEMORY above, so settings written under either name
         * read back as equal strings.
         */
        public static final String HEAP = "heap";

        private ParamValue() {}
    }

    /**
     * Element tag names. GUI_ABLE lists "box", "data", "module-reference", "output-stream",
     * "stream" and "window" as its own literals, matching BOX, DATA, MODULE_REF, OUTPUT_STREAM,
     * STREAM and WINDOW without referring to them.
     */
    public class Tag {
        public static final String ADD = "add";

        public static final String ANNOTATIONS = "annotations";
        
        public static final String ANNOTATION = "annotation";

        public static final String APPLICATION = "application";

        public static final String BINDING = "binding";

        public static final String BOX = "box";

        public static final String CLUSTERAWARE = "clusteraware";
        
        /**
         * The cluster-aware child tags do not repeat the "clusteraware" text;
         * CLUSTERAWARE_ACTIVE_PARTITION is just "partition", so these tags can only be told apart
         * by the element they appear in.
         */
        public static final String CLUSTERAWARE_ACTIVE_AVAILABILITY_ZONE = "active-availability-zone";
        
        public static final String CLUSTERAWARE_QUORUM_LOST = "quorum-lost";
        
        public static final String CLUSTERAWARE_ACTIVE_NODES = "active-nodes";
        
        public static final String CLUSTERAWARE_ACTIVE_PARTITIONS = "active-partitions";
        
        public static final String CLUSTERAWARE_ACTIVE_PARTITION = "partition";

        public static final String COMPONENT = "component";

        public static final String CONSTANT = "constant";

        public static final String DATA = "data";

        public static final String DATA_MAPPER = "data-mapper";

        public static final String DATA_REF = "dataref";

        public static final String DELTA = "delta";

        public static final String DYNAMIC_VARIABLE = "dynamic-variable";

        public static final String DYNAMIC_VARIABLES = "dynamic-variables";

        public static final String ELEMENT_TYPE = "element-type";

        public static final String ERROR = "error";

        public static final String ERROR_OUTPUT_STREAM = "error-output-stream";

        public static final String ERROR_INPUT_STREAM = "error-input-stream";

        public static final String EXPRESSION = "expression";

        public static final String EXPRESSIONS = "expressions";

        public static final String EXTENSION_POINT = "extension-point";

        public static final String FIELD = "field";

        public static final String IMPLEMENTS = "implements";

        public static final String IMPORT = "import";

        public static final String INCLUDE = "include";

        public static final String INDEX = "index";

        public static final String INDEX_TYPE = "index-type";

        public static final String INPUT = "input";

        public static final String INPUT_DATAREF = "input-dataref";

        public static final String INPUT_STREAM = "input-stream";

        public static final String INSTANCE = "instance";
        
        public static final String ITEM = "item";

        public static final String KEY = "key";

        public static final String LOAD_ROWS_ON_STARTUP = "load-rows-on-startup";

        public static final String MEMBER = "member";

        public static final String MEMORY_MODEL_SETTINGS = "memory-model-settings";

        /**
         * Tags that can be shown in the GUI.
         */
        public static final String[] GUI_ABLE = {"box", "data", "module-reference", "output-stream", "stream", "window"};

        public static final String MODIFY = "modify";

        public static final String MODULE = "module";

        /**
         * MODULE_PARAMETER holds "parameter" while PARAMETER below holds "param"; the two
         * constants name different tags.
         */
        public static final String MODULE_PARAMETER = "parameter";
        
        public static final String MODULE_REF = "module-reference";

        public static final String MULTIPLICITY = "multiplicity";

        public static final String NAMED_SCHEMAS = "named-schemas";

        public static final String NOTE_TARGET = "note-target";

        public static final String OUTPUT = "output";

        public static final String OUTPUT_DATAREF = "output-dataref";

        public static final String OUTPUT_STREAM = "output-stream";

        /**
         * The short form "param", distinct from MODULE_PARAMETER's "parameter" and from the
         * "parameter-" prefixed tags that follow.
         */
        public static final String PARAMETER = "param";

        public static final String PARAMETER_BINDINGS = "parameter-bindings";

        public static final String PARAMETER_DEF = "parameter-definitions";

        public static final String PARENT_SCHEMA = "parent-schema";

        public static final String PARENT_SCHEMAS = "parent-schemas";

        public static final String PRELOAD = "preload";

        public static final String PRIMARY_INDEX = "primary-index";

        public static final String PRIMARY_INDEX_TYPE = "primary-index-type";

        public static final String PRIMARY_KEY = "primary-key";

        public static final String PROPERTY = "property";

        public static final String REGION_DECL = "region-decl";

        public static final String REMOVE = "remove";

        public static final String REPLACE = "replace";

        public static final String RETURN = "return";

        public static final String SCHEMA = "schema";

        public static final String SHARED_TABLE = "shared-table";
        
        public static final String STREAM = "stream";

        public static final String STORAGE_METHOD = "storage-method";

        public static final String SUPPRESS_WARNING = "suppress-warning";

        public static final String SUPPRESS_ERROR = "suppress-error";

        public static final String TABLE_SCHEMA = "table-schema";

        public static final String TABLE_SCHEMAS = "table-schemas";

        public static final String TABLE_PARTITIONING = "table-partitioning";

        public static final String TARGET_LIST = "target-list";

        public static final String TYPE_METADATA = "type-metadata";

        public static final String WILDCARD = "wildcard";

        public static final String TABLE_EXPORT = "table-export";

        public static final String TRUNCATE = "truncate";

        public static final String WINDOW = "window";

        /**
         * The private constructor keeps Tag from being instantiated from outside; like the other
         * holders, it only carries static constants.
         */
        private Tag() {}
    }
}
