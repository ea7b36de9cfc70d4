package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.common.Base64;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * TTAKPasswdUpdater is a password updater that talks to the ttakpasswd command line tool.
 * 
 */
public class TTAKPasswdUpdater extends PasswordUpdater {
    
    public static final String TTAKPASSWD_CMD = "auth.password.TTAKPASSWD_CMD";
    public static final String TTAKPASSWD_ENV = "auth.password.TTAKPASSWD_ENV";
    public static final String TTAKPASSWD_ENCODING= "auth.password.TTAKPASSWD_ENCODING";

    private static final String REPLY_LOG   = "log_msg";
    private static final String REPLY_ERROR = "log_error";
    private static final String REPLY_CODE  = "code";
    private static final String REPLY_DEBUG = "debug";

    private static final String COMMAND = "cmd";
    private static final String CMD_CHANGEPW = "passwd";

    private static final String PARAM_UPN = "upn";
    private static final String PARAM_PASSWD = "password";
    private static final String PARAM_NEWPASSWD = "newpassword";
    
    /**
     * One process and one reader are shared by every instance. All access to them holds
     * ttakpasswdLock.
     */
    private static Process ttakpasswdProcess = null;
    private static BufferedReader reader = null;
    private static final Object ttakpasswdLock = new Object();
    
    // mapping between TTAKPASSWD command line tool return codes and directory service response codes
    static final DirectoryResponse RESPONSES[] = {
        new DirectoryResponse(DirectoryResponse.SUCCESS)
        , new DirectoryResponse(322)   // TTAKPASSWORD CODE: 1
        , new DirectoryResponse(323)   // TTAKPASSWORD CODE: 2
        , new DirectoryResponse(324)   // TTAKPASSWORD CODE: 3
        , new DirectoryResponse(325)   // TTAKPASSWORD CODE: 4
        , new DirectoryResponse(326)   // TTAKPASSWORD CODE: 5
        , new DirectoryResponse(327)   // TTAKPASSWORD CODE: 6        
    }; 
    
    public TTAKPasswdUpdater() { }
    
    /**
     * TTAKPasswdUpdater constructor
     * @param  controls DirectoryControls controls 
     */
    public TTAKPasswdUpdater(DirectoryControls controls) {
        this.controls = controls;
    }

    
    /**
     * TTAKPasswdUpdater constructor
     * @param  manager UserManager manager
     * @throws DirectoryServiceException
     */
    public TTAKPasswdUpdater(UserManager manager) throws DirectoryServiceException {
        super(manager);        
    }

    
    /**
     * getStartCommand returns the start command from DirectoryControls,
     * or default ttakpasswd if not configured. 
     */
    protected String getStartCommand() throws DirectoryServiceException {
        // exec splits this string on whitespace, so arguments can follow the program name. A
        // trailing " test" also turns off Base64 in encode.
        return controls.contains(TTAKPASSWD_CMD) ? controls.getStringValue(TTAKPASSWD_CMD, 0) : "ttakpasswd";        
    }
    
    
    /**
     * getProcessEnv returns process environments or null if not set.
     */
    protected String [] getProcessEnv() throws DirectoryServiceException {
        // A null environment makes exec inherit this JVM's environment. Otherwise each entry is
        // passed to exec as a name=value string.
        return controls.contains(TTAKPASSWD_ENV) ? controls.getStringValues(TTAKPASSWD_ENV) : null;
    }
    

    /**
     * Retrieve the character encoding used for data transmitted to and from ttakpasswd.   Default is UTF8.
     */
    protected String getEncoding() throws DirectoryServiceException {
        // This must be a charset name Java supports, or getBytes throws
        // UnsupportedEncodingException, which is an IOException.
        return controls.contains(TTAKPASSWD_ENCODING) ? controls.getStringValue(TTAKPASSWD_ENCODING, 0) : "UTF8";
    }
    
    
    /**
     * startProcess starts the ttakpasswd utility, throws a ConnectionException if the process can't be informed it is up
     */
    private void startProcess() throws IOException, DirectoryServiceException {
        synchronized(ttakpasswdLock) {
            int retCode;
            DirectoryResponse response;
            String eMsg;
            
            if (!connected()) {
                // A new process starts only when none is running. connected() has already cleared
                // a process that exited.
                ttakpasswdProcess = Runtime.getRuntime().exec(getStartCommand(), getProcessEnv());
                // Catches a process that exits at once, such as one started with a bad command,
                // before any read can block.
                if (!connected()) {	// process already exited
                    response = new DirectoryResponse(307,controls);
                    throw new ConnectionException("ttakpasswd failed to start",response);
                }
                reader = new BufferedReader(new InputStreamReader(ttakpasswdProcess.getInputStream()));
                retCode=0;
                StringBuilder b = new StringBuilder();
                // Blocks until at least one character of startup output arrives, then drains
                // whatever is already buffered. The text is only logged. End of stream before the
                // first character means the tool died.
                while(reader.ready() || b.length() == 0){
                    retCode = reader.read();
                    if(retCode == -1){
                        Logger.FINE.log(this, "input stream closed on startup ({0}) read: {1}", new Object[]{retCode, b.toString()});
                        response = new DirectoryResponse(controls);
                        eMsg = "ttakpasswd input stream closed on startup (-1)" ;
                        throw new ConnectionException (eMsg, response);
                    }
                    b.append((char)retCode);
                }
                Logger.FINEST.log(this, "ttakpasswd startup : {0}", b.toString());
            }
        }
    }

    
    /**
     * connected returns true if handler process is running, false otherwise.
     */
    private static boolean connected() {
        synchronized (ttakpasswdLock) {
            if (ttakpasswdProcess == null)
                return false;
            try {
                // exitValue throws while the process is still running, so reaching the catch means
                // the process is alive.
                int retCode = ttakpasswdProcess.exitValue();
                Logger.FINE.log(TTAKPasswdUpdater.class, "ttakpasswd exited with code {0}", retCode);
                // Clearing the field lets the next send restart the tool, so calling connected()
                // can itself change state.
                ttakpasswdProcess = null; // get ready for restart
                return false;
            } catch (IllegalThreadStateException e) { // still running
                Logger.FINEST.log(TTAKPasswdUpdater.class, "ttakpasswd connected");
                return true;
            }
        }
    }
    

    /**
     * send sends a change password request to ttakpasswd
     * @param  cmd TTAKPASSWD command 
     * @param  params TTAKPASSWD command params in name/value pairs
     */
    private TTAKPasswdResponse send( final String cmd, final LinkedHashMap<String,Object> params) throws IOException, DirectoryServiceException {
        synchronized (ttakpasswdLock) {
            // Restarts the tool on demand if it has exited since the last request.
            if (!connected()) {
                startProcess();
            }
            // Builds one line per request, for example "cmd=passwd upn=... password=...
            // newpassword=...". Names appear in the order they were put into the map, and the
            // value "ab" is sent as "YWI=".
            StringBuilder request = new StringBuilder();
            request.append(COMMAND+"="+cmd);
            for (Map.Entry<String,Object> parameter : params.entrySet()) {
                String name = parameter.getKey();
                Object value = parameter.getValue();
                request.append(" "+name+"=");
                // A value that is neither a String nor a char[], such as null, leaves "name=" with
                // nothing after it.
                if(value instanceof String){
                    request.append(encode(((String)value).getBytes(getEncoding())));
                } else if (value instanceof char[]) {
                    request.append(encode(new String((char[])value).getBytes(getEncoding())));
                }
            }
            // Each request ends with "\n\r" and is flushed at once, because getReply then blocks
            // until the tool writes a line.
            request.append("\n\r");
            ttakpasswdProcess.getOutputStream().write(request.toString().getBytes(getEncoding()));
            ttakpasswdProcess.getOutputStream().flush();
            return getReply();
        }
    }

    /**
     * helper method to encode string to base64 before sending to ttakpasswd
     */
    private String encode(final byte [] bytes) throws DirectoryServiceException, UnsupportedEncodingException {
        // When the start command ends in " test", values are sent as plain text in the configured
        // encoding instead of Base64.
        if(getStartCommand().endsWith(" test")){ // No base 64 please
            return new String(bytes,getEncoding());
        } else {
            return Base64.encode(bytes);
        }
    }
    
    /**
     * getReply reads the reply from ttakpasswd.   Throws ConnectionException if the process is not connected;
     * returns null if no reply was read while it is still running.
     */
    private TTAKPasswdResponse getReply() throws DirectoryServiceException, IOException {
        String line;
        TTAKPasswdResponse response = null;
        String err;
        DirectoryResponse dsResponse;
        String[] sTokens;
        
        if (!connected()) {
            dsResponse = new DirectoryResponse(310,controls);
            throw new ConnectionException("failed to getReply() from ttakpasswd, not connected",dsResponse);
        }
        
        // Reads until a "code=" line. Log, debug and error lines before it are consumed here, and
        // unrecognised lines are skipped.
        while((line=reader.readLine())!=null) {
            Logger.FINEST.log(this,"Got response from ttakpasswd: {0}",line);
            if(line.startsWith(REPLY_CODE+"=")) {
                if (response == null) {
                    response = new TTAKPasswdResponse();
                }
                // split the first value into the code value and the response message
                sTokens = line.split(" ");
                // "code=3 Done" gives code 3 and message "Done". The message is kept only when the
                // line splits into exactly two space-separated tokens. A non-numeric code throws
                // NumberFormatException.
                response.setCode(Integer.parseInt(sTokens[0].replace(REPLY_CODE+"=","")));
                if (sTokens.length == 2) {
                    response.setResponseMessage(sTokens[1]);
                }
                break;
            } else if (line.startsWith(REPLY_DEBUG)) {
                Logger.FINER.log(this, "ttakpasswd DEBUG : {0}", line);
            } else if (line.startsWith(REPLY_LOG)) {
                Logger.FINER.log(this, "ttakpasswd says : {0}", line.replace("log_msg= ",""));
            } else if (line.startsWith(REPLY_ERROR)) {
                // An error line does not end the read, so a following code line still sets the
                // code.
                err = line.replace(REPLY_ERROR+"=","");
                Logger.FINE.log(this, "ttakpasswd error : {0}",err);
                if (response == null) {
                    response = new TTAKPasswdResponse();
                }
                response.setError(err);
            } else { // unrecognised line
                Logger.FINE.log(this,"Failed to parse ttakpasword message : {0}", line);
                continue;
            }
        }

        // The stream ended without a reply. If the tool has exited, this throws and the field is
        // cleared so the next request restarts the tool. If it is still running, null is returned.
        if(response == null) {
            /* register as disconnected, I'll reconnect next time */
            if(!connected()) {
                dsResponse = new DirectoryResponse(310,controls);
                throw new ConnectionException("No reply from ttakpasswd, not connected",dsResponse);
            } else {
                Logger.FINE.log(this,"No reply from ttakpasswd");
            }
        }
        // The response may hold an error with NO_CODE when the stream ended before a code line.
        // getResponse treats that case as a failure.
        return response;
    }
    

    /**
     * Updates an entry's password after validating the old password.
     *
     * @param credential contains the user and old and new passwords.
     * @param controls are used to configure this operation and its results.
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls) throws DirectoryServiceException {
        TTAKPasswdResponse reply=null;
        DirectoryResponse response;

        try {
            LinkedHashMap<String,Object> params = new LinkedHashMap<String,Object>();
            String realm = credential.getDomain();

            if ( realm == null ) {
                params.put(PARAM_UPN,credential.getUser());
            } else {
                params.put(PARAM_UPN,credential.getUser() + "@" + realm.toUpperCase());
            }

            params.put(PARAM_PASSWD,credential.getPassword());
            params.put(PARAM_NEWPASSWD,credential.getNewPassword());
            reply = send(CMD_CHANGEPW,params);
        } catch (IOException ioe) {
            // Covers failures in starting the tool, writing the request and reading the reply, all
            // reported as 311.
            response = new DirectoryResponse(311,controls);
            Logger.throwing(this,"Failed to change password for {0} : {1}",new Object[]{credential,ioe});
            throw new PasswordUpdateException(response,credential,ioe,"ttakpasswd I/O failed");
        } catch (NamingException ne) {
            response = new DirectoryResponse(321,controls);
            Logger.throwing(this,"Failed to change password for {0} : {1}",new Object[]{credential,ne});
            throw new PasswordUpdateException(response,credential,ne,"ttakpasswd failed");
        }

        // A null reply, including one from a tool that is still running but sent no code, becomes
        // 321.
        response = getResponse(reply);
        if (reply != null) {
            response.addResultData("response.DESCRIPTION", reply.getMessage());
        }

        return response;
    }
    
    
    /**
     * getResponse return DirectoryResponse indicating a successful response or any
     * other response if reply from ttakpasswd indicates otherwise
     */
    private DirectoryResponse getResponse(TTAKPasswdResponse reply) {
        // The tool's return code indexes RESPONSES. Code 0 is success, and codes 1 to 6 map to 322
        // to 327, so code 3 gives 324. NO_CODE, negative codes and codes above 6 all give 321.
        // Each call gets a response of its own, so no result data is shared between changes.
        if ( reply ==  null || reply.getCode() < 0 || reply.getCode() >= RESPONSES.length ) {
            return new DirectoryResponse(321);
        } else {
            return new DirectoryResponse(RESPONSES[reply.getCode()].getCode());
        }
    }
    
    /**
     * Helper class for containing TTAKPASSWD response.  
     */
    private static class TTAKPasswdResponse {
        /**
         * Marks a reply that never received a code line. It lies outside the index range of
         * RESPONSES.
         */
        public static final int NO_CODE = Integer.MIN_VALUE;
        
        int code = NO_CODE;
        String response = null;
        String error = null;
        
        void setError(final String err) {
            error = err;
        }
        
        void setCode(final int c) {
            code = c;
        }
        
        void setResponseMessage(final String m) {
            response = m;
        }
        
        int getCode() {
            return code;
        }
        
        String getMessage() {
            return response;
        }
        
        boolean hasError() {
            return error != null;
        }
        
        String getError() {
            return error;
        }
        
        @Override
        public String toString() {
            return "TTAKPasswdResponse ("+ code + ")" + (response!=null?" "+ response :"") + (error != null ? " ERROR: " + error : "");
        }
    }
    
}
