/*
 * Turns security actions into permission strings in two ways. Rewrite builds the string for one
 * call from that call's arguments. Setup expands a parsed action spec into the strings it adds to
 * a caller's collection. Enqueue and Dequeue are scoped to a stream, while Administrate and Status
 * use just their bare name.
 */
package com.melnodor.sb.client.internal;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.List;

/**
 * @see Role
 * @see XmlRpcCommands
 */
public enum SecurityActions {
    Administrate,
    Status,
    Enqueue {
        @Override
        public String rewrite(List<String> args) {
            return includeStreamName(this, args);
        }
        
        @Override
        public void setup(String[] args, Collection<String> actions)
                throws StreamBaseException {
            setupStream(this, args, actions);
        }
    },
    Dequeue {
        @Override
        public String rewrite(List<String> args) {
            return includeStreamName(this, args);
        }
        
        @Override
        public void setup(String[] args, Collection<String> actions)
            throws StreamBaseException {
            setupStream(this, args, actions);            
        }
    };
    
    public String rewrite(List<String> args) {
        return name();
    }
    
    public void setup(String[] args, Collection<String> actions) throws StreamBaseException {
        actions.add(name());
    }
    
    /**
     * Throws IllegalArgumentException when Util.isEmpty reports the list empty, and ignores every
     * argument after the first, so ["default.in", "x"] gives "Enqueue default.in".
     */
    private static String includeStreamName(SecurityActions action, List<String> args) {
        if(Util.isEmpty(args)) {
            throw new IllegalArgumentException(Msg.format(
                    "Action: {0} must have at least 1 param", action.name()));
        }
        return action.name() + " " + args.get(0);
    }

    /**
     * Needs exactly two entries with a dotted second one, so {"Dequeue", "default.out"} adds
     * "Dequeue system.control", "Dequeue default.out" and "Status", and a stream action always
     * brings the control stream and Status along.
     */
    private static void setupStream(SecurityActions action, String[] args, Collection<String> actions) throws StreamBaseException {
        if(args.length != 2) {
            throw new StreamBaseException(
                    Msg.format("Invalid action {0}, must have 2 args got {1}", args[0], args.length));
        }
        if(args[1].indexOf(".") < 0) {
            throw new StreamBaseException(
                    Msg.format("Invalid action {0}: Stream names must contain container names", Util.quote(args[1])));
        }
        actions.add(action.name() + " system.control");
        actions.add(action.name() + " " + args[1]);
        actions.add(Status.name());
    }

}
