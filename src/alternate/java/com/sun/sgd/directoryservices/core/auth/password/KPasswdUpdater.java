package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/**
 * Updates a password out of process using the kpasswd binary
 * This is used in cases where a user cannot obtain credentials in order
 * to update the password via LDAP. (ie, a kerberos auth without ldap auth)
 * <p/>
 * */
public class KPasswdUpdater extends PasswordUpdater
{
    /**
     * Control keys read from the DirectoryControls. Each may be absent, and the getters below then
     * fall back to a default.
     */
    public static final String KPASSWD_CMD = "auth.password.KPASSWD_CMD";
    public static final String KPASSWD_ENV = "auth.password.KPASSWD_ENV";
    public static final String PROMPT_OLDPW = "auth.password.KPASSWD_PROMPT_OLDPW";
    public static final String PROMPT_NEWPW = "auth.password.KPASSWD_PROMPT_NEWPW";
    public static final String PROMPT_NEWPWAGAIN = "auth.password.KPASSWD_PROMPT_NEWPWAGAIN";
    public static final String ERROR_PATTERN = "auth.password.KPASSWD_ERROR_PATTERN";

    /**
     * Newline character
     */
    public static final char NEWLINE_CHAR = '\n';

    /**
     * A generic regular expresion prompt matcher
     */
    public static final String GENERIC_PROMPT_RE = "^(?!kpasswd).*: ";


    /*=========================================================================
     * Constructors
     *=========================================================================*/

    /**
     * Creates a KPasswdUpdater without a <code>UserManager</code>.
     */
    public KPasswdUpdater()
    {
    }

    /**
     * Create a KPasswdUpdater instance for the specified <code>UserManager</code>
     *
     * @param manager The UserManager that this KPasswdUpdater will receive requests from.
     */
    public KPasswdUpdater(UserManager manager) throws DirectoryServiceException
    {
        super(manager);
    }


    /**
     * Retrieve the start command from the external control map.  
     * If the control is not set, return the default command
     */
    protected String getStartCommand(DirectoryControls controls) throws DirectoryServiceException
    {
        // Only the first value of a multi-valued control is used.
        if (controls.contains(KPASSWD_CMD))
        {
            return controls.getStringValue(KPASSWD_CMD, 0);
        }
        // A bare command name is resolved by ProcessBuilder against the process search path.
        return "kpasswd";
    }

    /**
     * Retrieve the environment variables to set before executing the command.
     * If no environment values are set, returns <code>null</code>
     */
    protected String[] getProcessEnv(DirectoryControls controls) throws DirectoryServiceException
    {
        // Returning null means no extra environment was configured.
        if (controls.contains(KPASSWD_ENV))
        {
            return controls.getStringValues(KPASSWD_ENV);
        }
        return null;
    }

    /**
     * Returns the prompt text that will be matched when waiting for prompt to enter new password
     * If the value is not overridden in the controls, a generic regular expression
     * will be returned (which will match most prompts).
     * <p/>
     *
     * @param secondPrompt Whether or not to return the text for the second promt (confirming new password)
     * @param controls     the controls
     * @return the text used to prompt for new password.
     * @throws DirectoryServiceException
     */
    protected String getNewPassPrompt(boolean secondPrompt, DirectoryControls controls) throws DirectoryServiceException
    {
        if (!secondPrompt)
        {
            if (controls.contains(PROMPT_NEWPW))
            {
                return controls.getStringValue(PROMPT_NEWPW, 0);
            }
        }
        else
        {
            if (controls.contains(PROMPT_NEWPWAGAIN))
            {
                return controls.getStringValue(PROMPT_NEWPWAGAIN, 0);
            }
        }

        // GENERIC_PROMPT_RE matches any line so far that ends in ": " and does not start with
        // "kpasswd". Both new-password prompts therefore share one pattern, and only the order of
        // the waits in kpasswd() tells them apart.
        return GENERIC_PROMPT_RE;
    }

    /**
     * Returns the prompt text that will be matched when waiting for prompt to enter old password
     * If the value is not overridden in the controls, a generic regular expression
     * will be returned (which will match most prompts).
     * <p/>
     *
     * @param controls the controls
     * @return The text to use when matching the old password prompt
     * @throws DirectoryServiceException
     */
    protected String getOldPassPrompt(DirectoryControls controls) throws DirectoryServiceException
    {
        if (controls.contains(PROMPT_OLDPW))
        {
            return controls.getStringValue(PROMPT_OLDPW, 0);
        }
        return GENERIC_PROMPT_RE;
    }


    /**
     * Returns the operation timeout in milliseconds; the control holds seconds.
     */
    protected long getOperationTimeout(DirectoryControls controls) throws DirectoryServiceException
    {
        // The control holds seconds, so 30 gives 30000 ms. With no control the timeout is 10 s.
        Number timeoutVal = controls.getNumberValue("service.OPERATION_TIMEOUT", 0);
        if(timeoutVal == null)
            return 10 * 1000l;
        return timeoutVal.longValue() * 1000l;
    }


    /**
     * Reads the merged kpasswd output one char at a time until the current partial line matches
     * regex. It throws ConnectionException with code 301 if the process exits, 302 on timeout and
     * 303 on end of stream. Where possible the message is the next output line.
     */
    private void waitForString(String regex, BufferedReader input, Process process, DirectoryControls controls)
            throws DirectoryServiceException, IOException
    {
        // The deadline is set once per call, so each prompt gets its own full timeout.
        long timeout = System.currentTimeMillis() + getOperationTimeout(controls);
        boolean found = false;
        boolean dying = false;
        StringBuilder line = new StringBuilder(1000);

        while (!found && !dying)
        {
            // Wait for data to become ready to read
            while (!input.ready())
            {
                try
                {
                    // Exit is checked before the deadline, so a dead process reports 301 even
                    // after the timeout has passed.
                    if (!connected(process))
                    {
                        Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd, disconnected", regex);
                        // readBuffer rewinds to the last mark, so the message is the output that
                        // follows the previous matched prompt.
                        String msg = readBuffer(input, process, controls);
                        DirectoryResponse response = new DirectoryResponse(301, controls);
                        response.addResultData("response.DESCRIPTION", regex);
                        if (msg.length() > 0)
                        {
                            throw new ConnectionException(msg, response);
                        }
                        throw new ConnectionException("kpasswd died while getting '" + regex + "'", response);
                    }

                    // still connected but not ready
                    if (System.currentTimeMillis() >= timeout)
                    {
                        Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd, timeout", regex);
                        String msg = readBuffer(input, process, controls);
                        DirectoryResponse response = new DirectoryResponse(302, controls);
                        response.addResultData("response.DESCRIPTION", regex);
                        if (msg.length() > 0)
                        {
                            throw new ConnectionException(msg, response);
                        }
                        throw new ConnectionException("Failed to get '" + regex + "' from kpasswd", response);
                    }
                    // sleep a bit then go again
                    Thread.sleep(1000l);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only ends the current sleep. The loop resumes and is still
                    // bounded by the deadline.
                    Logger.FINEST.log(this, "Interruped while waiting for {0} from kpasswd", e.toString());
                }
            }

            int c = input.read();
            if (c == -1)
            {
                /* Unexpected end of stream */
                DirectoryResponse resp = new DirectoryResponse(303, controls);
                throw new ConnectionException("End of input from kpasswd", resp);
            }
            char buf = (char) c;
            if (buf == NEWLINE_CHAR)
            {
                Logger.FINEST.log(this, "kpasswd said:  {0}", line.toString());
                // A newline clears the line, so a pattern can never span lines.
                line = new StringBuilder();
                continue;
            }
            line.append(buf);
            // The pattern is tested after every char, so a prompt with no trailing newline is
            // still found. matches() needs the whole line, so regex must cover all of the prompt
            // text up to this point.
            if (line.toString().matches(regex))
            {
                Logger.FINEST.log(this, "Matched {0} to {1} from output, marking buffer", new Object[]{regex, line});
                // Marks the spot just after the prompt so readBuffer can rewind here. If more than
                // 999 chars are read after it, reset() may fail.
                input.mark(1000 - 1);
                found = true;
            }
        }
    }

    /**
     * Returns the first non-empty line after the last mark. It stops early, returning whatever
     * text it has, on process exit, timeout or end of stream.
     */
    private String readBuffer(BufferedReader reader, Process process, DirectoryControls controls)
            throws DirectoryServiceException, IOException
    {
        long timeout = System.currentTimeMillis() + getOperationTimeout(controls);
        boolean done = false;
        StringBuilder message = new StringBuilder();

        try
        {
            // Rewinds to the mark from the last matched prompt. If there is no mark or its limit
            // was passed, reset() throws and reading continues from the current position.
            reader.reset();
        }
        catch (IOException ioe)
        {
            Logger.FINEST.log(this, "kpasswd stream not marked");
        }
        while (!done)
        {
            while (!reader.ready())
            {
                try
                {
                    if (!connected(process))
                    {
                        Logger.FINE.log(this, "Disconnected while waiting for end of kpasswd");
                        // we're disconnected - return what we have
                        return message.toString();
                    }
                    /* if we're still here, we're connected but not ready.  Sleep, then
                     * check if there's anything to read.
                     */
                    if (System.currentTimeMillis() >= timeout)
                    {
                        Logger.FINE.log(this, "Timed out while waiting for end of kpasswd");
                        return message.toString();
                    }
                    Thread.sleep(1000l);
                }
                catch (InterruptedException e)
                {
                    Logger.FINEST.log(this, "Interruped while waiting for end of kpasswd", e.toString());
                }
            }
            int c = reader.read();
            if (c == -1)
            {
                /* EOF. OK, we've got all there is to get.  End it */
                done = true;
                return message.toString();
            }
            char buf = (char) c;
            if (buf == NEWLINE_CHAR)
            {
                // Leading blank lines are skipped and the first newline after text ends the
                // message. For example, "\n\nPassword changed.\n" yields "Password changed.".
                if (message.length() > 0)
                {
                    done = true;
                }
                else
                {
                    message = new StringBuilder();
                }
            }
            else
            {
                message.append(buf);
            }
        }
        return message.toString();

    }

    /**
     * Runs kpasswd for the specified user
     *
     * @throws IOException in case of I/O errors while talking to the kpasswd command
     */
    private DirectoryResponse kpasswd(String user, char[] oldpw, char[] newpw, DirectoryControls controls)
            throws DirectoryServiceException, IOException
    {
        // The user is a separate argument, so it is never split or parsed by a shell.
        ProcessBuilder pb = new ProcessBuilder(getStartCommand(controls), user);
        String[] env = getProcessEnv(controls);
        // Each NAME=value entry is added to the environment the process inherits.
        for (int i = 0; env != null && i < env.length; i++)
        {
            int equals = env[i].indexOf('=');
            pb.environment().put(env[i].substring(0, equals), env[i].substring(equals + 1));
        }

        // Merging stderr into stdout lets error text be matched and returned through the single
        // reader.
        pb.redirectErrorStream(true);
        Process process = null;
        BufferedReader reader = null;
        PrintWriter generator = null;

        try
        {
            process = pb.start();
        }
        catch (IOException e)
        {
            DirectoryResponse response = new DirectoryResponse(304, controls);
            Logger.FINE.log(this, "Failed to start kpasswd process : {0}", e.toString());
            throw new ConnectionException("Failed to start kpasswd process", e, response);
        }
        
        DirectoryServiceException failureExp = null;

        try
        {
            // Catches a binary that exits straight after it starts.
            if(!connected(process))
            {
                DirectoryResponse response = new DirectoryResponse(304, controls);
                throw new ConnectionException("Failed to start kpasswd process", response);
            }
            
            Reader r = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(r);
            // this way, newline-separated entry is all handled by println()
            generator = new PrintWriter(process.getOutputStream());

            String message = null;
            try
            {
                // The waits follow kpasswd's order: old password, new password, new password
                // again. With the generic pattern, each wait just takes the next prompt.
                waitForString(getOldPassPrompt(controls), reader, process, controls);
                // If the process has already exited, nothing is sent. The next waitForString then
                // reports the disconnect.
                sendToProcess(process, oldpw, generator);
                waitForString(getNewPassPrompt(false, controls), reader, process, controls);
                sendToProcess(process, newpw, generator);
                waitForString(getNewPassPrompt(true, controls), reader, process, controls);
                sendToProcess(process, newpw, generator);

                message = readBuffer(reader, process, controls);
                Logger.FINEST.log(this, "kpasswd completed password update {0}", message);
            }
            catch (DirectoryServiceException e)
            {
                /* Something went wrong, but we can continue to get the results from kpasswd */
                message = e.getMessage();
                // A dialogue failure is kept so the exit code can still be read. It is rethrown
                // only when no exit code is available; otherwise it is attached to the response.
                failureExp = e;
            }
            
            // After a complete dialogue, kpasswd is given the operation timeout to exit.
            if (failureExp == null)
            {
                try
                {
                    process.waitFor(getOperationTimeout(controls), TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }

            // Make sure the process is gone
            if (connected(process))
            {
                Logger.FINE.log(this, "kpasswd still connected, destroying process");
                // destroy() does not wait for termination, so exitValue() below can still throw
                // IllegalThreadStateException.
                process.destroy();
            }
            int resultcode = 0;
            try
            {
                resultcode = process.exitValue();
            }
            catch (IllegalThreadStateException e)
            {
                /* re-throw exception that may be indicative of other errors */
                Logger.FINE.log(this, "kpasswd failed to exit");

                if (failureExp == null)
                {
                    DirectoryResponse resp = new DirectoryResponse(305, controls);
                    throw new ConnectionException("No return code from kpasswd binary", resp);
                }
                else
                {
                    throw failureExp ;
                }
            }

            DirectoryResponse response = null;
            // On failure the message is the exception text, otherwise it is the kpasswd output
            // line. Either way the response code is kpasswd's exit status.
            if (message != null)
                response = new DirectoryResponse(resultcode, message, controls);
            else
            {
                // Code 306 is used only when neither output nor an exception message was captured.
                response = new DirectoryResponse(306, controls);
            }
            response.addResultData("response.DESCRIPTION", "kpasswd:"+resultcode);
            
            if (failureExp != null)
            {
                // Attach the failure to the response
                response.addResultData("response.EXCEPTION", failureExp);
                
            }
            
            return response;
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
            if (generator != null)
            {
                generator.close();
            }

            // process is never null here, because a failed start throws before this try.
            process.destroy();
            process = null;
        }
    }

    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
		throws DirectoryServiceException
    {
		DirectoryResponse response = null;
		
        try
        {
            String domain = credential.getDomain();
            String user = (domain == null) ? credential.getUser()
            		:credential.getUser()+"@"+domain.toUpperCase();

            response=kpasswd(user, credential.getPassword(),
            				 credential.getNewPassword(), controls);
		}
		catch(DirectoryServiceException rtexp)
		{
			// Rethrown as is, so it is not wrapped by the IOException branch below.
			throw rtexp;
		}
		catch (IOException ioe)
		{
            // I/O errors use code 303, the same as an unexpected end of kpasswd output.
            DirectoryResponse resp = new DirectoryResponse(303, controls);
			throw new DirectoryServiceException("I/O error from kpasswd", ioe, resp);
		}
		
		return response;
	}
    
    private boolean sendToProcess(Process process, char[] buf, PrintWriter generator) throws DirectoryServiceException
    {
        if (!connected(process))
        {
            return false;
        }
        Logger.FINEST.log(this, "Writing password to process");

        // println ends the chars with the platform line separator, which answers the prompt.
        // flush() is needed so the process sees the line before the next wait.
        generator.println(buf);
        generator.flush();
        return true;
    }

    /**
     * A process with no exit value yet counts as connected. This never blocks.
     */
    private boolean connected(Process process)
    {
        try
        {
            int code = process.exitValue();
            Logger.FINE.log(this, "kpasswd exited with code {0}", Integer.valueOf(code));
            return false;
        }
        catch (IllegalThreadStateException e)
        {
            Logger.FINEST.log(this, "kpasswd binary is connected");
            return true;
        }
    }
}
