/*
 * Checks that an ErrorHandler built from the "broken" map keeps answering. An unmapped
 * NamingException gets QUIT, and the resource manager returns null for a key the map lacks.
 */
package com.sun.sgd.directoryservices.core.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.util.ResourceManager;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

class ErrorHandlerTest {

  @Test
  void aBadMapLineLeavesTheHandlerAnswering() throws Exception {
    ErrorHandler handler = new ErrorHandler("broken", new DirectoryControls());
    // A plain NamingException matches no map line, so the handler falls through to QUIT.
    assertEquals(ErrorHandler.RequiredAction.QUIT,
        handler.handleError(new NamingException("other"), new DirectoryControls()));
    assertNull(ResourceManager.getManager(ErrorHandler.class)
        .getArrayOfStringArrays("broken", "NO_SUCH_KEY"));
  }
}
