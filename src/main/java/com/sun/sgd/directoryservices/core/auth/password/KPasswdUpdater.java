package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingEnumeration;

/**
 * Updates a user's Kerberos password
 */
public class KPasswdUpdater extends PasswordUpdater {

    /**
     * Control HashMap key for the Kpasswd binary command line. Defaults to 'kpasswd'
     */
    public static final String KPASSWD_CMD = "auth.password.KPASSWD_CMD";

    /**
     * Control HashMap key for the Kpasswd binary execution environment. Defaults to none.
     */
    public static final String KPASSWD_ENV = "auth.password.KPASSWD_ENV";

    /**
     * Control HashMap key to tell the updater to translate the kpasswd binary exit code into a response. When not set,
     * the kpasswd output is matched against the regular expression mappings instead.
     */
    public static final String EXITCODE_FOR_ERRS = "auth.password.KPASSWD_EXITCODE_FOR_ERRS";

    /**
     * Control HashMap key for the Regular Expression->error return code mapping.
     */
    public static final String ERROR_RE_CONTROL_MAP = "auth.password.KPASSWD_ERR_RE_MAP";

    /**
     * Control HashMap key for the input prompt request to supply the old password. Defaults to generic password prompt.
     */
    public static final String PROMPT_OLDPW = "auth.password.KPASSWD_PROMPT_OLDPW";

    /**
     * Control HashMap key for the input prompt request to supply the new password. Defaults to generic password prompt.
     */
    public static final String PROMPT_NEWPW = "auth.password.KPASSWD_PROMPT_NEWPW";

    /**
     * Control HashMap key for the input prompt request to repeat the new password. Defaults to generic password prompt.
     */
    public static final String PROMPT_NEWPWAGAIN = "auth.password.KPASSWD_PROMPT_NEWPWAGAIN";

    /**
     * Control HashMap key for a regular expression that matches a kpasswd error only.
     */
    public static final String ERROR_PATTERN = "auth.password.KPASSWD_ERROR_PATTERN";

    /**
     * Control HashMap prefix key for a response code association with a regular expression error message output.
     */
    public static final String ERR_RE_PREFIX = "auth.password.KPASSWD_ERR_RE";

    /**
     * Directory response code to Kpasswd shell exit code responses. Used only if EXITCODE_FOR_ERRS is set
     */
    static final DirectoryResponse[] RESPONSES = { new DirectoryResponse(DirectoryResponse.SUCCESS),
            new DirectoryResponse(322),
            new DirectoryResponse(323),
            new DirectoryResponse(324),
            new DirectoryResponse(325),
            new DirectoryResponse(326),
            new DirectoryResponse(327) };

    private static final char NEWLINE_CHAR = '\n';

    /**
     * Default prompt pattern. String.matches needs the whole partial line to match, so it fires
     * once the text ends in ": ". The lookahead skips lines that start with "kpasswd", such as the
     * tool's own error messages.
     */
    private static final String GENERIC_PROMPT_RE = "^(?!kpasswd).*: ";

    /**
     * Each finished output line is appended here. getResponse reads it from the end to find the
     * error text.
     */
    private Deque<String> linesBuffer = new ArrayDeque<String>(); // kpasswd stdout buffer

    /**
     * Simple constructor
     */
    public KPasswdUpdater() {
        super();
        init();
    }

    /**
     * Creates a KPasswdUpdater using the supplied UserManager.
     * 
     * @param userManager The UserManager to notify of update completion.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    public KPasswdUpdater(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
        init();
    }

    /**
     * Load up the KPasswdUpdater controls
     */
    private void init() {
        // If loading fails, it is only logged, and the updater runs on its built-in defaults.
        ResourceManager rm = ResourceManager.getManager(this, "kpasswd");
        try {
            this.controls.addAll(rm.loadAll("").getAll());
        } catch (DirectoryServiceException dse) {
            Logger.FINE.log(this, "Failed to load config for kpasswdupdater : {0}", dse);
        }
    }

    /**
     * Get the start command for the kpasswd process from the specified controls.
     * 
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @return The start command for the kpasswd process.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected String getStartCommand(DirectoryControls controls) throws DirectoryServiceException {
        return (controls.contains(KPASSWD_CMD) ? controls.getStringValue(KPASSWD_CMD, 0) : "kpasswd");
    }

    /**
     * Get the kpasswd process execution environment form the specified Controls.
     * 
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @return The kpasswd process environment.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected String[] getProcessEnv(DirectoryControls controls) throws DirectoryServiceException {
        return (controls.contains(KPASSWD_ENV) ? controls.getStringValues(KPASSWD_ENV) : null);
    }

    /**
     * Get the prompt which matches the password input prompt. Uses the regular expression for the prompt association by
     * default.
     * 
     * @param forRetry Get the retry version of the prompt.
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @return The new password prompt regular expression.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected String getNewPassPrompt(boolean forRetry, DirectoryControls controls) throws DirectoryServiceException {
        if (!forRetry) {
            return (controls.contains(PROMPT_NEWPW) ? controls.getStringValue(PROMPT_NEWPW, 0) : GENERIC_PROMPT_RE);
        } else {
            return (controls.contains(PROMPT_NEWPWAGAIN) ? controls.getStringValue(PROMPT_NEWPWAGAIN, 0) : GENERIC_PROMPT_RE);
        }
    }

    /**
     * Get the old password prompt. Uses the regular expression for the prompt association by default.
     * 
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @return The old password prompt regular expression.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected String getOldPassPrompt(DirectoryControls controls) throws DirectoryServiceException {
        return (controls.contains(PROMPT_OLDPW) ? controls.getStringValue(PROMPT_OLDPW, 0) : GENERIC_PROMPT_RE);
    }

    /**
     * Returns timeout for the kpasswd process. The backing OPERATION_TIMEOUT value is specified in seconds, the
     * returned value is set in milliseconds.
     * 
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @return kpasswd process timeout in milliseconds
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected long getOperationTimeout(DirectoryControls controls) throws DirectoryServiceException {
        Number t = controls.getNumberValue("service.OPERATION_TIMEOUT", 0);
        // OPERATION_TIMEOUT is in seconds, for example 30 gives 30000 ms. If it is not set, the
        // timeout is 10000 ms.
        return (t == null ? 10000 : t.longValue() * 1000);
    }

    /**
     * Wait for, and get anything (char by char) sent by the kpasswd process until a prompt is matched by the specified
     * prompt.
     * 
     * @param prompt The prompt expected from the kpasswd process.
     * @param kpasswdStdout The kpasswd processes stdout.
     * @param kpasswdProcess The kpasswd process.
     * @param controls The controls from the PasswordUpdate object that this KPasswdUpdater is the PasswordUpdater for.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @throws java.io.IOException
     */
    private void waitForString(String prompt, BufferedReader kpasswdStdout, Process kpasswdProcess,
            DirectoryControls controls) throws DirectoryServiceException, IOException {
        // The deadline is set per call, so each prompt gets the full timeout.
        long timeout = System.currentTimeMillis() + getOperationTimeout(controls);
        StringBuilder sb = new StringBuilder(1024);
        char kChar;
        int k;
        boolean matched = false, timedout = false;

        while (!matched && !timedout) {
            boolean gotChar = false;
            while (!gotChar) {
                try {
                    // Polling ready() keeps read() from blocking forever. With the one-second
                    // sleep, the timeout is only checked about once a second.
                    if (kpasswdStdout.ready()) {
                        gotChar = true;
                    } else {
                        // Make sure our kpasswd binary is still connected
                        if (!connected(kpasswdProcess)) {
                            Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd", prompt);
                            // Drain the remaining output into linesBuffer so getResponse can use
                            // the last line as the error description. A nonzero code (1) keeps it
                            // off the success path.
                            readBuffer(kpasswdStdout, kpasswdProcess, controls);
                            DirectoryResponse response = getResponse(1); // force generic error for disconnect
                            // No credential is attached here. kpasswd() catches this exception and
                            // sets the credential before rethrowing.
                            throw new PasswordUpdateException(response, null /* pass in credential later */, null, response
                                    .getMessage());
                        }
                        // Check that the kpasswd prompt hasn't timed out
                        if (System.currentTimeMillis() >= timeout) {
                            Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd, timeout", prompt);
                            String stdoutData = readBuffer(kpasswdStdout, kpasswdProcess, controls);
                            // The prompt that timed out goes into the response description. Any
                            // output read so far becomes the exception message.
                            DirectoryResponse response = new DirectoryResponse(302, controls);
                            response.addResultData("response.DESCRIPTION", prompt); // extra detail
                            if (stdoutData.length() > 0) {
                                throw new ConnectionException(stdoutData, response);
                            } else {
                                throw new ConnectionException("Failed to get '" + prompt + "' from kpasswd", response);
                            }
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ie) {
                    // The wait is cancelled: the interrupt status is set again for the caller and
                    // the prompt is reported as not received.
                    Logger.FINEST.log(this, "Interruped while waiting for {0} from kpasswd", ie.toString());
                    Thread.currentThread().interrupt();
                    throw new ConnectionException("Interrupted while waiting for '" + prompt + "' from kpasswd",
                            new DirectoryResponse(302, controls));
                }
            }
            k = kpasswdStdout.read();
            if (k == -1) { // end of stream
                DirectoryResponse response = new DirectoryResponse(303, controls);
                throw new ConnectionException("End of input from kpasswd", response);
            }
            kChar = (char) k;
            // Prompts do not end in a newline, so a newline only closes a line. The prompt is
            // matched against the current unfinished line.
            if (kChar == NEWLINE_CHAR) {
                Logger.FINEST.log(this, "kpasswd said:  {0}", sb.toString());
                linesBuffer.addLast(sb.toString());
                sb = new StringBuilder();
            } else {
                sb.append(kChar);
                // The pattern is tested after every character. It must match the whole text from
                // the start of the line, and the first character that makes it match ends the
                // wait.
                if (sb.toString().matches(prompt)) {
                    Logger.FINEST.log(this, "Matched {0} to {1} from output, marking buffer", new Object[] { prompt, sb });
                    // Marks the position just after the prompt so readBuffer can rewind to it. If
                    // more than 999 characters are read after the mark, the mark is lost and the
                    // rewind fails.
                    kpasswdStdout.mark(999); // in case we have to error later matching exit code, that way
                                             // we can reset the stream
                    matched = true;
                }
            }
        }
    }

    /**
     * Reads and returns any buffered kpasswd output. Used for reading process exit code responses.
     * 
     * @param kpasswdStdout The kasswd output to read.
     * @param kpasswdProcess The process we're reading from.
     * @param controls The controls associated with the PasswordUpdate currently being proecessed.
     * @return String of the buffered output.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @throws java.io.IOException
     */
    private String readBuffer(BufferedReader kpasswdStdout, Process kpasswdProcess,
            DirectoryControls controls) throws DirectoryServiceException, IOException {
        long timeout = System.currentTimeMillis() + getOperationTimeout(controls);
        int k;
        char kChar;
        boolean finished = false;
        StringBuilder result = new StringBuilder();

        try {
            // This throws if nothing has been marked yet, for example when the first prompt never
            // arrived. In that case reading carries on from the current position.
            kpasswdStdout.reset();
        } catch (IOException ioe) {
            Logger.FINEST.log(this, "kpasswd stream not marked");
        }

        while (!finished) {
            boolean gotChar = false;
            while (!gotChar) {
                try {
                    if (kpasswdStdout.ready()) {
                        gotChar = true;
                    } else {
                        // Once the process has exited and nothing is ready, return whatever was
                        // collected, which may be empty.
                        if (!connected(kpasswdProcess)) {
                            Logger.FINE.log(this, "Disconnected while waiting for end of kpasswd");
                            return (result.toString()); // done.
                        } else if (System.currentTimeMillis() >= timeout) {
                            Logger.FINE.log(this, "Timed out while waiting for end of kpasswd");
                            return (result.toString()); // done.
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                } catch (InterruptedException ie) {
                    Logger.FINEST.log(this, "Interruped while waiting for end of kpasswd", ie.toString());
                    Thread.currentThread().interrupt();
                    return (result.toString());
                }
            }
            k = kpasswdStdout.read();
            // Text after the last newline is returned but not added to linesBuffer.
            if (k == -1) { // end of stream
                finished = true;
                continue;
            }
            kChar = (char) k;
            if (kChar == NEWLINE_CHAR) {
                linesBuffer.addLast(result.toString());
                // Blank lines are skipped. The first non-blank line ends the read and is the only
                // text returned.
                if (result.length() > 0) {
                    finished = true; // If we got text then we most likely have all of the buffer.
                } else {
                    result = new StringBuilder();
                }
            } else {
                result.append(kChar);
            }

        }

        return (result.toString());
    }

    /**
     * Call the kpasswd Password update program
     * 
     * @param username The name of the user whose password we're resetting.
     * @param credential The credential to update the password for with the old and new passwords.
     * @param controls The PasswordUpdate Controls
     * @return A DirectoryResponse indicating success or fail.
     * @throws com.sun.directoryservices.auth.PasswordUpdateException
     */
    private DirectoryResponse kpasswd(String username, Credential credential, DirectoryControls controls)
            throws DirectoryServiceException, IOException {

        // Only this run's output describes its result.
        linesBuffer.clear();

        // Start the kpasswd process
        ProcessBuilder pb = new ProcessBuilder(getStartCommand(controls), username);
        // Merging stderr into stdout lets kpasswd error messages be prompt-matched and mapped to
        // responses.
        pb.redirectErrorStream(true);
        String[] env = getProcessEnv(controls);
        // Each NAME=value entry is added to the environment the process inherits.
        for (int i = 0; env != null && i < env.length; i++) {
            int equals = env[i].indexOf('=');
            pb.environment().put(env[i].substring(0, equals), env[i].substring(equals + 1));
        }

        Process kpasswdProcess = null;
        BufferedReader kpasswdStdout = null;
        PrintWriter kpasswdStdin = null;
        DirectoryServiceException thrown = null;
        DirectoryResponse response = null;

        try {
            kpasswdProcess = pb.start();
        } catch (IOException ioe) {
            response = new DirectoryResponse(304, controls);
            Logger.FINE.log(this, "Failed to start kpasswd process : {0}", ioe.toString());
            throw new ConnectionException("Failed to start kpasswd process", ioe, response);
        }

        try {

            // The process may exit right after starting, for example when the command fails at
            // once.
            if (!connected(kpasswdProcess)) {
                response = new DirectoryResponse(304, controls);
                throw new ConnectionException("Failed to start kpasswd process", response);
            }

            kpasswdStdout = new BufferedReader(new InputStreamReader(kpasswdProcess.getInputStream()));
            // This writer does not flush automatically. sendToProcess flushes after each write.
            kpasswdStdin = new PrintWriter(kpasswdProcess.getOutputStream());

            String buf = null;

            try {
                // The three exchanges must follow kpasswd's prompt order: old password, new
                // password, new password again. With the generic pattern, any prompt satisfies
                // each step.
                waitForString(getOldPassPrompt(controls), kpasswdStdout, kpasswdProcess, controls);
                // The false result for an exited process is ignored. The next waitForString
                // detects the disconnect.
                sendToProcess(kpasswdProcess, credential.getPassword(), kpasswdStdin);

                waitForString(getNewPassPrompt(false, controls), kpasswdStdout, kpasswdProcess, controls);
                sendToProcess(kpasswdProcess, credential.getNewPassword(), kpasswdStdin);

                waitForString(getNewPassPrompt(true, controls), kpasswdStdout, kpasswdProcess, controls);
                sendToProcess(kpasswdProcess, credential.getNewPassword(), kpasswdStdin);

                // Get any buffered output, just for the logs..
                buf = readBuffer(kpasswdStdout, kpasswdProcess, controls);

                Logger.FINEST.log(this, "kpasswd completed password update {0}", buf);

            } catch (PasswordUpdateException pue) {
                // Only the disconnect case throws this type, so the credential is attached before
                // it goes to the caller.
                pue.setAuthCredential(credential);
                throw pue;
            } catch (DirectoryServiceException dse) {
                // Timeouts and other service errors are held so that the exit code can still be
                // translated. The error is attached to the response instead of being thrown.
                thrown = dse;
            }

            // After a complete dialogue, kpasswd is given the operation timeout to exit.
            if (thrown == null) {
                try {
                    kpasswdProcess.waitFor(getOperationTimeout(controls), TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

            // Kill the process if it's still running.
            if (connected(kpasswdProcess)) {
                Logger.FINE.log(this, "kpasswd still connected, destroying process");
                // destroy() does not wait for the process. The exitValue call below can still find
                // it running and end in the 305 or rethrow path.
                kpasswdProcess.destroy();
            }

            int exitCode = 0;
            try {
                exitCode = kpasswdProcess.exitValue();
            } catch (IllegalThreadStateException itse) {
                Logger.INFO.log(this, "A kpasswd process failed to exit : " + kpasswdProcess.toString());
                if (thrown == null) { // complain about it
                    response = new DirectoryResponse(305, controls);
                    throw new ConnectionException("No return code from kpasswd binary", response);
                } else { // Throw the exception we caught earlier and ignore the connection failure
                    throw thrown;
                }
            }

            // Exit code 0 gives a success response even when an error was held. That error only
            // appears as response.EXCEPTION.
            response = getResponse(exitCode);

            if (thrown != null) {
                response.addResultData("response.EXCEPTION", thrown);
            }

            return (response);

        } finally { // Cleanup our open streams
            if (kpasswdStdout != null) {
                kpasswdStdout.close();
            }
            if (kpasswdStdin != null) {
                kpasswdStdin.close();
            }
            // This runs on every path, including after a normal exit.
            kpasswdProcess.destroy();
        }
    }

    /**
     * Updates the specified user's Kerberos password.
     * 
     * @param credential The UserPrincipal and credential object to be updated.
     * @param controls The controls associated with thie PasswordUpdate.
     * @return A DirectoryResponse indicating the success or failure of the password update.
     * @throws com.sun.directoryservices.auth.PasswordUpdateException
     * @see UserManager
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
            throws DirectoryServiceException {

        DirectoryResponse response = null;

        try {
            String domain = credential.getDomain();
            String login = (domain == null ? credential.getUser() : credential.getUser() + "@"
                    + domain.toUpperCase());

            // The call's controls override the defaults of the service and the kpasswd bundle.
            response = kpasswd(login, credential, this.controls.merge(controls));

        } catch (IOException ioe) {
            // I/O failures while talking to kpasswd use the same 303 code as an unexpected end of
            // output.
            throw new DirectoryServiceException("I/O error from kpasswd", ioe, new DirectoryResponse(
                    303, controls));
        }

        return (response);

    }

    /**
     * Writes the password characters to the process stdin
     * 
     * @param process The process to write to.
     * @param value The password characters to write to the process stdin
     * @param processWriter The process stdin PrintWriter.
     * @return <B>true</B> if successful, otherwise<B> false</B>
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    private boolean sendToProcess(Process process, char[] value, PrintWriter processWriter)
            throws DirectoryServiceException {
        if (!connected(process)) {
            return (false);
        }
        Logger.FINEST.log(this, "Writing password to process");
        // println writes the characters followed by the line separator, which answers the prompt.
        // The password itself is never logged.
        processWriter.println(value);
        processWriter.flush();
        return (true);
    }

    /**
     * Check the process to see if it's still alive. If it's not, then pick up the exit code.
     * 
     * @param process The process to check.
     * @return <B>true</B> if the process is still running, otherwise <B>false</B>
     */
    private boolean connected(Process process) {
        try {
            // exitValue throws while the process runs. This logs the exit code on every poll after
            // exit.
            int exit = process.exitValue();
            Logger.FINE.log(this, "kpasswd exited with code {0}", Integer.valueOf(exit));
            return (false);
        } catch (IllegalThreadStateException itse) {
            Logger.FINEST.log(this, "kpasswd binary is connected");
            return (true);
        }
    }

    /**
     * Translate the kpasswd binary exit code to a DirectoryResponse.
     * 
     * @param exitCode The kpasswd exit code.
     * @return A DirectoryRespose version of the exit code.
     */
    private DirectoryResponse getResponse(int exitCode) throws DirectoryServiceException {

        DirectoryResponse response = null;
        if (exitCode == 0) {
            // Success ignores all output, and linesBuffer is left as it is.
            return new DirectoryResponse(DirectoryResponse.SUCCESS);
        }

        // Lines are removed from linesBuffer as they are examined. Trailing blank lines are
        // dropped until a non-blank line or an empty buffer.
        String description = linesBuffer.isEmpty() ? "" : linesBuffer.removeLast(); // last line is most likely an error

        // Seek for the last line that isn't an empty space
        while (description.trim().length() == 0 && !linesBuffer.isEmpty()) {
            description = linesBuffer.removeLast();
        }

        if (description.trim().length() == 0) {
            Logger.FINE.log(this, "No output from kpasswd. Returning generic response.");
            // No usable output gives the generic 301 response, whichever mode is in use.
            response = new DirectoryResponse(301, controls);
        } else {

            Logger.FINEST.log(this, "Getting response for code:{0} message:\"{1}\",", new Object[] { Integer.valueOf(exitCode),
                    description });

            // Unless exit codes are used, map the kpasswd output to a response code
            if (!controls.isSet(EXITCODE_FOR_ERRS)) {
                /*
                 * Now iterate over the regular expressions defined in the controls to find a matching one.
                 */
                DirectoryControls regExMappings = controls.getByPrefix(ERR_RE_PREFIX);
                // Each mapping holds a pattern as value 0 and a response code as value 1. The
                // first pattern, in enumeration order, that matches the whole description wins.
                NamingEnumeration nameKeys = regExMappings.getAll().getIDs();
                String nameKey, matchString;
                while (nameKeys.hasMoreElements()) {
                    nameKey = (String) nameKeys.nextElement();
                    matchString = regExMappings.getStringValue(nameKey, 0);
                    if (description.matches(matchString)) { // got a match
                        try {
                            int code = regExMappings.getNumberValue(nameKey, 1).intValue();
                            Logger.FINEST.log(this, "Response {0} for {1}={2} matching \"{3}\"", new Object[] {
                                    Integer.valueOf(code), nameKey, matchString, description });
                            response = new DirectoryResponse(code);
                            break;
                        } catch (ControlConfigException cce) {
                            // If a mapping's code cannot be read, it is skipped and the search
                            // continues with the next pattern.
                            Logger.FINE.log(this, "Unable to get response for {0} \"{1}\" : {2}", new Object[] {
                                    Integer.valueOf(exitCode), description, cce });
                        }
                    }
                }

                // If no pattern matches, the result falls back to 301.
                if (response == null) {
                    response = new DirectoryResponse(301, controls);
                }

            } else if (exitCode >= RESPONSES.length) {
                // The table covers exit codes 1 to 6, which give 322 to 327. Codes of 7 or more
                // give 321.
                response = new DirectoryResponse(321, controls);
            } else {
                // A response of its own, so that no description is shared between updates.
                response = new DirectoryResponse(RESPONSES[exitCode].getCode());
            }
        }

        // Every nonzero result carries the kpasswd line it was based on.
        response.addResultData("response.DESCRIPTION", description);

        return (response);
    }

}
