// Stands in for the agent's notification: a title and message from a source, with how it is shown.
package com.valbevan.fusionreactor.notifications;

public class DefaultNotification {
    private final String title;
    private final String message;
    private final INotificationSource source;
    private short severity;
    private boolean dismissable = true;
    private boolean permanent;
    private boolean cloudTransferInhibited;
    private boolean banner;
    private int bannerPriority;
    private boolean seen;
    private boolean canBeMarkedAsRead = true;
    private boolean canBeMarkedAsUnread = true;
    private String licensingId;
    private boolean allowRawHTML;

    public DefaultNotification(String title, String message, INotificationSource source) {
        this.title = title;
        this.message = message;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public short getSeverity() {
        return severity;
    }

    public void setSeverity(short severity) {
        this.severity = severity;
    }

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    public void setBanner(boolean banner, int priority) {
        this.banner = banner;
        this.bannerPriority = priority;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public void setCloudTransferInhibited(boolean cloudTransferInhibited) {
        this.cloudTransferInhibited = cloudTransferInhibited;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setCanBeMarkedAsRead(boolean canBeMarkedAsRead) {
        this.canBeMarkedAsRead = canBeMarkedAsRead;
    }

    public void setCanBeMarkedAsUnread(boolean canBeMarkedAsUnread) {
        this.canBeMarkedAsUnread = canBeMarkedAsUnread;
    }

    public void setLicensingId(String licensingId) {
        this.licensingId = licensingId;
    }

    public void setAllowRawHTML(boolean allowRawHTML) {
        this.allowRawHTML = allowRawHTML;
    }

    /** How the agent's pages would show it: every setting, for the example's notifications command. */
    @Override
    public String toString() {
        return "[" + source.getName() + "] " + title + ": " + message + " severity=" + severity + " banner=" + banner + (banner ? "/" + bannerPriority : "")
                + " seen=" + seen + " dismissable=" + dismissable + " permanent=" + permanent + " canBeMarkedAsRead=" + canBeMarkedAsRead
                + " canBeMarkedAsUnread=" + canBeMarkedAsUnread + " licensingId=" + licensingId + " cloudTransferInhibited=" + cloudTransferInhibited
                + " allowRawHTML=" + allowRawHTML;
    }
}
