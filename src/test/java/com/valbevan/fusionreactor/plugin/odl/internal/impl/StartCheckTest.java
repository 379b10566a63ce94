/*
 * Starts the whole plug-in through the stub Agent on a temporary home to test the scheduled
 * license check. With the endpoint on a port where nothing listens, repeated failures must raise
 * exactly one connection notification, and a custom interval must override the next check time the
 * server asks for. The system properties are set in a static block so they exist before the first
 * Agent.start in this class.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.NotificationService;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduled check, with the settings that the plug-in reads once: a custom interval and fewer errors before it tells. */
class StartCheckTest {
    static {
        // The second test expects this 100 to be added to the current time in milliseconds.
        System.setProperty("fr.odl.update_interval", "100");
        // Matches the Failure Count of at least 3 asserted below.
        System.setProperty("fr.license.notify.after.n.errors", "3");
    }

    @TempDir
    File home;

    @Test
    void failedChecksRaiseTheConnectionIssue() throws Exception {
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so
        // connections to that endpoint are refused unless another process takes the port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("fr.license.endpoint", "http://127.0.0.1:" + closed.getLocalPort() + "/licensing-api/");
        }
        Agent agent = Agent.start(home, System.out);
        try {
            agent.get(LicenseKeyStorage.class).setLicenseKey("SOME-KEY");
            NotificationService notifications = agent.get(NotificationService.class);
            // Polls up to 100 times at 50 ms, about five seconds in all, until a notification
            // appears.
            for (int i = 0; i < 100 && notifications.getNotifications().isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Exactly one notification, even though at least three checks failed, so repeated
            // failures do not add more.
            assertEquals(1, notifications.getNotifications().size());
            assertTrue(notifications.getNotifications().get(0).toString().contains("Licensing Connection Problem"));
            assertTrue((Long) agent.get(ODLConnection.class).getInfo().get("Failure Count") >= 3);
        } finally {
            agent.stop();
        }
    }

    @Test
    void theCustomIntervalOverridesNextPing() throws Exception {
        Agent agent = Agent.start(home, System.out);
        try {
            ODLController controller = agent.get(ODLController.class);
            long now = System.currentTimeMillis();
            // The server's value of 3600 is passed, yet nextCheck must land within 50 of now plus
            // 100, so the custom interval wins.
            controller.updateNextCheck(3600L);
            assertEquals(now + 100, controller.nextCheck, 50);
        } finally {
            agent.stop();
        }
    }
}
