/*
 * Holds the table of XML-RPC commands, each tied to its wire name, the role it needs and the
 * security action it maps to. A static map built at class load indexes the constants by wire name,
 * so byName can resolve an incoming command name to its constant. Callers then read the role and
 * the action from that constant.
 */
package com.melnodor.sb.client.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * XmlRpc commands with the role and security action each one requires.
 * @see Role
 * @see SecurityActions
 */
public enum XmlRpcCommands {
    /**
     * Each entry needs a distinct description, because the static block puts them in the map in
     * order and a repeated one would let the later constant replace the earlier one there.
     */
    ADD_CONTAINER("addContainer", Role.SBAdmin, SecurityActions.Administrate),
    ADD_DEPLOY("addDeploy", Role.SBAdmin, SecurityActions.Administrate),
    CHECK_LICENSE("checkLicense", Role.SBUser, SecurityActions.Status),
    CLEAR_EVAL_CACHE("clearEvalCache", Role.SBAdmin, SecurityActions.Administrate),
    DESCRIBE("describe", Role.SBUser, SecurityActions.Status),
    /**
     * Role and action are set independently of each other; drain pairs the base SBUser role with
     * Administrate, so neither field can be inferred from the other.
     */
    DRAIN("drain", Role.SBUser, SecurityActions.Administrate),
    /**
     * The Enqueue action's rewrite needs at least one argument and appends the first one, so a
     * call on stream default.in yields "Enqueue default.in".
     */
    ENQUEUE("enqueue", Role.SBUser, SecurityActions.Enqueue),
    FAST_FORWARD_TIME("fastForwardTime", Role.SBUser, SecurityActions.Status),
    GET_EVAL_CACHE_CONTENT("getEvalCacheContent", Role.SBUser, SecurityActions.Status),
    GET_TARGET_TIME("getTargetTime", Role.SBUser, SecurityActions.Status),
    GET_DUMP("getdump", Role.SBAdmin, SecurityActions.Administrate),
    GET_DYNAMIC_VARIABLES("getDynamicVariables", Role.SBUser, SecurityActions.Status),
    GET_LEADERSHIP_STATUS("getLeadershipStatus", Role.SBUser, SecurityActions.Status),
    GET_MAPPER_CACHE_CONTENT("getMapperCacheContent", Role.SBUser, SecurityActions.Status),
    GET_OPERATOR_PROPERTIES("getOperatorProperties", Role.SBUser, SecurityActions.Status),
    GET_OPERATOR_PROPERTY("getOperatorProperty", Role.SBUser, SecurityActions.Status),
    GET_SCHEMA_BY_HASH("getSchemaByHash", Role.SBUser, SecurityActions.Status),
    GET_SCHEMA_BY_NAME("getSchemaByName", Role.SBUser, SecurityActions.Status),
    GET_STREAM_PROPERTIES("getStreamProperties", Role.SBUser, SecurityActions.Status),
    GET_STREAM_PROPERTIES_BY_HASH("getStreamPropertiesByHash", Role.SBUser, SecurityActions.Status),
    GET_NAMES_FOR_CONTAINER("getNamesForContainer", Role.SBUser, SecurityActions.Status),
    INTERNAL_COMMAND("internalCommand", Role.SBAdmin, SecurityActions.Administrate),
    KILL_CONNECTIONS("killConnections", Role.SBAdmin, SecurityActions.Administrate),
    LIST_ENTITIES("listEntities", Role.SBUser, SecurityActions.Status),
    LIST_CONNECTIONS("listConnections", Role.SBAdmin, SecurityActions.Administrate),
    MANAGE_JDBC_CONNECTIONS("manageJdbcConnections", Role.SBAdmin, SecurityActions.Administrate),
    MODIFY_APPLICATION("modifyApplication", Role.SBAdmin, SecurityActions.Administrate),
    MODIFY_CONTAINER("modifyContainer", Role.SBAdmin, SecurityActions.Administrate),
    OPERATOR_STATUS("operatorStatus", Role.SBUser, SecurityActions.Status),
    /**
     * readTable, subscribe and unsubscribe all map to Dequeue, so their permission strings carry
     * the first call argument as the stream name.
     */
    READ_TABLE("readTable", Role.SBUser, SecurityActions.Dequeue),
    REMOVE_CONTAINER("removeContainer", Role.SBAdmin, SecurityActions.Administrate),
    GET_CONTAINER_TYPE("getContainerType", Role.SBAdmin, SecurityActions.Administrate),
    RESTART_OPERATORS("restartOperators", Role.SBAdmin, SecurityActions.Administrate),
    RESTART_CONTAINER("restartContainer", Role.SBAdmin, SecurityActions.Administrate),
    RESUME("resume", Role.SBAdmin, SecurityActions.Administrate),
    RESUME_OPERATORS("resumeOperators", Role.SBAdmin, SecurityActions.Administrate),
    SET_DYNAMIC_VARIABLE("setDynamicVariable", Role.SBUser, SecurityActions.Status),
    SET_LEADERSHIP_STATUS("setLeadershipStatus", Role.SBAdmin, SecurityActions.Administrate),
    SET_RUNTIME_PARAM("setRuntimeParam", Role.SBAdmin, SecurityActions.Administrate),
    SET_OPERATOR_PROPERTY("setOperatorProperty", Role.SBAdmin, SecurityActions.Administrate),
    SHUTDOWN("shutdown", Role.SBAdmin, SecurityActions.Administrate),
    SHUTDOWN_OPERATORS("shutdownOperators", Role.SBAdmin, SecurityActions.Administrate),
    STATUS("status", Role.SBUser, SecurityActions.Status),
    SUBSCRIBE("subscribe", Role.SBUser, SecurityActions.Dequeue),
    SUSPEND("suspend", Role.SBAdmin, SecurityActions.Administrate),
    SUSPEND_OPERATORS("suspendOperators", Role.SBAdmin, SecurityActions.Administrate),
    TAKE_EXCEPTION("takeException", Role.SBAdmin, SecurityActions.Administrate),
    TYPECHECK("typecheck", Role.SBUser, SecurityActions.Status),
    UNSUBSCRIBE("unsubscribe", Role.SBUser, SecurityActions.Dequeue);

    private final String description;
    private final Role role;
    /**
     * action is read directly, while role is read through getRole; both are fixed for each
     * constant.
     */
    public final SecurityActions action;

    /**
     * Filled once during class initialization, after all constants exist, and only read
     * afterwards, so lookups from any thread see the complete map.
     */
    private static final Map<String, XmlRpcCommands> byName = new HashMap<String, XmlRpcCommands>();
    static {
        for (XmlRpcCommands c : XmlRpcCommands.values()) {
            byName.put(c.getDescription(), c);
        }
    }

    private XmlRpcCommands(String description, Role role, SecurityActions action) {
        this.description = description;
        this.role = role;
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matching is exact and case-sensitive, so "getdump" gives GET_DUMP, while "getDump" or any
     * name not in the table returns null.
     */
    public static XmlRpcCommands byName(String name) {
        return byName.get(name);
    }

    /**
     * For a command that requires SBUser, both SBAdmin.hasRole and SBDeveloper.hasRole return true
     * on the result, because each of them names SBUser as its parent.
     */
    public Role getRole() {
        return role;
    }
}
