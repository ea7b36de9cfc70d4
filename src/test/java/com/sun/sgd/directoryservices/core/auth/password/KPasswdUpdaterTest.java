/*
 * Tests KPasswdUpdater against the script src/test/resources/fake-kpasswd, named through
 * KPASSWD_CMD. The user names "slow", "quiet", "jdoe" and "jane" lead the script down different
 * paths. One updater is reused across several changes to show that nothing from one change carries
 * into the next.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;

import org.junit.jupiter.api.Test;

/** kpasswd dialogues with a stand-in program (src/test/resources/fake-kpasswd). */
class KPasswdUpdaterTest {

  private static DirectoryControls controls() {
    DirectoryControls controls = new DirectoryControls();
    controls.add(KPasswdUpdater.KPASSWD_CMD, "src/test/resources/fake-kpasswd");
    return controls;
  }

  private static DirectoryResponse change(KPasswdUpdater updater, String user,
      DirectoryControls controls) throws Exception {
    // Every change goes from "old" to "new"; only the user name and the controls differ.
    return updater.updatePassword(
        new Credential(user, "old".toCharArray(), "new".toCharArray(), false), controls);
  }

  @Test
  void aChangeIsDoneWhenKpasswdExitsAfterItsAnswer() throws Exception {
    KPasswdUpdater updater = new KPasswdUpdater();
    assertEquals(0, change(updater, "slow", controls()).getCode());
    // a later refusal is not described by the output of the change before it
    assertEquals("", change(updater, "quiet", controls()).getResultData("response.DESCRIPTION"));
  }

  @Test
  void eachRefusalHasAResponseOfItsOwn() throws Exception {
    KPasswdUpdater updater = new KPasswdUpdater();
    // EXITCODE_FOR_ERRS is set on the updater's own controls, and under it the refusal for jdoe
    // gives code 322.
    updater.controls.add(KPasswdUpdater.EXITCODE_FOR_ERRS, Boolean.TRUE);
    DirectoryResponse first = change(updater, "jdoe", controls());
    assertEquals(322, first.getCode());
    // Each call must build its own response, so a later refusal never returns the first one's
    // object.
    assertNotSame(first, change(updater, "jane", controls()));
  }
}
