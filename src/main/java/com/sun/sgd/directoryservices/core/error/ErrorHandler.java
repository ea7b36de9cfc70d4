package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The <code>ErrorHandler</code> class is responsible for
 * finding and carrying out instructions (actions) for handling certain
 * listed exceptions.  Error handler property files are used to configure the
 * ErrorHandler.
 * <p>
 * In the event of a handled exception, the error handler returns a required action that
 * the code initially signaling the error is required to handle.
 * <p>
 * Some of the relevant core concepts with respect to the error handler are:
 *   - The maps are read from the given resource unless the controls provide
 *     ready-made tree maps, which then take precedence.
 *   - There are two maps: a shortcut map, which maps an exception directly to a
 *     RequiredAction, and an error action map, which maps an exception to an
 *     ErrorAction class that is invoked.
 *   - The key of an entry is an exception class name, optionally followed by
 *     " : " and a regular expression that is matched against the message of the
 *     exception (or one of its causes). If the expression is omitted from an entry,
 *     the given action for the key is done on a class match.
 *
 * <p>
 * An example entry in an error handler property file could look as follows:
 * <blockquote>
 * <code>javax.naming.AuthenticationException -> com.sun.sgd.directoryservices.core.error.InvalidCredentialsAction</code>
 * </blockquote>
 *
 */
public class ErrorHandler {

    /**
     * Cap on how many causes getRootCause adds to its memo list before it stops walking.
     */
    public static final int MAX_ERROR_CHAIN_LENGTH = 10;
    public static final String SHORTCUT_MAP = "errorhandler.ERROR_SHORTCUT_MAP";
    public static final String ERROR_MAP = "errorhandler.ERROR_ACTION_MAP";
    public static final String SERVER_NAME = "errorhandler.SERVER_NAME";
    public static final String SERVICE_ID = "errorhandler.SERVICE_ID";
    public static final String AUTH_CREDENTIAL = "errorhandler.AUTH_CREDENTIAL";

    /**
     * An enum that represents the actions the error handler wants to signal the
     * calling code to do.
     */
    public enum RequiredAction {

        RECONNECT, /* -> reconnect when complete */
        RETRY,     /* -> retry the current operation */

        QUIT;      /* -> do nothing */

        /**
         * If the Action has failed, this should be set so the caller knows exactly what error code to set into a DirectoryResponse.
         */
        private DirectoryResponse failure = null;

        /**
         * If the Action has failed, then the caller can check what the DirectoryResponse the action was trying to build.
         * @return the failure response for this action
         */
        public DirectoryResponse getFailureResponse() {
            return failure;
        }

        /**
         * set the failure response
         * @param response
         */
        public void setFailureResponse(DirectoryResponse response) {
            // The field belongs to the enum constant, so a response set here is shared by every
            // caller using that constant until it is set again.
            failure = response;
        }
    }

    /**
     * The outer key is an exception class name and the inner key a message regex, with "" for a
     * class-only entry. TreeMap key order decides which entry is tried first.
     */
    private TreeMap<String, TreeMap<String, RequiredAction>> shortcutMap
            = new TreeMap<String, TreeMap<String, RequiredAction>>();

    private TreeMap<String, TreeMap<String, ErrorAction>> errorMap
            = new TreeMap<String, TreeMap<String, ErrorAction>>();

    /**
     * Constructor which assembles a prioritized collection of tree maps
     * which are then iterated to find an appropriate ErrorAction to run given an exception.
     * <p>
     * @param  errorFile the error map file to use
     * @param  controls a caching directory control collection
     */
    public ErrorHandler(String errorFile, DirectoryControls controls) throws DirectoryServiceException {

        try  {
            ResourceManager manager = ResourceManager.getManager(ErrorHandler.class);

            // Maps supplied through controls replace the file entirely and are used as-is, without
            // parsing.
            if(controls.contains(SHORTCUT_MAP)) {
                this.shortcutMap = (TreeMap) controls.get(SHORTCUT_MAP).get();
            }
            else {
                String[] mapLines = manager.getStringArray(errorFile, "ERROR_SHORTCUT_MAP");
                if (mapLines != null) constructMap(this.shortcutMap, mapLines);
            }

            if(controls.contains(ERROR_MAP)) {
                this.errorMap = (TreeMap) controls.get(ERROR_MAP).get();
            }
            else {
                String[] mapLines = manager.getStringArray(errorFile, "ERROR_ACTION_MAP");
                if (mapLines != null) constructMap(this.errorMap, mapLines);
            }
        }
        catch (Exception ex) {
            // Errors are logged, not thrown. A handler that failed to load keeps whatever maps it
            // has, and every error it cannot match ends in QUIT.
            Logger.WARNING.log(this, "Failed to initialize ErrorHandler", ex);
        }
    }

    /**
     * A method which accepts an exception and inspects it to see if it can find a handler
     * for the exception or its causes.
     * <p>
     * @param  causalException the exception that caused this handler to be needed
     * @param  controls an extant set of caching controls that will be used to check for
     *         properties that could be used as part of the action
     * @return the RequiredAction that should be performed by the call stack
     * @throws DirectoryServiceException if there is any trouble running actions
     */
    public RequiredAction handleError(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {
        Logger.FINE.log(this, "Processing {0}", causalException.toString());
        Logger.FINEST.log(this, "Handling error: ", causalException);

        // Shortcut entries are checked first and win over the error action map even when both
        // match.
        RequiredAction action = getShortcutAction(causalException);

        if (action != null) {
            Logger.FINE.log(this, "Shortcut {0} for error {1}", new Object[]{action, causalException.toString()});
            return action;
        }

        ErrorAction errorAction = getErrorAction(causalException);

        // Didn't find any documented errors for this, so we fall back to just quitting.
        if (errorAction != null) {
            Logger.FINE.log(this, "Invoking " + errorAction.toString() + " for {0}", causalException.toString());
            // The action may throw instead of returning, and that exception propagates to the
            // caller.
            action = errorAction.invoke(causalException, controls);
        }
        else {
            Logger.FINE.log(this, "No action for {0}, quitting", causalException.toString());
            action = RequiredAction.QUIT;
        }
        
        return action;
    }

    /**
     * Attempt to cast a string representation of a class into a real Class object
     * @param className
     */
    private Class getClassForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            Logger.FINE.log(this,"ErrorHandler failed to find class {0} : {1}",new Object[]{ className, e.toString()});
            // Returning null means the entry for this name never matches, because
            // CauseChain.contains(null) is false.
            return null;
        }
    }


    /**
     * Walks entries in class-name order. The first class whose pattern matches the message of one
     * of its instances in the chain wins. Otherwise the class-only ("") entry of the first
     * matching class that has one is used.
     */
    private RequiredAction getShortcutAction(Exception causalException) {
        RequiredAction action = null;
        RequiredAction wildCardAction = null;

        CauseChain causeChain = new CauseChain(causalException);

        for(Map.Entry<String, TreeMap<String, RequiredAction>> entry : shortcutMap.entrySet()) {
            String key = entry.getKey();
            Class cls = getClassForName(key);

            if(!causeChain.contains(cls)) continue;

            TreeMap actionSubMap  = shortcutMap.get(key);
            // Instances are tried from the root cause outward.
            for(Throwable t : causeChain.getAllOfType(cls)) {
                action = (RequiredAction)mapMessageToAction(actionSubMap, t.getMessage());
                if(action != null) break;
            }
            if(action == null && wildCardAction == null) {
                // Only the first wildcard found is kept, so an earlier key's class-only entry
                // beats a later one's.
                wildCardAction = (RequiredAction)mapMessageToAction(actionSubMap, null);
            }
            if(action != null) break;
        }
        if(action != null) return action;
        if(wildCardAction != null) return wildCardAction;

        Logger.FINEST.log(this, "No shortcut action defined for: {0}", causalException.toString());
        return null;
    }


    /**
     * Add an entry to the overall error tree map under construction.
     * @param errMap
     * @throws Exception
     */
   private void addMapping(TreeMap errMap, String errorClassName, String regexp, String actionClassName) throws Exception {
       TreeMap<String, Object> actionSubMap = null;
       if(errMap.containsKey(errorClassName)) {
           actionSubMap = (TreeMap<String, Object>) errMap.get(errorClassName);
       }
       else {
           actionSubMap = new TreeMap<String, Object>();
       }

       // The target map is chosen by identity, so only this.errorMap or this.shortcutMap should be
       // passed. Any other map stores the raw action class name.
       if(errMap == errorMap) {
           // One ErrorAction instance is created per entry at load time through its no-arg
           // constructor, and it is shared by every later error it handles.
           actionSubMap.put(regexp, (ErrorAction) Class.forName(actionClassName).newInstance());

           errMap.put(errorClassName, actionSubMap);
       }
       else if (errMap == shortcutMap) {
           try {
               // The right-hand side must be an exact RequiredAction name such as RETRY. Unknown
               // names are logged and the entry is dropped.
               actionSubMap.put(regexp, RequiredAction.valueOf(actionClassName));
               errMap.put(errorClassName, actionSubMap);
           } catch (IllegalArgumentException ex) {
               // Trying to instantiate an unknown action, This should NOT be reached
               Logger.FINEST.log(this, "Failed to find shortcut action of {0}", actionClassName);
           }
       }
       else {
            // shouldnt get here.
            Logger.FINEST.log(this, "Unknown map, adding anyway");
            actionSubMap.put(regexp, actionClassName);
            errMap.put(errorClassName, actionSubMap);
       }
    }

    /*
     * Regular action invoking
     */

   /**
     * This method accepts the exception and determines the
     * appropriate requiring action.
     * @param causalException the <code>Exception</code> that was handled.
     * @return action to be performed
     */
    private ErrorAction getErrorAction(Exception causalException) {
        // Uses the same matching rules as getShortcutAction, but yields an ErrorAction to invoke.
        ErrorAction action = null;
        ErrorAction wildCardAction = null;

        CauseChain causeChain = new CauseChain(causalException);

        for(Map.Entry<String, TreeMap<String, ErrorAction>> entry : errorMap.entrySet()) {
            String key = entry.getKey();
            Class cls = getClassForName(key);

            if(!causeChain.contains(cls)) continue;

            TreeMap actionSubMap  = errorMap.get(key);

            for(Throwable t : causeChain.getAllOfType(cls)) {
                action = (ErrorAction)mapMessageToAction(actionSubMap, t.getMessage());
                if(action != null) break;
            }
            if(action == null && wildCardAction == null) {
                wildCardAction = (ErrorAction)mapMessageToAction(actionSubMap, null);
            }
            if(action != null) break;
        }
        if(action != null) return action;
        if(wildCardAction != null) return wildCardAction;

            Logger.FINEST.log(this, "No action defined for {0} : \"{1}\"", new Object[]{causalException.getClass(), causalException.getMessage()});
            return null;
    }

    private Object mapMessageToAction(TreeMap<String,Object> actionSubMap, String message) {
        Object bestAction = null;

         // A missing or empty message can only use the class-only entry. With a message, the ""
         // key compiles to an empty pattern that never matches, so the class-only entry is not
         // used here.
         if(message == null || message.length() == 0) return actionSubMap.get("");
         for(Map.Entry<String, Object> entry : actionSubMap.entrySet()) {
             String regexp = entry.getKey();
             try {
                 Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
                 Matcher matcher = pattern.matcher(message);

                 // matches() requires the whole message to match, and DOTALL lets "." cross line
                 // breaks. When several patterns match, the last one in key order wins.
                 if(matcher.matches()) {
                     bestAction = actionSubMap.get(regexp);
                 }
             }
             catch (PatternSyntaxException ex) {
                 // A bad pattern is skipped without failing, and the remaining patterns are still
                 // tried.
                 Logger.FINE.log(this, "Invalid pattern syntax \"{0}\" : {1}", new Object[]{regexp, ex});
             }
         }
        return bestAction;
    }

    //Returns the root cause using the causalErrors list as the memo
    public static Throwable getRootCause(Throwable causalError, List<Throwable> causalErrors) {
        // Stops at a self-cause, a repeated cause, or once the list holds 10 entries. Example: A
        // caused by B caused by C, with an empty list, returns C and leaves [B, C] in the list.
        Throwable rootCause = causalError.getCause();

        if (rootCause == causalError || rootCause == null) {
            return causalError;
        }
        else if (causalErrors.size() >= MAX_ERROR_CHAIN_LENGTH) {
            return rootCause;
        }
        else if (causalErrors.contains(rootCause)) {
            return causalError;
        }

        causalErrors.add(rootCause);
        return getRootCause(rootCause, causalErrors);
    }

    /**
     * Loads up the directives for error handling into the given map.
     * The lines are usually read from a property file.
     */
    private void constructMap(TreeMap map,String[] lines) {
        String errorClassKey,expression;
        try {
            for (String line : lines) {
                // Lines need the exact separator " -> " with spaces. A line without it throws and
                // stops loading of the remaining lines.
                String[] pair = line.split(" -> ");
                String leftPair = pair[0];
                String rightPair = pair[1];

                if (leftPair.contains(" : ")) {
                    // Only the text between the first and second " : " is kept as the expression,
                    // so a pattern must not contain " : ".
                    String[] keys = pair[0].split(" : ");
                    errorClassKey = keys[0];
                    expression = keys[1];
                }
                else {// no match expression pattern
                    errorClassKey = leftPair;
                    // "" marks a class-only entry, which is used when no message pattern applies.
                    expression = "";
                }

                addMapping(map,errorClassKey, expression, rightPair);
            }
        }
        catch (Exception e) {
            Logger.FINE.log(ErrorHandler.class,"Failed to create default error map : {0}", e.toString());
            Logger.FINEST.log(ErrorHandler.class,"Error creating error map: ",e);
            map.clear();
        }
    }
}
