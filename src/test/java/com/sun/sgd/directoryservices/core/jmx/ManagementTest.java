/*
 * Checks the JMX beans registered on the platform MBean server under the com.sun.directoryservices
 * domain. There is a Service bean per connected service, showing its URL, mode and counters; Cache
 * beans that report their size and can be flushed; and a Diagnostics bean that switches package
 * logging. Registration is enabled for the test and disabled in the finally block, and after
 * disconnecting no bean may remain.
 */
package com.sun.sgd.directoryservices.core.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ManagementTest {

  private static final MBeanServer BEANS = ManagementFactory.getPlatformMBeanServer();

  private static Set<ObjectName> registered(String pattern) throws Exception {
    // Builds a pattern in the library's domain; queryNames with a null query returns every match.
    return BEANS.queryNames(new ObjectName("com.sun.directoryservices:" + pattern), null);
  }

  @Test
  void servicesAndCachesAreManaged() throws Exception {
    MBeanRegistrar.setEnabled(true);
    // set after the registrar loaded in this JVM, so its global beans are registered again
    MBeanRegistrar.registerGlobalBeans();
    InMemoryDirectoryServer server = TestDirectory.start();
    try {
      DirectoryService service = TestDirectory.connected(TestDirectory.url(server));
      service.lookup("uid=jdoe,ou=People," + TestDirectory.BASE);

      // The service bean is named after the host in its URL.
      ObjectName bean = new ObjectName("com.sun.directoryservices:Type=Service,Name=127.0.0.1");
      assertEquals("127.0.0.1:" + server.getListenPort(), BEANS.getAttribute(bean, "ConnectionUrl"));
      assertEquals("bind", BEANS.getAttribute(bean, "AuthMode"));
      assertEquals("ldap", BEANS.getAttribute(bean, "Type"));
      assertTrue(BEANS.getAttribute(bean, "VersionInfo").toString().contains("UnboundID"));
      assertTrue(BEANS.getAttribute(bean, "UserManagerName").toString()
          .contains("StandardLDAPUserManager"));
      assertEquals(0, BEANS.getAttribute(bean, "UsingCount"));

      // the lookup cache holds the entry until the bean flushes it
      ObjectName lookups = registered("Type=Cache,Name=DS-Lookup*").iterator().next();
      assertEquals(true, BEANS.getAttribute(lookups, "Managed"));
      // The earlier lookup of jdoe left at least one entry in the cache.
      assertTrue((Integer) BEANS.getAttribute(lookups, "Size") > 0);
      BEANS.invoke(lookups, "flush", null, null);
      assertEquals(0, BEANS.getAttribute(lookups, "Size"));

      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(CacheMap.CACHE_ID, "Named");
      // A CacheMap created with a CACHE_ID registers a bean named from that ID followed by an
      // underscore suffix.
      new CacheMap<String, String>(env);
      assertFalse(registered("Type=Cache,Name=Named_*").isEmpty());

      // Bean operations return a response whose string form contains code=0 on success.
      assertTrue(BEANS.invoke(bean, "disconnect", null, null).toString().contains("code=0"));
      assertTrue(BEANS.invoke(bean, "connect", null, null).toString().contains("code=0"));

      ObjectName diagnostics = new ObjectName("com.sun.directoryservices:Type=Diagnostics");
      BEANS.invoke(diagnostics, "enableDebugLogging", null, null);
      assertEquals(Level.ALL, Logger.getLogger("com.sun.sgd.directoryservices").getLevel());
      BEANS.invoke(diagnostics, "disableDebugLogging", null, null);
      // Disabling sets INFO, not whatever level was in force before enabling.
      assertEquals(Level.INFO, Logger.getLogger("com.sun.sgd.directoryservices").getLevel());

      // several servers in one URL
      int port = server.getListenPort();
      TestDirectory.connected("ldap://127.0.0.1[" + port + "],localhost[" + port + "]/"
          + TestDirectory.BASE);
      // With several hosts, the bean name joins them with '-' and keeps each bracketed port.
      assertFalse(registered("Type=Service,Name=127.0.0.1[" + port + "]-localhost*").isEmpty());

      service.disconnect();
      // The * pattern matches every bean in the domain, global ones included.
      assertTrue(registered("*").isEmpty());
    } finally {
      MBeanRegistrar.setEnabled(false);
      server.shutDown(true);
    }
  }
}
