package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryServiceException;

public class ControlTools
{
    public static final String TOOL_QUERYHELPER = "directoryservices.QUERY_HELPER";
/**
 * returns the querhelper for the controls if present.
 * @param controls the controls to extract the QueryHelper from.
 * @return the QueryHelper held in the controls.
 * @throws DirectoryServiceException if the value cannot be read.
 */
    public static QueryHelper getQueryHelper(DirectoryControls controls)
        throws DirectoryServiceException
    {
        // Only the first value stored under TOOL_QUERYHELPER is returned. A value of any other
        // type fails the cast with ClassCastException.
        return (QueryHelper) controls.getValue(TOOL_QUERYHELPER, 0);
    }

    public static void addTool(
        String identifier,
        Object tool,
        DirectoryControls controls)
    {
        // getQueryHelper finds a QueryHelper only if it was added under TOOL_QUERYHELPER.
        controls.add(identifier, tool);
    }
}
