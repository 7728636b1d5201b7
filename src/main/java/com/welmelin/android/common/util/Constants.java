/*
 * Shared constant values: activity request codes, bundle and intent keys, content types and states
 * for composing notices, and option values for vCard loading.
 */
package com.welmelin.android.common.util;

public class Constants
{
    /**
     * Request codes 0 to 2 are distinct, so one result handler can tell which activity returned.
     */
    public final static int ACTIVITY_REQUESTCODE_LOGIN = 0;
    
    public final static int ACTIVITY_REQUESTCODE_LOGOUT = 1;
    
    public final static int ACTIVITY_REQUESTCODE_SETTINGS = 2;
    
    public final static String REMOTE_CONTACT_URI = "remoteContactUri";
    
    /**
     * The two chat types are told apart by these values, 0 and 1.
     */
    public final static int IMCHATTYPE_MSRP = 0;
    
    public final static int IMCHATTYPE_PAGER = 1;
    
    public static final int CONTACT_DISPLAYNAME_MAXLENGTH = 100;
    
    public static final String CONSTANT_ID = "ID";
    
    public static final String CONSTANT_NAME = "Name";
    
    public static final String CONSTANT_CLIENTTYPE = "clientType";
    
    public static final String CONSTANT_SIP_URI = "sipuri";
    
    public static final String CONSTANT_HELP_BUNLDE = "helpdate";
    
    public static final String CONSTANT_CONTACT_URI = "contacturi";
    
    public static final String CONSTANT_CONTACT_NAME = "contactname";
    
    public static final String CONSTANT_CONTACT_STATUS = "contactstatus";
    
    /**
     * The content type of text plain.
     */
    public static final String TEXT_CONTENT_TYPE = "text/plain";
    
    /**
     * The content type of pager isComposing.
     */
    public static final String IM_ISCOMPOSING_CONTENT_TYPE =
        "application/im-iscomposing+xml";
    
    /**
     * The pager isComposing active status.
     */
    public static final String IM_ISCOMPOSING_ACTIVE = "active";
    
    /**
     * The pager isComposing idle status.
     */
    public static final String IM_ISCOMPOSING_IDLE = "idle";
    
    public static final String SESSION_ID = "sessionid";
    
    /**
     * Works out to 102400, which is 100 × 1024.
     */
    public final static long AVATAR_MAX_SIZE = 100 * 1024;
    
    public final static int RESULT_CODE = 2;
    
    /**
     * The three vCard load options are plain uppercase strings compared as text.
     */
    public static final String XMPP_VCARDINITLOADTYPE_NONE = "NONE";
    
    public static final String XMPP_VCARDINITLOADTYPE_AVAILABLEONLY =
        "AVAILABLEONLY";
    
    public static final String XMPP_VCARDINITLOADTYPE_ALL = "ALL";
    
    /**
     * Generic key and value names for entries stored as key/value pairs.
     */
    public static final String COMMON_KEY = "KEY";
    
    public static final String COMMON_VALUE = "VALUE";
}
