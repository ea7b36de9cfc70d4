/*
 * Runs a throwaway MIT Kerberos realm for tests. start picks three free local ports, then writes
 * krb5.conf, kdc.conf and a kadmin ACL into a new temporary directory. It creates the database
 * with kdb5_util, launches krb5kdc and kadmind, and waits until their ports accept connections.
 * Every child process gets KRB5_CONFIG and KRB5_KDC_PROFILE pointing into that directory, and each
 * logs to a file there named after its program. Tests add principals through admin or keytab and
 * give environment to the Kerberos programs they run; stop kills the servers and deletes the
 * directory, so it comes last.
 */
package com.sun.sgd.testsupport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A Kerberos realm for tests: MIT krb5kdc and kadmind (which also serves kpasswd) on free ports of
 * 127.0.0.1, with their database and configuration in a temporary directory.
 */
public final class KerberosRealm {

  public static final String REALM = "EXAMPLE.COM";
  private static final String SBIN = "/usr/sbin/";

  public final Path dir;
  public final Path krb5Conf;
  private final Path kdcConf;
  private final int kdcPort;
  private final int adminPort;
  private final int kpasswdPort;
  /**
   * Holds only the long-running daemons; one-off commands from run are waited for and not kept
   * here.
   */
  private final List<Process> servers = new ArrayList<Process>();

  /**
   * All three ports are picked before anything is written, because both configuration files that
   * start writes need every one of them.
   */
  private KerberosRealm() throws IOException {
    dir = Files.createTempDirectory("realm");
    krb5Conf = dir.resolve("krb5.conf");
    kdcConf = dir.resolve("kdc.conf");
    kdcPort = freePort();
    adminPort = freePort();
    kpasswdPort = freePort();
  }

  /** Whether the MIT Kerberos programs are installed (.ci/run installs them). */
  public static boolean available() {
    return Files.isExecutable(Paths.get(SBIN + "krb5kdc"))
        && Files.isExecutable(Paths.get(SBIN + "kadmind"))
        && Files.isExecutable(Paths.get("/usr/bin/kpasswd"));
  }

  public static KerberosRealm start() throws Exception {
    KerberosRealm realm = new KerberosRealm();
    // krb5.conf is written first, so kdb5_util and the daemons, which all get KRB5_CONFIG, already
    // find the realm.
    realm.writeKrb5Conf(realm.kdcPort);
    Files.writeString(realm.kdcConf, "[kdcdefaults]\n kdc_listen = 127.0.0.1:" + realm.kdcPort
        + "\n kdc_tcp_listen = 127.0.0.1:" + realm.kdcPort + "\n[realms]\n " + REALM + " = {\n"
        + "  database_name = " + realm.dir.resolve("principal") + "\n"
        + "  admin_keytab = FILE:" + realm.dir.resolve("kadm5.keytab") + "\n"
        + "  acl_file = " + realm.dir.resolve("kadm5.acl") + "\n"
        + "  key_stash_file = " + realm.dir.resolve("stash") + "\n"
        + "  kadmind_listen = 127.0.0.1:" + realm.adminPort + "\n"
        + "  kpasswd_listen = 127.0.0.1:" + realm.kpasswdPort + "\n }\n");
    // Any principal of the form name/admin in the realm gets every kadmin permission.
    Files.writeString(realm.dir.resolve("kadm5.acl"), "*/admin@" + REALM + " *\n");
    // The -s flag writes the stash file named in kdc.conf, so the daemons open the database
    // without asking for the master password. run throws if kdb5_util exits non-zero.
    realm.run(SBIN + "kdb5_util", "create", "-s", "-P", "master", "-r", REALM);
    // The -n and -nofork flags keep the daemons in the foreground, so these Process handles stay
    // tied to them and the destroy calls in stop reach them.
    realm.servers.add(realm.process(SBIN + "krb5kdc", "-n").start());
    realm.servers.add(realm.process(SBIN + "kadmind", "-nofork").start());
    for (int port : new int[] {realm.kdcPort, realm.adminPort}) {
      waitFor(port);
    }
    return realm;
  }

  /** Writes krb5.conf with the KDC at the given port of 127.0.0.1. */
  public void writeKrb5Conf(int port) throws IOException {
    Files.writeString(krb5Conf, "[libdefaults]\n default_realm = " + REALM + "\n"
        + " dns_lookup_kdc = false\n dns_lookup_realm = false\n dns_canonicalize_hostname = false\n"
        + " rdns = false\n udp_preference_limit = 1\n[realms]\n " + REALM + " = {\n"
        + "  kdc = 127.0.0.1:" + port + "\n  admin_server = 127.0.0.1:" + adminPort + "\n"
        + "  kpasswd_server = 127.0.0.1:" + kpasswdPort + "\n }\n");
  }

  public int kdcPort() {
    return kdcPort;
  }

  /** kadmin.local commands, such as "addprinc -pw secret jdoe". */
  public void admin(String query) throws Exception {
    run(SBIN + "kadmin.local", "-q", query);
  }

  /** A keytab holding the keys of a new principal with a random key. */
  public Path keytab(String principal) throws Exception {
    // A slash in the principal becomes an underscore, so HTTP/host is written to HTTP_host.keytab
    // inside the realm directory.
    Path keytab = dir.resolve(principal.replace('/', '_') + ".keytab");
    admin("addprinc -randkey " + principal);
    admin("ktadd -k " + keytab + " " + principal);
    return keytab;
  }

  /** The environment that points Kerberos programs at this realm. */
  public String[] environment() {
    // Unlike process, this environment sets no KRB5_KDC_PROFILE and uses a fixed PATH. The
    // credential cache sits in the realm directory, so stop removes it too.
    return new String[] {"KRB5_CONFIG=" + krb5Conf, "KRB5CCNAME=" + dir.resolve("ccache"),
        "PATH=/usr/bin:/bin"};
  }

  /**
   * destroy does not wait for the daemons to exit.
   */
  public void stop() throws IOException {
    for (Process server : servers) {
      server.destroy();
    }
    try (var files = Files.walk(dir)) {
      // Files.walk lists a directory before its contents, so reverse order deletes children first
      // and each directory is empty when its turn comes. File.delete returns false instead of
      // throwing, so a file that cannot be deleted is passed over.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  private ProcessBuilder process(String... command) {
    // Output and errors share one log named after the executable, for example kadmin.local.log.
    // redirectOutput(File) truncates the file, so every admin call overwrites the previous log.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(dir.resolve(Paths.get(command[0]).getFileName() + ".log").toFile());
    builder.environment().put("KRB5_CONFIG", krb5Conf.toString());
    builder.environment().put("KRB5_KDC_PROFILE", kdcConf.toString());
    return builder;
  }

  private void run(String... command) throws Exception {
    if (process(command).start().waitFor() != 0) {
      throw new IOException("Failed: " + Arrays.toString(command));
    }
  }

  private static int freePort() throws IOException {
    // Port 0 makes the system pick a free port; the socket is closed again before the number is
    // returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void waitFor(int port) throws Exception {
    // Tries a TCP connect every 100 ms, up to 100 times, which is about ten seconds plus connect
    // time, then throws.
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IOException("Nothing listens on " + port);
  }
}
