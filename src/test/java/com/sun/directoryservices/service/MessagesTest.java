/*
 * Checks how DirectoryResponse turns a numeric code into text: the developer message, the end-user
 * message, the fallback to a group's text, and the locale chosen by argument or by the
 * service.LOCALE control. An exception built from a response shows that response's message, and a
 * response read back through Java serialization keeps its code and still accepts result data.
 */
package com.sun.directoryservices.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.directoryservices.control.DirectoryControls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesTest {

  @Test
  void textOfEachCode() throws Exception {
    DirectoryResponse expired = new DirectoryResponse(209);
    assertEquals("The password has expired.", expired.getMessage());
    assertEquals("Your password has expired.", expired.getEndUserMessage());
    // The exception's localized message comes from the response, not from its "expired" detail
    // string.
    assertEquals("The password has expired.",
        new DirectoryServiceException("expired", expired).getLocalizedMessage());

    // no end-user text of its own: the text of its hundred group, and of "1" below 100
    DirectoryResponse badPort = new DirectoryResponse(404);
    // Code 404 still has its own developer text; only its end-user text falls back to a group.
    assertEquals("A server port in the service URL is not a number.", badPort.getMessage());
    assertEquals("The directory service is not available.", badPort.getEndUserMessage());
    assertEquals("The directory could not complete the request.",
        new DirectoryResponse(32).getEndUserMessage());

    // a general failure with a single failed part speaks of that part
    DirectoryResponse general = new DirectoryResponse(-1);
    general.addResponse("part", new DirectoryResponse(209));
    assertEquals("The password has expired.", general.getMessage());
  }

  @Test
  void localisedWhereTheLocaleAsks() throws Exception {
    DirectoryResponse expired = new DirectoryResponse(209);
    assertEquals("Le mot de passe a expir\u00e9.", expired.getMessage(Locale.FRENCH));
    // Code 401 has no French text, so the English text is returned.
    assertEquals("The service is already connected.",
        new DirectoryResponse(401).getMessage(Locale.FRENCH));

    DirectoryControls french = new DirectoryControls();
    french.add("service.LOCALE", Locale.FRENCH);
    // A response built with controls takes its locale from service.LOCALE when no locale argument
    // is given.
    assertEquals("Le mot de passe a expir\u00e9.", new DirectoryResponse(209, french).getMessage());
  }

  @Test
  void aSerializedResponseKeepsItsCodeAndTakesResultData() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new DirectoryResponse(209));
    }
    DirectoryResponse read = (DirectoryResponse) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("The password has expired.", read.getMessage());
    // Result data added after deserialization must still be stored and read back.
    read.addResultData("response.DESCRIPTION", "expired");
    assertEquals("expired", read.getResultData("response.DESCRIPTION"));
  }
}
