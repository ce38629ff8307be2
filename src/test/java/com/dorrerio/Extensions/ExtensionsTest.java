/*
 * Runs each notification extension end to end through ExtensionRunner.main and records every
 * request an in-process HttpServer receives. This lets the tests check paths, headers and JSON
 * bodies in arrival order. Each test starts a fresh server on a free port, registers its reply
 * contexts, runs an extension and asserts on the recorded requests. The configs share
 * MESSAGE_DATA, whose placeholders choose which incident sections go into the message. The
 * tier-incident test also needs a reachable PostgreSQL incident table named by DB_URL, DB_USER and
 * DB_PASSWORD.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each extension as the back end does, against an HTTP server of the test's own. */
public class ExtensionsTest {

  /**
   * A JSON member fragment, not an object, spliced into each config before its closing brace. The
   * tests show that a value other than its placeholder leaves that section out of the message.
   */
  static final String MESSAGE_DATA = "\"IncidentMessageData\": {\"incident_id\": \"$incident.id$\", "
      + "\"Start_Time\": \"$incident.starttime$\", \"End_Time\": \"$incident.endtime$\", "
      + "\"Root_Cause\": \"$incident.rootcause$\", \"Causing_Indices\": \"$incident.indices$\"}";
  /**
   * The root cause carries '#' and '$' so the tests can check both are removed, leaving "High CPU
   * now". The probable root cause holds two causing indices.
   */
  static final String INCIDENT = "{\"id\": \"I42\", \"startTime\": \"2026-12-16 10:00:00\", \"endTime\": \"2026-12-16 10:30:00\", "
      + "\"rootCause\": \"#High CPU$ now\", \"probableRootCause\": "
      + "\"CPU Utilization|Tier1>Server1|92.5|2026-12-16 10:05:00;Heap Used|Tier1>Server1>JVM1|1830|2026-12-16 10:04:00\"}";
  /**
   * How an extension renders one index, "graph vector [value @ timestamp]". For example, "CPU
   * Utilization|Tier1>Server1|92.5|2026-12-16 10:05:00" becomes INDEX_1.
   */
  static final String INDEX_1 = "CPU Utilization Tier1>Server1 [92.5 @ 2026-12-16 10:05:00]";
  static final String INDEX_2 = "Heap Used Tier1>Server1>JVM1 [1830 @ 2026-12-16 10:04:00]";

  /**
   * json() parses the body again on each call. text() fails with a NullPointerException when the
   * member is absent, which fails the test.
   */
  record Request(String path, Headers headers, String body) {
    JsonObject json() {
      return JsonParser.parseString(body).getAsJsonObject();
    }

    String text(String member) {
      return json().get(member).getAsString();
    }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Filled on the server's handler thread under a lock on the list, and read by the test after run
   * returns.
   */
  private final List<Request> received = new ArrayList<>();
  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, so base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
    // HttpServer sends each request to the context with the longest matching path prefix, so paths
    // with no context of their own get 404. These requests are still recorded.
    reply("/", 404, "");
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /** Records every request under path and answers it with status, body and header name/value pairs. */
  private void reply(String path, int status, byte[] body, String... header) {
    // createContext rejects a path that is already registered, which is why a test must remove a
    // context before replying on that path again.
    server.createContext(path, exchange -> {
      String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (received) {
        received.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), request));
      }
      // Headers come as name/value pairs, for example "Location", "/new". An odd count runs past
      // the end of the array.
      for (int i = 0; i < header.length; i += 2) {
        exchange.getResponseHeaders().add(header[i], header[i + 1]);
      }
      // A length of -1 tells HttpServer there is no body. Otherwise the length must equal the
      // bytes written next.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private void reply(String path, int status, String body) {
    reply(path, status, body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Both files are rewritten in the same temporary folder on every run, so a second run in one
   * test sees only its own input.
   */
  private void run(String extension, String config, String incident) throws Exception {
    ExtensionRunner.main(new String[] {extension, write("config.json", config), write("incident.json", incident)});
  }

  private String write(String name, String content) throws IOException {
    return Files.writeString(folder.getRoot().toPath().resolve(name), content).toString();
  }

  /** Runs the extension with standard output captured, and returns that output. */
  private String runPrinting(String extension, String config) throws Exception {
    // System.out is restored in finally, so a throwing extension leaves output uncaptured and
    // runPrinting returns nothing.
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      run(extension, config, INCIDENT);
    } finally {
      System.setOut(stdout);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  private static void assertSections(String message) {
    // The start and end times, the root cause without '#' and '$', and both rendered indices must
    // each appear.
    for (String part : List.of("2026-12-16 10:00:00", "2026-12-16 10:30:00", "High CPU now", INDEX_1, INDEX_2)) {
      assertTrue(message, message.contains(part));
    }
  }

  private String sparkConfig(String clientId) {
    // clientId is inserted raw, either as a member with its trailing comma or as "" to leave
    // client_id out. The token and message requests go to access_token and messages under
    // hostName.
    return ("{\"hostName\": \"%s/spark/\", %s \"client_secret\": \"s\", \"refresh_token\": \"r\", \"expires_in\": \"100\", "
        + "\"roomId\": [{\"ops\": \"room-1\"}, {\"oncall\": \"room-2\"}], %s}").formatted(base, clientId, MESSAGE_DATA);
  }

  private String pagerDutyConfig() {
    // Two routing keys should give two events, and the $summary$ placeholder should become "ML
    // Dashboard Incident: I42".
    return ("{\"url\": \"%s/events\", \"routing_keys\": [{\"a\": \"key-1\"}, {\"b\": \"key-2\"}], \"event_action\": \"trigger\", "
        + "\"payload\": {\"summary\": \"$summary$\", \"source\": \"ml\", \"severity\": \"critical\"}, %s}").formatted(base, MESSAGE_DATA);
  }

  private String serviceNowConfig() {
    return ("{\"domain\": \"%s\", \"username\": \"admin\", \"password\": \"pw\", \"impact\": \"2\", \"priority\": \"3\", \"state\": \"1\", "
        + "\"urgency\": \"2\", \"assignment_group\": \"Ops\", \"assigned_to\": \"oncall\", %s}").formatted(base, MESSAGE_DATA);
  }

  @Test
  public void slackPostsTheMessageToEveryWebhook() throws Exception {
    // Requests must arrive at the two webhooks in the order the config lists them.
    reply("/hook-1", 200, "ok");
    reply("/hook-2", 200, "ok");
    run("com.dorrerio.Extensions.Slack.Slack",
        "{\"url\": [{\"ops\": \"%1$s/hook-1\"}, {\"oncall\": \"%1$s/hook-2\"}], %2$s}".formatted(base, MESSAGE_DATA), INCIDENT);

    assertEquals(List.of("/hook-1", "/hook-2"), received.stream().map(Request::path).toList());
    for (Request request : received) {
      String text = request.text("text");
      assertTrue(text, text.contains(":I42"));
      assertSections(text);
      // Neither root-cause markers nor unreplaced placeholders may reach the message.
      assertFalse(text, text.contains("#") || text.contains("$"));
    }
  }

  @Test
  public void teamsPostsTitleAndTextToTheConnector() throws Exception {
    reply("/connector", 200, "1");
    run("com.dorrerio.Extensions.MicrosoftTeams", "{\"connectors\": [{\"ops\": \"%s/connector\"}], %s}".formatted(base, MESSAGE_DATA), INCIDENT);

    assertEquals(1, received.size());
    assertEquals("ML Dashboard Incident : I42", received.get(0).text("title"));
    assertSections(received.get(0).text("text"));
  }

  @Test
  public void ciscoSparkGetsATokenThenPostsToEveryRoom() throws Exception {
    reply("/spark/access_token", 200, "{\"access_token\": \"token-9\", \"expires_in\": 100}");
    reply("/spark/messages", 200, "{}");
    run("com.dorrerio.Extensions.CiscoSpark", sparkConfig("\"client_id\": \"c\","), INCIDENT);

    // One token request, then one message per room, and the config has two rooms.
    assertEquals(3, received.size());
    JsonObject grant = received.get(0).json();
    assertEquals("/spark/access_token", received.get(0).path());
    assertEquals("refresh_token", grant.get("grant_type").getAsString());
    assertEquals("r", grant.get("refresh_token").getAsString());
    for (int room = 1; room <= 2; room++) {
      Request message = received.get(room);
      assertEquals("/spark/messages", message.path());
      // HttpServer Headers look keys up regardless of case, so "authorization" finds the header
      // the extension sent.
      assertEquals("Bearer token-9", message.headers().getFirst("authorization"));
      assertEquals("room-" + room, message.text("roomId"));
      assertTrue(message.text("markdown").contains("I42"));
      assertSections(message.text("markdown"));
      assertTrue(message.text("text").contains(INDEX_2));
    }
  }

  @Test
  public void pagerDutySendsOneEventPerRoutingKey() throws Exception {
    reply("/events", 202, "{\"status\": \"success\", \"dedup_key\": \"d-1\"}");
    run("com.dorrerio.Extensions.PagerDuty", pagerDutyConfig(), INCIDENT);

    assertEquals(2, received.size());
    for (int key = 1; key <= 2; key++) {
      JsonObject event = received.get(key - 1).json();
      assertEquals("key-" + key, event.get("routing_key").getAsString());
      assertEquals("trigger", event.get("event_action").getAsString());
      JsonObject payload = event.getAsJsonObject("payload");
      assertEquals("ML Dashboard Incident: I42", payload.get("summary").getAsString());
      assertEquals("critical", payload.get("severity").getAsString());
      assertSections(payload.get("custom_details").getAsString());
    }
  }

  @Test
  public void serviceNowCreatesATicketAndPrintsItsNumber() throws Exception {
    reply("/api/now/table/incident", 201, "{\"result\": {\"number\": \"INC0010042\"}}");
    String printed = runPrinting("com.dorrerio.Extensions.ServiceNow", serviceNowConfig());

    assertTrue(printed, printed.contains("INC0010042"));
    Request request = received.get(0);
    // Computed the same way Connection builds Basic authorization for user "admin" and password
    // "pw".
    String credentials = Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8));
    assertEquals("Basic " + credentials, request.headers().getFirst("Authorization"));
    assertEquals("ML Dashboard Incident: I42", request.text("short_description"));
    assertEquals("3", request.text("priority"));
    assertEquals("oncall", request.text("assigned_to"));
    assertSections(request.text("description"));
  }

  @Test
  public void tierIncidentGathersTheIndicesOfItsIncidents() throws Exception {
    try (Connection db = DriverManager.getConnection(System.getenv("DB_URL"), System.getenv("DB_USER"), System.getenv("DB_PASSWORD"))) {
      // Clears rows ending in T7 first, since a run that throws skips the cleanup at the end of
      // the block and would leave rows that clash with the inserts.
      db.createStatement().execute("DELETE FROM incident WHERE id LIKE '%T7'");
      // All three ids end in T7. T5T7's "NA" should add nothing, and T3T7 is the incident passed
      // to the run.
      db.createStatement().execute("INSERT INTO incident (id, probable_root_cause) VALUES "
          + "('T7', 'Errors|Tier7|12|t1'), ('T3T7', 'Stored|Tier7>S3|1|t2'), ('T5T7', 'NA')");
      reply("/hook", 200, "ok");
      run("com.dorrerio.Extensions.Slack.Slack", "{\"url\": [{\"ops\": \"%s/hook\"}], %s}".formatted(base, MESSAGE_DATA),
          "{\"id\": \"T3T7\", \"startTime\": \"s\", \"endTime\": \"e\", \"rootCause\": \"r\", \"probableRootCause\": \"Passed|Tier7>S3|2|t3\"}");
      db.createStatement().execute("DELETE FROM incident WHERE id LIKE '%T7'");
    }
    String text = received.get(0).text("text");
    // The message should hold the passed incident's own index and T7's stored index, but not the
    // stored row of T3T7.
    assertTrue(text, text.contains("Passed Tier7>S3 [2 @ t3]"));
    assertTrue(text, text.contains("Errors Tier7 [12 @ t1]"));
    assertFalse(text, text.contains("Stored"));
  }

  @Test
  public void ciscoSparkPostsNothingWithoutAToken() throws Exception {
    reply("/spark/access_token", 400, "{\"message\": \"client_id is missing\"}");
    reply("/spark/messages", 200, "{}");
    run("com.dorrerio.Extensions.CiscoSpark", sparkConfig(""), INCIDENT);
    // Without client_id the token request arrives with an empty body, the 400 reply leads to no
    // message, and run does not throw.
    assertEquals("", received.get(0).body());

    // Needed because the path is still registered and createContext would reject it again.
    server.removeContext("/spark/access_token");
    reply("/spark/access_token", 200, "{\"expires_in\": 100}");
    // This time the token reply has no access_token, so again only the token request is made.
    run("com.dorrerio.Extensions.CiscoSpark", sparkConfig("\"client_id\": \"c\","), INCIDENT);

    assertEquals(List.of("/spark/access_token", "/spark/access_token"), received.stream().map(Request::path).toList());
  }

  @Test
  public void pagerDutyPostFollowsRedirectsDecompressesUsesTheProxyAndFailsQuietly() throws Exception {
    reply("/old", 307, new byte[0], "Location", "/new");
    reply("/new", 202, "{\"dedup_key\": \"d\"}");
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
      gzip.write("{\"dedup_key\": \"z\"}".getBytes(StandardCharsets.UTF_8));
    }
    reply("/zipped", 200, zipped.toByteArray());
    reply("/broken", 500, "boom");

    assertEquals("{\"dedup_key\": \"d\"}", PagerDuty.sendhttpPostrequest(base + "/old", "{\"a\": 1}", 5000, null, new HashMap<>()));
    // Index 1, because index 0 is the request to /old. The body must survive the redirect
    // unchanged.
    assertEquals("{\"a\": 1}", received.get(1).body());
    assertEquals("/new", received.get(1).path());
    // The reply is gzip bytes with no Content-Encoding header, yet the expected result is the
    // decompressed JSON.
    assertEquals("{\"dedup_key\": \"z\"}", PagerDuty.sendhttpPostrequest(base + "/zipped", "{}", 5000, null, new HashMap<>()));
    Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
    // The host under .invalid cannot resolve, so only the proxy, which is this server, can answer.
    // The /new context serves the request because its path is "/new".
    assertEquals("{\"dedup_key\": \"d\"}", PagerDuty.sendhttpPostrequest("http://events.invalid/new", "{}", 5000, proxy, new HashMap<>()));
    // A 500 reply yields "" here, unlike Connection, which throws on an error status.
    assertEquals("", PagerDuty.sendhttpPostrequest(base + "/broken", "{}", 5000, null, new HashMap<>()));
  }

  @Test
  public void pagerDutyStopsAtAReplyWithoutDedupKey() {
    reply("/events", 202, "{\"status\": \"success\"}");
    // A reply without dedup_key makes the run throw after the first routing key's event, so the
    // second key is never sent.
    assertThrows(Exception.class, () -> run("com.dorrerio.Extensions.PagerDuty", pagerDutyConfig(), INCIDENT));
    assertEquals(1, received.size());
  }

  @Test
  public void serviceNowErrorStatusThrowsAndPrintsNoTicket() throws Exception {
    reply("/api/now/table/incident", 401, "{\"result\": {\"number\": \"INC0010042\"}}");
    StringBuilder printed = new StringBuilder();
    // The 401 reply carries a ticket number, but the IOException stops runPrinting before it
    // returns, so nothing is appended.
    assertThrows(IOException.class, () -> printed.append(runPrinting("com.dorrerio.Extensions.ServiceNow", serviceNowConfig())));
    assertEquals("", printed.toString());
  }

  @Test
  public void aValueOtherThanItsPlaceholderLeavesTheSectionOut() throws Exception {
    reply("/hook", 200, "ok");
    // Only the start-time placeholder is replaced. The end time keeps its placeholder.
    run("com.dorrerio.Extensions.Slack.Slack", "{\"url\": [{\"ops\": \"%s/hook\"}], %s}"
        .formatted(base, MESSAGE_DATA.replace("\"$incident.starttime$\"", "\"yes\"")), INCIDENT);

    String text = received.get(0).text("text");
    // Both the label and the start time itself must be missing, while the end time stays.
    assertFalse(text, text.contains("StartTime") || text.contains("2026-12-16 10:00:00"));
    assertTrue(text, text.contains("2026-12-16 10:30:00"));
  }
}
