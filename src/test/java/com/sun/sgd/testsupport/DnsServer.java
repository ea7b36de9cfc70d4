/*
 * Runs a minimal DNS responder on a daemon thread. It reads each UDP query, records the asked name
 * in queries, and sends back a reply that answer builds from the records map. Tests fill records
 * through srv, possibly while the thread is answering, which is why both collections are
 * concurrent. close ends the receive loop by closing the socket.
 */
package com.sun.sgd.testsupport;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A DNS server on a UDP port of 127.0.0.1 that answers SRV queries from its records; other names
 * are answered "no such name". The JDK's DNS provider is pointed at it with the system property
 * java.naming.provider.url=dns://127.0.0.1:port.
 */
public class DnsServer implements Runnable {

  /** SRV records ("priority weight port target.") by lower-case name; a name may have none. */
  public final Map<String, List<String>> records = new ConcurrentHashMap<String, List<String>>();
  /** The names asked for. */
  public final Set<String> queries = ConcurrentHashMap.newKeySet();
  private final DatagramSocket socket;

  public DnsServer() throws Exception {
    // Port 0 lets the system pick a free port, which url reports.
    socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(this, "dns");
    thread.setDaemon(true);
    thread.start();
  }

  public String url() {
    return "dns://127.0.0.1:" + socket.getLocalPort();
  }

  /** Adds an SRV record of a server on 127.0.0.1. */
  public void srv(String name, int port) {
    // Names are stored lower-case, and answer lower-cases the query name too, so lookups ignore
    // case.
    records.computeIfAbsent(name.toLowerCase(), n -> new CopyOnWriteArrayList<String>())
        .add("0 100 " + port + " 127.0.0.1.");
  }

  public void close() {
    socket.close();
  }

  public void run() {
    // One reused 512-byte buffer; a new packet object each time resets the length to receive.
    byte[] buffer = new byte[512];
    while (!socket.isClosed()) {
      // A read error is swallowed and the loop tries again; once the socket is closed, the loop
      // condition ends it.
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        byte[] answer = answer(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
      } catch (Exception e) {
        // closed, or a query that cannot be read
      }
    }
  }

  private byte[] answer(ByteBuffer query) {
    short id = query.getShort();
    // The question name starts after the 12-byte header; each label is a length byte and its
    // bytes, ending at a zero length.
    query.position(12);
    StringBuilder name = new StringBuilder();
    for (int length = query.get(); length > 0; length = query.get()) {
      byte[] label = new byte[length];
      query.get(label);
      name.append(name.length() > 0 ? "." : "").append(new String(label));
    }
    int type = query.getShort();
    // Skips the two-byte class so the question can be copied back as received.
    int questionEnd = query.position() + 2;
    String key = name.toString().toLowerCase();
    queries.add(key);
    List<String> srv = records.get(key);
    // Records are returned only for type 33 (SRV); a known name asked for another type gets an
    // empty answer.
    List<String> found = (srv != null && type == 33) ? srv : List.of();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteBuffer header = ByteBuffer.allocate(12);
    // A name with no entry gets the first flag word, the "no such name" reply; any known name gets
    // the second. The counts are one question and found.size() answers.
    header.putShort(id).putShort((short) (srv == null ? 0x8183 : 0x8180)).putShort((short) 1)
        .putShort((short) found.size()).putShort((short) 0).putShort((short) 0);
    out.write(header.array(), 0, 12);
    out.write(query.array(), 12, questionEnd - 12);
    for (String record : found) {
      String[] parts = record.split(" ");
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Priority, weight and port become two-byte big-endian values, followed by the target as
      // length-prefixed labels ending in zero.
      for (int i = 0; i < 3; i++) {
        int value = Integer.parseInt(parts[i]);
        data.write(value >> 8);
        data.write(value);
      }
      for (String label : parts[3].split("\\.")) {
        data.write(label.length());
        data.writeBytes(label.getBytes());
      }
      data.write(0);
      ByteBuffer rr = ByteBuffer.allocate(12);
      // 0xc00c points back to the question name at offset 12 instead of repeating it; class 1, a
      // 60-second TTL and the data length follow.
      rr.putShort((short) 0xc00c).putShort((short) 33).putShort((short) 1).putInt(60)
          .putShort((short) data.size());
      out.write(rr.array(), 0, 12);
      out.writeBytes(data.toByteArray());
    }
    return out.toByteArray();
  }
}
