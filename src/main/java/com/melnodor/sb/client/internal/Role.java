/*
 * Roles form a parent chain rooted at a role that is its own parent, and hasRole climbs that
 * chain, so SBAdmin has SBUser but SBUser does not have SBAdmin.
 */
package com.melnodor.sb.client.internal;

/**
 * @see SecurityActions
 * @see XmlRpcCommands
 */
public enum Role {
    SBUser,
    SBAdmin(SBUser),
    SBDeveloper(SBUser);
    
    private final Role parentRole;
    
    private Role() {
        parentRole = this;
    }
    
    private Role(Role parentRole) {
        this.parentRole = parentRole;
    }
    
    
    public boolean hasRole(Role role) {
        if(equals(role)) {
            return true;
        } else if(parentRole != this) {
            return parentRole.hasRole(role);
        }
        return false;
    }
}
