package com.sun.directoryservices.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * <code>DirectoryResponse</code> is a Service API class representing the response
 * from any directory operation.  A response carries a result code, localized
 * messages, optional sub-responses and operation specific result data.
 * When an operation fails with a <code>DirectoryServiceException</code>, the
 * <code>DirectoryServiceException.getDirectoryResponse()</code> method should be
 * called to determine the detailed response.
 */
public class DirectoryResponse implements Serializable
{
    private static final long serialVersionUID = 8854361343803864223L;
    public static final String LOOKUP_RESULT = "result.LOOKUP";
    public static final String SEARCH_RESULT = "result.SEARCH";
    public static final String AUTH_DN_RESULT = "result.AUTH_DN";
    public static final String USERSEARCH_DN_RESULT = "result.USERSEARCH_DN";
    public static final String PWDPOLICY = "response.PWDPOLICY";
    public static final String CONNCHECK_RESPONSE = "response.CONNCHECK";
    public static final String CONNTEST_RESPONSE = "response.TESTCONNECT";
    public static final String PWDUPDATE_RESPONSE = "response.PWDUPDATE";
    public static final String MODIFY_RESPONSE = "response.MODIFY";
    public static final String QUERY_RESPONSE = "response.QUERY";
    public static final String CONNECT_RESPONSE = "response.CONNECT";
    public static final String DISCONNECT_RESPONSE = "response.DISCONNECT";
    public static final String EXCEPTION_THROWN = "response.EXCEPTION";
    public static final String OPERATION_HOST = "response.HOST";
    public static final String DESCRIPTION = "response.DESCRIPTION";
    public static final String SERVICE_ID = "response.SERVICE_ID";
    public static final String SERVICE_VERSION = "response.SERVICE_VERSION";
    public static final int SUCCESS = 0;

    private int code;
    private String message;
    private String userMessage;
    /**
     * Both maps keep insertion order, which getLastFailure relies on for "last". Adding a second
     * sub-response under the same id in one map replaces the first.
     */
    private LinkedHashMap<String, DirectoryResponse> successfulSubOps = new LinkedHashMap<String, DirectoryResponse>();
    private LinkedHashMap<String, DirectoryResponse> failedSubOps = new LinkedHashMap<String, DirectoryResponse>();
    private DirectoryControls controls;
    /**
     * True only when message and userMessage were derived from the code. The explanation
     * constructor leaves it false, so that text survives setCode and getMessage(Locale).
     */
    private boolean isLocalized = false;
    /**
     * Transient, so result data is left out when this response is serialized. This includes any
     * exception stored under EXCEPTION_THROWN.
     */
    private transient TreeMap<String, Object> data = new TreeMap<String, Object>();
    private String responseId = null;
    /**
     * How the failed sub-responses decide the failure of the whole; null is FAST.
     */
    private FailControls.Fail failureMode = null;

    
    /**
     * DirectoryResponse constructor
     * 
     * @param responseCode 	- The return value from the protocol implementation for 
	 *				an operation.
     */
    public DirectoryResponse(int responseCode)
    {
        this.code = responseCode;
        
        // Gives the response its own controls, so initLocalizedMessage never reads null controls.
        this.controls = new DirectoryControls();
        initLocalizedMessage();
    }
    

    /**
     * DirectoryResponse constructor
     * 
     * @param controls 		- Controls used to determine the message locale.
	 *                              
	 * @throws DirectoryServiceException If any errors occur.
     */
    public DirectoryResponse(DirectoryControls controls)
    	throws DirectoryServiceException
    {
        this.code = SUCCESS;

        // Must not be null: initLocalizedMessage calls contains on it.
        this.controls = controls;
        initLocalizedMessage();
    }
    
    
    /**
     * DirectoryResponse constructor
     * 
     * @param responseCode 	- The return value from the protocol implementation for 
	 *				an operation.
     * @param controls 		- Controls used to determine the message locale.
	 *                              
	 * @throws DirectoryServiceException If any errors occur.
     */
    public DirectoryResponse(int responseCode, DirectoryControls controls)
    	throws DirectoryServiceException
    {
        this.code = responseCode;

        this.controls = controls;
        initLocalizedMessage();
    }
    
    
    /**
     * This is NOT a regular way to construct this object.  Do NOT use this method
     * unless there is a really compelling reason to do so.  The message given
     * here is not localized.
     * 
     * @param responseCode 	- The return value from the protocol implementation for 
	 *				an operation.
     * @param explanation 	- Explanation of the message
     * @param controls 		- Controls for this response.
     */
    public DirectoryResponse(int responseCode, String explanation, DirectoryControls controls)
    {
    	this.code = responseCode;

    	this.controls = controls;
    	this.message = explanation;
    	// Only the user message is looked up by code, with a null locale. The admin message stays
    	// the given explanation and isLocalized stays false.
    	this.userMessage = ResourceManager.getLocalUserMessage(code, null);
    }
    
    
    /**
     * Initialize the Localized messages and userMessage.
     * 
     */
    private void initLocalizedMessage()
    {
        // Stays null when the locale control is absent or cannot be read. That failure is only
        // logged, so construction does not fail because of it.
        Locale locale = null;

        if (controls.contains("service.LOCALE")) {
            try {
                // The control value must be a Locale; any other type fails the cast, and that
                // failure is not caught here.
                locale = (Locale)controls.getValue("service.LOCALE", 0);
            } catch (DirectoryServiceException e) {
                Logger.FINER.log(this, "Failed to get locale for response : {0}", e.toString());
            }
        }
        message = ResourceManager.getLocalAdminMessage(code, locale);
        userMessage = ResourceManager.getLocalUserMessage(code, locale);        
        isLocalized = true;
    }
    

    /**
     * Get the result code of the operation.
     * 
     * @return int  - The result code
     */
    public int getCode() 
    {
        return code;
    }
    
    
    /**
     * Set the result code of the operation.  
     * DO NOT USE THIS METHOD!!!!  If you change any properties after initialization, 
     * you will mostly likely make things much more difficult than they need to be.
     * Add a response value via the method DirectoryResponse.addResultData.
     */
    public void setCode(int code) 
    {
        this.code = code;
        // Messages are re-derived only when they came from the code, so an explanation given to
        // the four-argument constructor is kept.
        if (isLocalized) {
            initLocalizedMessage();
        }
    }
    


    /**
     * Get the id for this response from the parent DirectoryResponse, if applicable.
     * @return String	- The unique identifier from the parent.  <code>Null</code>
     * 			means it was not added to a parent.
     */
    public String getResponseId()
    {
        return responseId;
    }
    
    
    /**
     * DO NOT USE THIS METHOD! This is used internally to set the id of this
     * DirectoryResponse object assigned by the parent DirectoryResponse.
     * @param responseId
     */
    public void setResponseId(String responseId)
    {
        this.responseId = responseId;
    }


    /**
     * Returns the internationalized message from getCode().
     * @return String   - A localized message
     */
    public String getMessage()
    {
        // Code -1 is the generic failure code. With exactly one failed sub-response, its message
        // is used instead, recursively down a single-failure chain. With two or more, the general
        // message is returned.
        if (isLocalized && (code == -1) && (failedSubOps.size() == 1)) {
            // Don't return the general error message if only a single operation failed.
            return (getFailedResponses())[0].getMessage();
        } 
        return message;
    }
    
    
    /**
     * Returns the internationalized message from getCode() for
     * the specified locale.
     * @param locale
     * @return String   - A localized message
     */
    public String getMessage(Locale locale)
    {
        int errorCode = code;
        
        // An unlocalized response returns its explanation whatever locale is asked for.
        if (! isLocalized) {
            return message;
        }
        
        // Only the failed sub-response's code is used here. Unlike getMessage(), this does not
        // descend further into that sub-response's own failures.
        if ((code == -1) && (failedSubOps.size() == 1)) {
            // Don't return the general error message if only a single operation failed.
            DirectoryResponse[] subops = getFailedResponses();
            errorCode = subops[0].getCode();
        } 
        return ResourceManager.getLocalAdminMessage(errorCode, locale);
    }
    
    
    /**
     * Returns the end user message from getCode().
     * @return String   - A localized message
     */
    public String getEndUserMessage()
    {
        if (isLocalized && (code == -1) && (failedSubOps.size() == 1)) {
            // Don't return the general error message if only a single operation failed.
            return (getFailedResponses())[0].getEndUserMessage();
        }
        return userMessage;
    }
    

    /**
     * Returns the end user message from getCode() for the specified locale.
     * @param locale
     * @return String   - A localized message
     */
    public String getEndUserMessage(Locale locale)
    {
        int errorCode = code;
        
        // Unlike getEndUserMessage(), there is no isLocalized check, so the message is always
        // looked up by code.
        if ((code == -1) && (failedSubOps.size() == 1)) {
            // Don't return the general error message if only a single operation failed.
            DirectoryResponse[] subops = getFailedResponses();
            errorCode = subops[0].getCode();
        }
        return ResourceManager.getLocalUserMessage(errorCode, locale);
    }
    

    /**
     * Add a sub-response to this object.  The id of the sub response must
     * be unique amongst the children of this response.  You should not use
     * one of the constant values defined in <code>DirectoryResponse</code> for 
     * this id.  If you need to add two complex responses corresponding these
     * constant values, use prefixes and/or suffixes.
     * 
     * @param id	- The unique identifier for this response.
     * @param response	- The response object to add to this one.
     */
    public void addResponse(String id, DirectoryResponse response)
    {
        // The child keeps the id it was filed under.
        response.setResponseId(id);
        // Classified by the child's code at the time it is added. Changing the child's code later
        // does not move it to the other map.
        if (response.isSuccess()) {
            successfulSubOps.put(id, response);
        } else {
            failedSubOps.put(id, response);
        }
    }
    
    
    /**
     * Get a sub-response for a specific sub-request.
     * @param id
     * @return DirectoryResponse
     */
    public DirectoryResponse getResponse(String id)
    {
        // If the same id sits in both maps, the successful one is returned.
        if (successfulSubOps.containsKey(id)) {
            return successfulSubOps.get(id);
        }
        else 
            return failedSubOps.get(id);
    }


    /*
     * Get an array containing all sub-responses for this response: the successful
     * ones first, then the failed ones, each in the order they were added.
     * @return DirectoryResponse[] array of all sub-responses.
     */
    public DirectoryResponse[] getAllResponses()
    {
        ArrayList<DirectoryResponse> temp = new ArrayList<DirectoryResponse>();
        
        for (String responseId : successfulSubOps.keySet()) {
            temp.add(successfulSubOps.get(responseId));
        }
        
        for (String responseId : failedSubOps.keySet()) {
            temp.add(failedSubOps.get(responseId));
        }

        return temp.toArray(new DirectoryResponse[temp.size()]);
    }


    /*
     * Get an array containing all failed sub-responses for this response.
     * @return DirectoryResponse[] array of all failed sub-responses.
     */
    public DirectoryResponse[] getFailedResponses()
    {
        ArrayList<DirectoryResponse> temp = new ArrayList<DirectoryResponse>();
        
        for (String responseId : failedSubOps.keySet()) {
            temp.add(failedSubOps.get(responseId));
        }

        return temp.toArray(new DirectoryResponse[temp.size()]);
    }
    

    /*
     * Get an array containing all successful sub-responses for this response, in the order
     * the sub-responses were added.
     * @return DirectoryResponse[] array of all succesful sub-responses.
     */
    public DirectoryResponse[] getSuccessfulResponses()
    {
        ArrayList<DirectoryResponse> temp = new ArrayList<DirectoryResponse>();
        
        for (String responseId : successfulSubOps.keySet()) {
            temp.add(successfulSubOps.get(responseId));
        }
        
        return temp.toArray(new DirectoryResponse[temp.size()]);
    }

    
    
    /**
     * Determine the lowest level failure in this response.
     * 
     * @param level 		- The level of the response from which to work
     * @return DirectoryResponse The last failed sub-response at the given level.
     *				Returns this response if it failed without failed
     *				sub-responses, and null if it succeeded without any.
     */
    public DirectoryResponse getLastFailure(int level)
    {
        // The order of these checks matters. A failure with no sub-responses, or with only
        // successful ones, is itself the lowest failure. A success without failed children yields
        // null. Every other case descends into the last failed child, even when this response
        // succeeded.
        if (!isSuccess() && !isMultiResponse()) {
            return this;
        }
        if (!isSuccess() && !hasFailure()) {
            return this;
        }
        if (isSuccess() && !isMultiResponse()) {
            return null;
        }
        if (isSuccess() && !hasFailure()) {
            return null;
        }
        DirectoryResponse failedResponse;
        DirectoryResponse[] temp = getFailedResponses(); 
        failedResponse =  temp[temp.length - 1];
        // Level 0 returns the last failed child, and each extra level descends once more. A leaf
        // reached early returns itself. Example: getLastFailure(1) on A, whose last failed child B
        // has last failed child C, returns C.
        if (level == 0) {
            return failedResponse;
        }
        
        level--;
        return failedResponse.getLastFailure(level);
    }
    
    
    /**
     * Sets how the failed sub-responses decide the failure reported by getFailure.
     * @param failureMode
     */
    public void setFailureMode(FailControls.Fail failureMode)
    {
        this.failureMode = failureMode;
    }


    /**
     * The failed sub-response that stands for the failure of this response under its failure
     * mode: the first (FAST, the default), the last (LAST), the first only when nothing succeeded
     * (SAFE), else null.
     * @return DirectoryResponse
     */
    public DirectoryResponse getFailure()
    {
        return new FailControls<DirectoryResponse>(
            (failureMode == null) ? FailControls.Fail.FAST : failureMode,
            failedSubOps.values(), successfulSubOps.values()).getFail();
    }
    
    
     /**
     * Add the result from the operation to the map.  All 'plugin' developers
     * need to use key constants defined in <code>DirectoryResponse</code> to
     * comply with the storage schema for an operation.
     * 
     * @param key				- The key associated with the value
     * @param value				- A data value associated with params used during
     *					the operation.
     */
    public void addResultData(String key, Object value)
    {
        // TreeMap orders keys naturally and rejects a null key. Adding the same key again replaces
        // the earlier value.
        data.put(key, value);
    }
    
    
    /**
     * Get the result data associated with a specific request
     * 
     * @param key		- Operation specific parameter or result type
     * @return Object
     */
    public Object getResultData(String key)
    {
        return data.get(key);
    }
    
    
    /**
     * Get a copy of the map of the data stored for the result.
     * @return Map
     */
    public Map getAllResultData()
    {
        // Shallow copy: the map is new, but its values are the same objects.
        return (Map)data.clone();
    }
    
    
    /**
     * Determines if the operation was successful.
     * Useful for single-level (non-nested) responses.
     * @return boolean 	- <code>True<code> if operation was successful.
     */
    public boolean isSuccess()
    {
        // Only code 0 counts as success; -1 and every other code is a failure.
        return (code == DirectoryResponse.SUCCESS);
    }
    
    
    /**
     * Determines if this (parent) operation has failed child operations.
     * Useful for nested response failures.
     * @return boolean 	- <code>True<code> if there are failed child operations.
     */
    public boolean hasFailure()
    {
        return !failedSubOps.isEmpty();
    }
    
    
    /**
     * Determines if the operation has one or more nested responses.  This does
     * not say whether or not any of the nested response were successful/failed,
     * only that there are sub responses.
     * 
     * @return boolean	- <code>True<code> if there are nested responses.
     */
    public boolean isMultiResponse()
    {
        return !successfulSubOps.isEmpty() || !failedSubOps.isEmpty();
    }


    /**
     * Generate a string suitable for display.
     */
    @Override
    public String toString()
    {
        // getMessage() may come from a single failed sub-response, so the message shown can belong
        // to a different code than the one printed.
        return "DirectoryResponse(" + "code=" + code + ",message='" + 
                (getMessage() != null ? getMessage() : "")  + "')";
    }


    /**
     * The result data is not serialized, so a deserialized response starts with an empty map.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        data = new TreeMap<String, Object>();
    }
}
