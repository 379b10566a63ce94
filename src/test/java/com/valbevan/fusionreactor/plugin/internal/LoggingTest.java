/*
 * Tests LoggingServiceComponent inside an agent started in a new temporary home for each test, and
 * also tests JSonPrettyStringWriter and HTTPFetcher. Log files are read back from
 * instance/default/log under that home, unless a test moves them with a settings command. The
 * cases cover writing, tailing and deleting a log, settings that redirect or silence logging, the
 * mapping of source type strings to levels, the quoting helpers, JSON indentation, and how the
 * fetcher posts and checks content types.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.agent.Agent;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The logging service as the start joins it, its rules, and the plug-in's other helpers. */
class LoggingTest {
    /**
     * JUnit supplies an empty directory per test, so no log file carries over between tests.
     */
    @TempDir
    File home;
    private Agent agent;
    private LoggingServiceComponent logging;

    @BeforeEach
    void start() throws Exception {
        agent = Agent.start(home, System.out);
        logging = agent.get(LoggingServiceComponent.class);
    }

    @AfterEach
    void stop() throws Exception {
        agent.stop();
    }

    private String logFile(String prefix) throws IOException {
        return Files.readString(new File(home, "instance/default/log/" + prefix + ".log").toPath());
    }

    @Test
    void aLoggedLineCanBeTailedAndDeleted() throws Exception {
        logging.log("test", Level.WARNING, "a <b> line", null);
        assertTrue(logFile("test").contains(" WARNING a <b> line"));
        StringBuffer tail = new StringBuffer();
        // With true, the tail comes back HTML-escaped: the file holds "<b>" while the tail holds
        // "&lt;b&gt;".
        logging.getLogTail("test", tail, true);
        assertTrue(tail.toString().contains(" WARNING a &lt;b&gt; line"), tail.toString());
        assertTrue(logging.deleteLog("test"));
        assertFalse(new File(home, "instance/default/log/test.log").exists());
    }

    @Test
    void settingsChangesReachTheLogs() throws Exception {
        File moved = new File(home, "moved");
        // The new path applies to later writes: the next line lands in moved/test.log.
        agent.command("set logpath " + moved);
        logging.log("test", Level.INFO, "moved", null);
        assertTrue(Files.readString(new File(moved, "test.log").toPath()).contains("INFO moved"));
        // At level OFF, even a SEVERE line is dropped.
        agent.command("set logging.level OFF");
        logging.log("test", Level.SEVERE, "not logged", null);
        assertFalse(Files.readString(new File(moved, "test.log").toPath()).contains("not logged"));
    }

    @Test
    void sourceTypesMapToLevels() throws Exception {
        // Type names are matched regardless of case and with synonyms: WARN maps to WARNING, error
        // to SEVERE, INFORMATION to INFO. The VERBOSE line does not reach the file.
        logging.logFromSource("source", "WARN", "one", null);
        logging.logFromSource("source", "error", "two", null);
        logging.logFromSource("source", "INFORMATION", "three", null);
        logging.logFromSource("source", "VERBOSE", "four", null);
        String log = logFile("source");
        assertTrue(log.contains(" WARNING one"));
        assertTrue(log.contains(" SEVERE two"));
        assertTrue(log.contains(" INFO three"));
        assertFalse(log.contains("four"));
    }

    @Test
    void logStringsAreQuoted() {
        // Wraps the text in double quotes and doubles each quote inside it: a"b" becomes "a""b""".
        // A null gives an empty quoted pair.
        assertEquals("\"a\"\"b\"\"\"", logging.toLogQuotedString("a\"b\""));
        assertEquals("\"\"", logging.toLogQuotedString(null));
        // Spaces become plus signs, including a leading one. A number becomes its decimal text,
        // and a null Long gives "".
        assertEquals("a+b+c", logging.toLogString("a b c"));
        assertEquals("+ab", logging.toLogString(" ab"));
        assertEquals("\"\"", logging.toLogString((Long) null));
        assertEquals("7", logging.toLogString(7));
    }

    @Test
    void appendedJsonIsIndented() {
        StringWriter writer = new JSonPrettyStringWriter();
        // Each opening bracket breaks the line and indents four more spaces. Each comma breaks the
        // line. Each closing bracket returns to the outer indent on a new line. The empty object
        // still gets one indented blank line.
        writer.append("{\"a\":[1,2],\"b\":{}}");
        assertEquals("{\n    \"a\":[\n        1,\n        2\n    ],\n    \"b\":{\n        \n    }\n}", writer.toString());
    }

    @Test
    void fetcherPostsFormParametersAndWantsJson() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Echoes the method and raw body so the assertion can show how the fetcher encoded the
            // form.
            byte[] reply = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/text", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HTTPFetcher fetcher = new HTTPFetcher(base + "/json");
            // Form encoding turns the space into + and the & into %26, giving key=a+b%26c, and the
            // request goes out as POST.
            fetcher.setPostParameter("key", "a b&c");
            assertEquals("{\"method\":\"POST\",\"body\":\"key=a+b%26c\"}", fetcher.fetchData());
            // A status-200 reply is still refused when its Content-Type is not JSON.
            IOException refused = assertThrows(IOException.class, () -> new HTTPFetcher(base + "/text").fetchData());
            assertEquals("Invalid ContentType 'text/plain'", refused.getMessage());
        } finally {
            // In finally, so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
