package com.melnodor.sb;

/**
 * This interface exists to provide access to any <b>new</b> StreamBaseException codes that have 
 * yet to be placed on the {@link Constants.ExceptionCode ExceptionCode} enumeration.
 */
public interface ExceptionCodes {
    /** 
     * Code for a new message that has no specific code yet.
     */
    public static String SB_NEW_MESSAGE_CODE = "SB-NEW-0000";

    /** 
     * Code returned when the high availability subsystem is passed a bad method.
     * 
     */
    public static String SB_HA_BAD_METHOD = "SB-HA-0001";
    
    /** 
     * Code returned when the container controller is passed a 
     * control stream event before it has been started. 
     */
    public static String SB_CONT_NOT_STARTED = "SB-CT-0000";
    
    /** 
     * Generic exception thrown for a dynamic variable-related error. 
     * This could mean an unsupported dynamic variable type, dynamic 
     * variable not found, etc.
     */
    public static String SB_DYNAMIC_VARIABLE = "SB-DYNVAR-0000";
    
    /** 
     * Generic exception thrown for a common constant-related error. 
     * This could mean a bad constant type, constant not found, etc.
     */
    public static String SB_CONSTANT = "SB-CONSTANT-0000";
}
