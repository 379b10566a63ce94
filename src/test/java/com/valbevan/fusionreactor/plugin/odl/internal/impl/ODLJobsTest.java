/*
 * Runs ODLController's license jobs and the components around them inside a new agent per test. A
 * local license server is started once for the class and named through fr.license.endpoint; it
 * refuses every key, so the flows tested are refusals and their side effects. The agent's callback
 * output goes to a byte buffer, so the printed state lines can be checked. The cases cover apply,
 * renew and deactivate with what they persist, manual activation input and response checks, key
 * location precedence, request sections, notification read marking, the status command,
 * Retry-After embargo parsing, and the cap on the next check.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.HttpFetcherService;
import com.valbevan.fusionreactor.agent.ReactorConfiguration;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.licenseserver.LicenseServer;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService.LicenseKeyLocation;
import com.valbevan.fusionreactor.plugin.api.LicenseEmbargoException;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.api.LicenseNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The license jobs, each through the plug-in as the start joins it, behind the license server stand-in's refusal. */
class ODLJobsTest {
    /**
     * Shared by every test; started in BeforeAll, so the endpoint property is set before any agent
     * starts.
     */
    private static HttpServer licenseServer;
    @TempDir
    File home;
    private final ByteArrayOutputStream callbacks = new ByteArrayOutputStream();
    private Agent agent;
    private ODLController controller;

    @BeforeAll
    static void startLicenseServer() throws Exception {
        licenseServer = LicenseServer.start(0);
        // Built from the port actually bound, since port 0 lets the system choose one.
        System.setProperty("fr.license.endpoint", "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/licensing-api/");
    }

    @AfterAll
    static void stopLicenseServer() {
        licenseServer.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        // Autoflush is on, so callback lines are already in the buffer when a test reads it.
        agent = Agent.start(home, new PrintStream(callbacks, true));
        controller = agent.get(ODLController.class);
    }

    @AfterEach
    void stop() throws Exception {
        agent.stop();
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(home, path).toPath());
    }

    @Test
    void applyIsRefusedAndKeepsTheKey() throws Exception {
        // A refused key is still stored and leaves the state NOTFOUND. The callback line,
        // license/license.key and odl.log each record it.
        assertThrows(LicenseNotFoundException.class, () -> controller.apply("SOME-KEY"));
        assertEquals(LicenseState.NOTFOUND, controller.getState());
        assertTrue(callbacks.toString().contains("> License state=NOTFOUND type=ULT cloud=false shipping=false key=SOME-KEY"), callbacks.toString());
        assertTrue(read("license/license.key").contains("license.key=SOME-KEY"));
        assertTrue(read("instance/default/log/odl.log").contains("License key SOME-KEY refused"));

        // This key is written to cloud.key instead, and the reported location becomes CLOUD_KEY.
        assertThrows(LicenseNotFoundException.class, () -> controller.apply("CLOUD-KEY"));
        assertTrue(read("license/cloud.key").contains("license.key=CLOUD-KEY"));
        assertEquals(LicenseKeyLocation.CLOUD_KEY, controller.getLicenseKeyLocation());
    }

    @Test
    void renewOfTheStoredKeyIsRefused() {
        agent.get(LicenseKeyStorage.class).setLicenseKey("SOME-KEY");
        // The message is LicenseNotFoundException's, "License not found: " followed by the stored
        // key.
        LicenseException refused = assertThrows(LicenseException.class, () -> controller.renew());
        assertEquals("License not found: SOME-KEY", refused.getMessage());
        assertTrue(!controller.isLicensed());
    }

    @Test
    void deactivateIsKeptThroughARestartAndStopsTheChecks() throws Exception {
        assertThrows(LicenseException.class, () -> controller.apply("SOME-KEY"));
        // Deactivating works even after a refused apply, and sets DEACTIVATED.
        controller.deactivate();
        assertEquals(LicenseState.DEACTIVATED, controller.getState());
        agent.stop();

        // Starting again on the same home shows the state was written to ODLConfig and not only
        // held in memory.
        agent = Agent.start(home, new PrintStream(callbacks, true));
        controller = agent.get(ODLController.class);
        assertEquals(LicenseState.DEACTIVATED, agent.get(ODLConfig.class).getState());
        assertEquals(LicenseState.DEACTIVATED, controller.getState());
        // While the state is DEACTIVATED, an update sends nothing: both connection counters stay
        // at zero.
        controller.updateLicense(null, false);
        assertEquals(0L, agent.get(ODLConnection.class).getInfo().get("Success Count"));
        assertEquals(0L, agent.get(ODLConnection.class).getInfo().get("Failure Count"));
    }

    @Test
    void manualActivationCarriesThisInstanceAndRefusesAnother() throws Exception {
        // The input is Base64-encoded JSON carrying this instance's manual activation id under
        // manual_id, and the key under license_key.
        String input = controller.getActivationInputString("SOME-KEY");
        Map<?, ?> request = new ObjectMapper().readValue(Base64.getDecoder().decode(input), Map.class);
        assertEquals(agent.get(ODLConfig.class).getManualActivationId(), request.get("manual_id"));
        assertEquals("SOME-KEY", request.get("license_key"));

        // A response whose manual_id is not this instance's is refused, and manual activation
        // stays off.
        String otherInstance = Base64.getEncoder().encodeToString(
                "{\"active\":false,\"edition\":\"ULT\",\"cloud\":false,\"lease\":0,\"manual_id\":\"another-instance\"}".getBytes(StandardCharsets.UTF_8));
        LicenseException refused = assertThrows(LicenseException.class, () -> controller.activate(null, otherInstance));
        assertTrue(refused.getMessage().contains("This response is for another instance."));
        assertTrue(!controller.isManualActivation());
        // Text that does not decode as Base64 is refused with its own message.
        assertEquals("The activation message is not a valid base64 response.",
                assertThrows(LicenseException.class, () -> controller.activate(null, "not base64!")).getMessage());
    }

    @Test
    void keyLocationPrecedence() {
        // Observed precedence: a key in reactor.conf outranks the stored files, and the frlicense
        // system property outranks reactor.conf. The highest source present decides both the key
        // and its location.
        LicenseKeyStorage storage = agent.get(LicenseKeyStorage.class);
        assertEquals(LicenseKeyLocation.NONE, storage.getLicenseKeyLocation());
        assertTrue(storage.setLicenseKey("KEY-FILE"));
        assertEquals(LicenseKeyLocation.LICENSE_KEY, storage.getLicenseKeyLocation());
        assertTrue(storage.setLicenseKey("CLOUD-FILE"));
        assertEquals(LicenseKeyLocation.CLOUD_KEY, storage.getLicenseKeyLocation());
        assertEquals("CLOUD-FILE", storage.getLicenseKey());
        agent.get(ReactorConfiguration.class).setValue("license.key", "KEY-CONF");
        assertEquals(LicenseKeyLocation.REACTOR_CONF, storage.getLicenseKeyLocation());
        assertEquals("KEY-CONF", storage.getLicenseKey());
        System.setProperty("frlicense", "KEY-PROPERTY");
        try {
            assertEquals(LicenseKeyLocation.SYSTEM_PROPERTY, storage.getLicenseKeyLocation());
            assertEquals("KEY-PROPERTY", storage.getLicenseKey());
            // While the system property decides the key, setLicenseKey returns false.
            assertTrue(!storage.setLicenseKey("KEY-NEW"));
        } finally {
            // Cleared in finally, so the property does not reach later tests in the same JVM.
            System.clearProperty("frlicense");
        }
    }

    @Test
    void theRequestHasASectionForEachProvider() throws Exception {
        String json = agent.get(ODLMessageFactory.class).createRequest("fruid", "SOME-KEY", null, null);
        Map<?, ?> request = new ObjectMapper().readValue(json, Map.class);
        // One JSON object per data provider name.
        for (String section : new String[] { "env", "fusionreactor", "java", "machine", "network", "os", "properties", "server" }) {
            assertTrue(request.get(section) instanceof Map, section);
        }
        // The fusionreactor section holds exactly the two entries version and instance.
        assertEquals(Map.of("version", Agent.VERSION, "instance", Agent.INSTANCE), request.get("fusionreactor"));
        assertEquals(Runtime.getRuntime().availableProcessors(), ((Map<?, ?>) request.get("machine")).get("processors"));
        assertTrue(((Number) ((Map<?, ?>) request.get("machine")).get("memory")).longValue() > 0);
    }

    @Test
    void markAsReadReturnsTheServersError() {
        agent.get(LicenseKeyStorage.class).setLicenseKey("SOME-KEY");
        // With the refused key stored, marking notification n1 as read returns the server's
        // refusal text.
        assertEquals("License key SOME-KEY refused: this license server accepts no key", agent.get(ODLNotificationHandler.class).markAsRead("n1"));
    }

    @Test
    void statusShowsEveryComponent() throws Exception {
        String status = agent.command("status");
        // Each component's block starts with "== " and its title on a line of its own; the
        // controller's summary ends the output.
        for (String title : new String[] { "MessageFactory", "LicenseKeyStorage", "Configuration", "Connection", "Notifications", "Data Collection",
                "AWS AMI Image", "Controller" }) {
            assertTrue(status.contains("== " + title + "\n"), title);
        }
        assertTrue(status.endsWith("licensed = false, license = " + controller.getLicenseName()), status);
    }

    @Test
    void retryAfterSetsAnEmbargoThatRefusesWithoutARequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Answers every request with 503 and echoes the query as the Retry-After header, so each
        // URL chooses the header value.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Retry-After", exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
            ODLConnection connection = agent.get(ODLConnection.class);
            HttpFetcherService http = new HttpFetcherService();
            long now = System.currentTimeMillis();
            // Seconds form: 120 gives now plus 120000 ms, within one second.
            assertEquals(now + 120000, connection.getRetryAfterTime(http.execute(http.builder(base + "120").build())), 1000);
            // 30000 seconds is over 6 hours, so the result is capped at 21600000 ms.
            assertEquals(now + 21600000, connection.getRetryAfterTime(http.execute(http.builder(base + "30000").build())), 1000);
            SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
            // HTTP-date form. The spaces are percent-encoded in the URL, and getQuery hands them
            // back decoded.
            String inAMinute = rfc1123.format(new Date(now + 60000)).replace(" ", "%20");
            assertEquals(now + 60000, connection.getRetryAfterTime(http.execute(http.builder(base + inAMinute).build())), 1000);
            String inADay = rfc1123.format(new Date(now + 86400000)).replace(" ", "%20");
            // A date one day ahead is capped to the same 6 hours.
            assertEquals(now + 21600000, connection.getRetryAfterTime(http.execute(http.builder(base + inADay).build())), 1000);
            // A value that is neither seconds nor a date gives -1.
            assertEquals(-1, connection.getRetryAfterTime(http.execute(http.builder(base + "soon").build())));
            // Resets the count, so only the two sends below are counted.
            requests.set(0);

            // The first send gets 503 and raises HttpException, and its Retry-After of 120 seconds
            // sets an embargo. The second send is then refused with LicenseEmbargoException
            // without reaching the server, so the count stays at 1.
            assertThrows(HttpException.class, () -> connection.send(new URL(base + "120"), "fruid", "SOME-KEY"));
            assertThrows(LicenseEmbargoException.class, () -> connection.send(new URL(base + "120"), "fruid", "SOME-KEY"));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void nextPingIsCapped() {
        long now = System.currentTimeMillis();
        // With no interval, the next check is one minute away. 120 seconds gives 120000 ms, and
        // ten days is capped at one day, 86400000 ms.
        controller.updateNextCheck(null);
        assertEquals(now + 60000, controller.nextCheck, 1000);
        controller.updateNextCheck(120L);
        assertEquals(now + 120000, controller.nextCheck, 1000);
        controller.updateNextCheck(10L * 86400);
        assertEquals(now + 86400000, controller.nextCheck, 1000);
    }
}
