package com.sun.sgd.directoryservices.core.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.directoryservices.control.DirectoryControls;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

class ErrorHandlerTest {

  @Test
  void aBadMapLineLeavesTheHandlerAnswering() throws Exception {
    ErrorHandler handler = new ErrorHandler("broken", new DirectoryControls());
    assertEquals(ErrorHandler.RequiredAction.QUIT,
        handler.handleError(new NamingException("other"), new DirectoryControls()));
  }
}
