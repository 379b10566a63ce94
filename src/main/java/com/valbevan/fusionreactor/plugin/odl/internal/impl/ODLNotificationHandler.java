package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLNotifications;
import com.valbevan.fusionreactor.plugin.odl.internal.api.ILicenseStorage;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNofificationHandler;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNotificationConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationReadResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Service to handle the notifications and provide access to the last known notifications for other plugins via the info
 * api.
 * 
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ IODLNofificationHandler.class, IODLInfo.class, IODLNotifications.class })
public class ODLNotificationHandler implements IODLNofificationHandler, IODLInfo, IODLNotifications {

  

  // Optional and dynamic, so this field can become null at any time. Each method copies it to a
  // local before the null check and use.
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC, bind = "setNotificationService", unbind = "removeNotificationService")
  protected INotificationService notificationService;

  private final NotificationSource notificationSource = new NotificationSource();

  private final List<DefaultNotification> lastNotifications = new ArrayList<DefaultNotification>();
  private DefaultNotification connectionNotification = null;
  private DefaultNotification cannotPersistLicenseNotification = null;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IODLNotificationConnection notificationConnection;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ILicenseStorage licenseStorage;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration reactorConf;

  /*
   * Called by the Notification service when it becomes available.
   */
  public void setNotificationService(INotificationService notificationService) {
    // Registers whatever update() stored while no service was bound.
    this.notificationService = notificationService;
    // Register the incoming notifications.
    publishNotifications(lastNotifications);
  }

  /*
   * Called by the Notification service when it becomes unavailable.  Just clear the reference.
   */
  public void removeNotificationService(INotificationService notificationService) {
    // Nothing is deregistered here, because the departing service can no longer be used. The next
    // bound service receives lastNotifications again.
    this.notificationService = null;
  }

  /**
   * Update the notifications that are available and register with the notification service.  Will remove the old
   * notifications as the new ones are being registered.
   *
   * @param notifications the new notifications.
   */
  @Override public void update(List<NotificationResponse> notifications) {
    // Ensure the notification service is not removed while running.
    INotificationService ns = notificationService;
    // If the service is available then publish the notifications.
    if (ns != null) {
      // remove the old notifications
      removeNotifications(lastNotifications);
      // replace the list of notifications with the new ones.
      lastNotifications.clear();
      // Responses missing a title or message are dropped, so this list can be shorter than the
      // input. A null input leaves it empty.
      lastNotifications.addAll(makeNotifications(notifications));
      // register the new ones
      publishNotifications(lastNotifications);
    } else {
      // just replace the list of notifications; they are published when the service is set.
      lastNotifications.clear();
      // Without a bound service the list is only replaced. setNotificationService registers it
      // later.
      lastNotifications.addAll(makeNotifications(notifications));
    }
  }

  /**
   * Remove the notifications.
   *
   * @param notifications the notifications to remove.
   */
  protected void removeNotifications(List<DefaultNotification> notifications) {
    // Ensure the notification service is not removed while running.
    INotificationService ns = notificationService;
    // If the service is available then remove the notifications.
    if (ns != null) {
      for (DefaultNotification lastNotification : lastNotifications) {
        ns.deregisterNotification(lastNotification);
      }

    }
  }

  /**
   * Register the notifications.
   * 
   * @param notifications the notifications to send.
   */
  protected void publishNotifications(List<DefaultNotification> notifications) {
    // Ensure the notification service is not removed while running.
    INotificationService ns = notificationService;
    // If the service is available then publish the notifications.
    if (ns != null) {
      for (DefaultNotification notification : notifications) {
        ns.registerNotification(notification);
      }
    }
  }

  /**
   * Creates notification instances.
   *
   * @param notifications the notifications to generate.
   * @return the new notifications that can be registered with the notification service.
   */
  protected List<DefaultNotification> makeNotifications(List<NotificationResponse> notifications) {
    List<DefaultNotification> newNotifications = new ArrayList<DefaultNotification>();
    // A null response list yields an empty result rather than an exception.
    if (notifications != null) {
      for (NotificationResponse notification : notifications) {
        // Only produce valid ones.
        if (notification.message != null && notification.title != null) {
          // Make the new notification.
          newNotifications.add(makeNotification(notification, notificationSource));
        }
      }
    }
    return newNotifications;
  }

  /**
   * Makes a new notification.
   * 
   * @param notificationResponse the response for the notification.
   * @param source the notifications source.
   * @return the notification.
   */
  protected static DefaultNotification makeNotification(NotificationResponse notificationResponse,
      INotificationSource source) {
    DefaultNotification frNotification = new DefaultNotification(notificationResponse.title,
        notificationResponse.message, source);

    // none of the notifications can be dismissed.
    frNotification.setDismissable(false);
    // Unlike the connection and persist notifications raised below, server notifications are not
    // permanent.
    frNotification.setPermanent(false);

    // convert the string based severity to the numeric version used in FR
    if (notificationResponse.severity != null) {
      // Severity strings match ignoring case: "ERROR" becomes 2 and "WARNING" becomes 1. Any other
      // text, and a null severity, becomes 0 (info).
      if (notificationResponse.severity.equalsIgnoreCase("ERROR")) {
        frNotification.setSeverity((short) 2);
      } else if (notificationResponse.severity.equalsIgnoreCase("WARNING")) {
        frNotification.setSeverity((short) 1);
      } else {
        // use info as the default
        frNotification.setSeverity((short) 0);
      }
    } else {
      // use info as the default
      frNotification.setSeverity((short) 0);
    }

    // Keep the notification from being transferred to the cloud.
    frNotification.setCloudTransferInhibited(true);

    // check banner setting
    if (notificationResponse.banner != null && notificationResponse.banner) {
      // banner, read and dismissible are Booleans. A null is treated like false for banner and
      // read, and leaves the default for dismissible.
      frNotification.setBanner(true);
    }

    // Mark the notification as seen when the server reports it as read.
    if (notificationResponse.read != null && notificationResponse.read) {
      frNotification.setSeen(true);
    }

    // Some notifications cannot be dismissed and marking as read should have no effect.
    if (notificationResponse.dismissible != null && !notificationResponse.dismissible) {
      // cannot mark as read.
      frNotification.setCanBeMarkedAsRead(false);
    }

    // Notifications from the license service must not be marked as unread.  Marking as read sends a message
    // to the server (licensing) that marks the notification as read; marking as unread has no such effect.
    // The server notification id is used for marking as read.
    if (source.getID().equals("licenseService")) {
      // cannot mark as unread.
      frNotification.setCanBeMarkedAsUnread(false);

      // If the server has set an id then use that.
      if (notificationResponse.id != null) {
        frNotification.setLicensingId(notificationResponse.id);
      }
    }
    // Title and message are shown as HTML, so markup sent by the server is rendered as given.
    frNotification.setAllowRawHTML(true);

    return frNotification;
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNofificationHandler#getLastNotifications()
   */
  @Override public List<DefaultNotification> getLastNotifications() {
    // Returns the live internal list, not a copy. Callers see later updates, and any change they
    // make alters what this handler publishes and reports.
    return lastNotifications;
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.plugin.api.IODLInfo#getTitle()
   */
  @Override public String getTitle() {
    return "Notifications";
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.plugin.api.IODLInfo#getInfo()
   */
  @Override
  public Map<String, Object> getInfo() {
    // With no notifications the map is empty. The "notifications" key is omitted rather than
    // mapped to an empty list.
    Map<String, Object> map = new HashMap<String, Object>();
    // the list of notifications for the info json.
    List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
    // The notifications to return.
    for (DefaultNotification notification : lastNotifications) {
      Map<String, Object> n = new HashMap<String, Object>();
      n.put("message", notification.getMessage());
      n.put("title", notification.getTitle());
      // Severity is the short set by makeNotification, 0 to 2.
      n.put("severity", notification.getSeverity());
      n.put("banner", notification.isBanner());
      json.add(n);
    }
    // only add the notifications entry when there is data
    if (!json.isEmpty()) {
      // Add all the notifications to the 'notifications' section
      map.put("notifications", json);
    }
    return map;
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNofificationHandler#raiseConnectionIssueNotification(long)
   */
  @Override public void raiseConnectionIssueNotification(long lease) {
    // Format for the license lease expiration date.
    SimpleDateFormat df = new SimpleDateFormat("E, MMM d, yyyy - HH:mm:ss z", Locale.US);
    // create the message for the notification.
    StringBuilder message = new StringBuilder();
    // Only the link's log parameter follows this property, which defaults to "odl". The link text
    // always reads odl.log.
    String logName = System.getProperty("frlicenseservice.logBasename", "odl");
    message.append("FusionReactor (FR) is unable to contact the license server.  ")
        .append("FR will continue to work until the current lease expires.  This currently expires at ")
        .append(df.format(new Date(lease))).append(".  Please check the ")
        .append("<a class='odlLogLink' href='?p=logs&log=")
        .append(logName).append("'>odl.log</a>")
        .append(" file for more information on the cause.  For more information on troubleshooting see ")
        .append("<a href=").append("https://support.example/kb/frs-460/").append(">FRS-460</a>");
    
    DefaultNotification frNotification = new DefaultNotification("Licensing Connection Problem", message.toString(),
        notificationSource);
    frNotification.setSeverity((short) 2);
    frNotification.setPermanent(true);
    frNotification.setDismissable(false);
    // Stop the cloud picking it up.
    frNotification.setCloudTransferInhibited(true);
    // Severe as the license is soon to be terminated.
    frNotification.setBanner(true, 1000);
    frNotification.setAllowRawHTML(true);
    // Save the notification.
    connectionNotification = frNotification;
    // register the notification.
    INotificationService ns = notificationService;
    if (ns != null) {
      ns.registerNotification(frNotification);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNofificationHandler#clearConnectionIssueNotification()
   */
  @Override public void clearConnectionIssueNotification() {
    // After the first call the reference is null, so repeated calls do nothing. The reference is
    // cleared even when no service is bound.
    if (connectionNotification != null) {
      INotificationService ns = notificationService;
      if (ns != null) {
        ns.deregisterNotification(connectionNotification);
      }
      connectionNotification = null;
    }
  }

  @Override public void raiseCannotPersistLicenseNotification() {
    // The notification is built only once until it is cleared. persistFailLocation is read at that
    // first raise, and later calls change nothing.
    if (cannotPersistLicenseNotification == null) {
      // The leading space separates this text from the sentence appended before it.
      String probableCause =
          " Usually this is due to file permissions; please ensure that FusionReactor has file access to the ";
      // If the target location is known then tell the user so they can fix it.
      switch (LicenseKeyStorage.persistFailLocation) {
        case REACTOR_CONF:
          probableCause += "conf folder within your Fusion Reactor Instance directory. " +
              "Found at {FusionReactor Directory}/instance/{Instance Directory}/conf " +
              "or {FusionReactor Directory}/{Instance Directory}/conf, depending on your setup.";
          break;
        case LICENSE_DIR:
          probableCause += "{FusionReactor Directory}/license directory.";
          break;
        default:
          probableCause += "Fusion Reactor directory.";
      }

      // create the message for the notification.
      StringBuilder message = new StringBuilder();
      String logName = System.getProperty("frlicenseservice.logBasename", "odl");
      message.append("FusionReactor (FR) is unable to persist your license key.    ")
          .append(" Please check the ")
          .append("<a class='odlLogLink' href='?p=logs&log=")
          .append(logName).append("'>odl.log</a>")
          .append(" file for more information on the cause.")
          .append(probableCause)
          .append(" Once you have fixed the problem, you will have to reapply your license.")
          .append("    If you are having further issues, feel free to contact support via chat or email.");

      DefaultNotification frNotification = new DefaultNotification("Cannot Persist License", message.toString(),
          notificationSource);
      // Severity 1 (warning), whereas the connection problem uses 2.
      frNotification.setSeverity((short) 1);
      frNotification.setPermanent(true);
      frNotification.setDismissable(false);
      frNotification.setBanner(true, 1000);
      frNotification.setAllowRawHTML(true);
      // Save the notification.
      cannotPersistLicenseNotification = frNotification;
      // register the notification.
      INotificationService ns = notificationService;
      if (ns != null) {
        ns.registerNotification(frNotification);
      }
    }
  }

  @Override
  public void clearCannotPersistLicenseNotification() {
    // Like the connection notification, the reference is dropped even without a bound service, so
    // a later raise builds a fresh one.
    if (cannotPersistLicenseNotification != null) {
      INotificationService ns = notificationService;
      if (ns != null) {
        ns.deregisterNotification(cannotPersistLicenseNotification);
      }
      cannotPersistLicenseNotification = null;
    }
  }

  // Returns an error message for the caller, or the response's error field. Exceptions never
  // escape this method.
  @Override public String markAsRead(String notificationId) {
    String licenseKey = licenseStorage.getLicenseKey();
    // fruid is null when the configuration holds no value.
    String fruid = reactorConf.getStringValueOrDefault("fruid", null);
    try {
      NotificationReadResponse response = notificationConnection.send(notificationId, fruid, licenseKey);
      return response.error;
    } catch (Exception e) {
      // An HttpException message is passed through as is. Any other failure gets a fixed generic
      // text.
      if (e instanceof HttpException) {
        return e.getMessage();
      }
      return "Unknown error while attempting to mark notification as read.";
    }
  }

  // These names follow the default bind and unbind names SCR derives from the referenced field
  // names.
  protected void bindNotificationConnection(IODLNotificationConnection notificationConnection) {
    this.notificationConnection = notificationConnection;
  }

  protected void unbindNotificationConnection(IODLNotificationConnection connection) {
    // The field is cleared only when the departing instance is the one held. A newer binding made
    // before this unbind is kept.
    if (this.notificationConnection == connection) {
      this.notificationConnection = null;
    }
  }

  protected void bindLicenseStorage(ILicenseStorage licenseStorage) {
    this.licenseStorage = licenseStorage;
  }

  protected void unbindLicenseStorage(ILicenseStorage storage) {
    if (this.licenseStorage == storage) {
      this.licenseStorage = null;
    }
  }

  protected void bindReactorConf(IConfiguration reactorConf) {
    this.reactorConf = reactorConf;
  }

  protected void unbindReactorConf(IConfiguration configuration) {
    if (this.reactorConf == configuration) {
      this.reactorConf = null;
    }
  }
  
}
