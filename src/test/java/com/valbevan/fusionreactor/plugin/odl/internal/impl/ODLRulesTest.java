/*
 * Unit checks that need no running agent, of three rules the license jobs use: which fields make a
 * LicenseResponse valid, how ODLNotificationHandler.makeNotification turns a NotificationResponse
 * into an agent notification (judged by its toString text), and how ODLDataCollection answers
 * isEnabled after update is given server flags or null.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.plugin.odl.internal.response.CollectionResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationResponse;

import org.junit.jupiter.api.Test;

/** The rules that the license jobs rest on: what a response must hold and how the server's settings are taken. */
class ODLRulesTest {

    @Test
    void aLicenseResponseNeedsActiveEditionCloudAndLease() {
        LicenseResponse response = new LicenseResponse();
        assertFalse(response.isValid());
        response.active = false;
        response.edition = "STD";
        response.cloud = false;
        // With active, edition and cloud set but no lease, the response is still invalid, so lease
        // is required too; false values count as set, since active and cloud are false here.
        assertFalse(response.isValid());
        // A lease of 0 is enough, so validity rests on the field being present and not on a
        // positive lease.
        response.lease = 0L;
        assertTrue(response.isValid());
        // Clearing edition again makes the response invalid, so edition is required as well.
        response.edition = null;
        assertFalse(response.isValid());
    }

    /**
     * Fills a response with a fixed title and message plus the given fields, where null leaves a
     * field unset, and returns the notification's toString for substring checks.
     */
    private static String notification(String severity, Boolean banner, Boolean read, Boolean dismissible, String id) {
        NotificationResponse response = new NotificationResponse();
        response.title = "title";
        response.message = "message";
        response.severity = severity;
        response.banner = banner;
        response.read = read;
        response.dismissible = dismissible;
        response.id = id;
        return ODLNotificationHandler.makeNotification(response, new NotificationSource()).toString();
    }

    @Test
    void serverNotificationsBecomeTheAgentsNotifications() {
        // The expected mapping: "error" gives severity 2, "Warning" gives 1 (so case does not
        // matter), and "notice" gives 0; null banner, read and dismissible give false; banner true
        // shows as true/0; canBeMarkedAsRead is true only while unread; and dismissable is false
        // even when dismissible is true.
        assertTrue(notification("error", null, null, null, null).contains(" severity=2 banner=false seen=false dismissable=false permanent=false"
                + " canBeMarkedAsRead=true canBeMarkedAsUnread=false licensingId=null cloudTransferInhibited=true allowRawHTML=true"));
        assertTrue(notification("Warning", true, true, false, "n1").contains(" severity=1 banner=true/0 seen=true dismissable=false permanent=false"
                + " canBeMarkedAsRead=false canBeMarkedAsUnread=false licensingId=n1"));
        assertTrue(notification("notice", false, false, true, null).contains(" severity=0 banner=false seen=false dismissable=false permanent=false"
                + " canBeMarkedAsRead=true"));
        // A null severity also falls back to 0, as notice does.
        assertTrue(notification(null, null, null, null, null).contains(" severity=0 "));
    }

    @Test
    void dataCollectionFollowsTheServersFlags() {
        ODLDataCollection collection = new ODLDataCollection();
        CollectionResponse flags = new CollectionResponse();
        flags.usage = true;
        // Only usage is set, so config stays unset.
        collection.update(flags);
        assertTrue(collection.isEnabled("usage"));
        assertFalse(collection.isEnabled("config"));
        assertFalse(collection.isEnabled("other"));
        // Neither an unknown key nor a null key throws; both count as disabled.
        assertFalse(collection.isEnabled(null));
        // update(null) clears the earlier flags, so usage is disabled again.
        collection.update(null);
        assertFalse(collection.isEnabled("usage"));
    }
}
