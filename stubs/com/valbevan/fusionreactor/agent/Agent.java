// Stands in for the agent that loads this plug-in: it does the agent's part and no more. It lays out the
// agent's home, creates the stand-ins and every component of the plug-in, binds each reference through the
// component's own bind method and calls each activate, as the agent's SCR does; then it reads typed
// commands, each one call of the agent through the plug-in's service interfaces.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.plugin.api.IManualLicensing;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLNotifications;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.internal.LoggingServiceComponent;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.EnvDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.FusionReactorDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.JavaDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.MachineDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.NetworkDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.OSDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.PropertiesDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.ServerDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.AwsAmiImageCheckerImpl;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.LicenseKeyStorage;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLConfig;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLController;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLDataCollection;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLLogImpl;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLMessageFactory;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLNotificationConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.ODLNotificationHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.Sigar;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

public class Agent {
    public static final String VERSION = "1.0.0";
    public static final String INSTANCE = "default";
    private static final String USAGE = "commands: status | apply KEY | activate | renew | deactivate | activation-string [KEY] | manual-activate RESPONSE [KEY]"
            + " | notifications | mark-read ID | set KEY VALUE | log-tail PREFIX | log-delete PREFIX | quit";

    private final ComponentContext context;
    /** The stand-ins and the components, in the order they were activated. */
    private final List<Object> running = new ArrayList<>();

    private Agent(ComponentContext context) {
        this.context = context;
    }

    /**
     * Lays out <home>/instance/<name> when missing and starts the plug-in on it; license changes are
     * printed to out.
     */
    public static Agent start(File home, PrintStream out) throws Exception {
        File instance = new File(home, "instance/" + INSTANCE);
        instance.mkdirs();
        ReactorConfiguration conf = new ReactorConfiguration(instance);
        EventAdminService eventAdmin = new EventAdminService();
        HttpFetcherService http = new HttpFetcherService();
        JsonSerializer json = new JsonSerializer();
        Version version = new Version(VERSION);
        NotificationService notifications = new NotificationService();
        Agent agent = new Agent(eventAdmin.componentContext());
        Collections.addAll(agent.running, conf, eventAdmin, notifications);

        LoggingServiceComponent logging = agent.activate(new LoggingServiceComponent(), "bindConfiguration", conf);
        ODLLogImpl log = agent.activate(new ODLLogImpl(), "bindIFusionLoggerService", logging);
        ODLMessageFactory messageFactory = agent.activate(new ODLMessageFactory(),
                "bindEnv", agent.activate(new EnvDataProvider()),
                "bindFr", agent.activate(new FusionReactorDataProvider(), "bindIVersion", version, "bindReactorConf", conf),
                "bindJava", agent.activate(new JavaDataProvider()),
                "bindMd", agent.activate(new MachineDataProvider()),
                "bindNet", agent.activate(new NetworkDataProvider(), "bindReactorConf", conf),
                "bindOs", agent.activate(new OSDataProvider(), "bindSigar", new Sigar(), "bindLog", log),
                "bindProps", agent.activate(new PropertiesDataProvider()),
                "bindServer", agent.activate(new ServerDataProvider(), "bindServerLookup", new ServerLookup()),
                "bindJsonSerializer", json);
        LicenseKeyStorage licenseStorage = agent.activate(new LicenseKeyStorage(), "bindLog", log, "bindReactorConf", conf);
        ODLConfig odlConfig = agent.activate(new ODLConfig(), "bindConfigurationAdmin", new ConfigAdmin(instance), "bindReactorConf", conf, "bindLog", log,
                "bindLicenseStorage", licenseStorage);
        ODLConnection connection = agent.activate(new ODLConnection(), "bindHttp", http, "bindReactorConf", conf, "bindLog", log,
                "bindMessageFactory", messageFactory);
        ODLNotificationConnection notificationConnection = agent.activate(new ODLNotificationConnection(), "bindHttp", http, "bindJsonSerializer", json,
                "bindReactorConf", conf, "bindLog", log);
        ODLNotificationHandler notificationHandler = agent.activate(new ODLNotificationHandler(), "bindNotificationConnection", notificationConnection,
                "bindLicenseStorage", licenseStorage, "bindReactorConf", conf, "setNotificationService", notifications);
        ODLDataCollection dataCollection = agent.activate(new ODLDataCollection());
        AwsAmiImageCheckerImpl amiImageChecker = agent.activate(new AwsAmiImageCheckerImpl(), "bindHttp", http, "bindLog", log);
        agent.activate(new ODLController(), "bindScheduler", new Scheduler(), "bindOdlConnection", connection, "bindLog", log,
                "bindLicenseStorage", licenseStorage, "bindReactorConf", conf, "bindOdlConfig", odlConfig, "bindMessageFactory", messageFactory,
                "bindDataCollection", dataCollection, "bindNotificationHandler", notificationHandler, "addLicenseCallback", new LicenseCallback(out),
                "bindIVersion", version, "bindAmiImageChecker", amiImageChecker, "bindEventAdmin", eventAdmin);
        return agent;
    }

    /** Binds each (bind method, service) pair, then calls the component's activate, if it has one. */
    private <T> T activate(T component, Object... references) throws ReflectiveOperationException {
        for (int i = 0; i < references.length; i += 2) {
            if (!call(component, (String) references[i], references[i + 1])) {
                throw new NoSuchMethodException(component.getClass().getName() + "." + references[i]);
            }
        }
        // Only a one-argument activate that accepts the ComponentContext is found here, and a
        // component without one is silently left unactivated; Declarative Services would also call
        // an activate that takes no arguments, or a Map, a BundleContext or a mix of these.
        call(component, "activate", context);
        running.add(component);
        return component;
    }

    /** Calls the one-argument method of that name which takes the argument, as SCR does; false if there is none. */
    private static boolean call(Object component, String name, Object argument) throws ReflectiveOperationException {
        for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Only a bind method whose single parameter accepts the service object matches;
                // Declarative Services also accepts bind methods that take a ServiceReference, or
                // the service together with its properties Map, which this stub never finds.
                if (method.getName().equals(name) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(argument)) {
                    method.setAccessible(true);
                    method.invoke(component, argument);
                    return true;
                }
            }
        }
        return false;
    }

    /** The first running stand-in or component of that type. */
    public <T> T get(Class<T> type) {
        for (Object object : running) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        throw new IllegalArgumentException("Not running: " + type.getName());
    }

    /** Deactivates the components in reverse order and shuts the logging down. */
    public void stop() throws ReflectiveOperationException {
        for (int i = running.size() - 1; i >= 0; i--) {
            // As with activate, only a deactivate that takes the ComponentContext runs here;
            // Declarative Services would also call one with no arguments or with an int reason.
            call(running.get(i), "deactivate", context);
        }
        get(LoggingServiceComponent.class).shutdown();
    }

    /** Runs one command line and returns what it prints; null for quit. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        IODLicenseService licenseService = get(IODLicenseService.class);
        IManualLicensing manualLicensing = get(IManualLicensing.class);
        IODLNotifications notifications = get(IODLNotifications.class);
        ODLController controller = get(ODLController.class);
        String arg = words.length > 1 ? words[1] : null;
        try {
            switch (words[0]) {
                case "status":
                    StringBuilder status = new StringBuilder();
                    for (Object component : running) {
                        if (component instanceof IODLInfo) {
                            status.append("== ").append(((IODLInfo) component).getTitle()).append('\n');
                            ((IODLInfo) component).getInfo().forEach((key, value) -> status.append("  ").append(key).append(" = ").append(value).append('\n'));
                        }
                    }
                    ILicense license = get(ILicense.class);
                    return status.append("licensed = ").append(license.isLicensed()).append(", license = ").append(license.getLicenseName()).toString();
                case "apply":
                    if (arg == null) {
                        break;
                    }
                    licenseService.apply(arg);
                    return "state " + controller.getState();
                case "activate":
                    licenseService.activate();
                    return "state " + controller.getState();
                case "renew":
                    licenseService.renew();
                    return "state " + controller.getState();
                case "deactivate":
                    licenseService.deactivate();
                    return "state " + controller.getState();
                case "activation-string":
                    return manualLicensing.getActivationInputString(arg);
                case "manual-activate":
                    if (arg == null) {
                        break;
                    }
                    manualLicensing.activate(words.length > 2 ? words[2] : null, arg);
                    return "state " + controller.getState();
                case "notifications":
                    return "plug-in: " + notifications.getLastNotifications() + "\nnotification service: " + get(NotificationService.class).getNotifications();
                case "mark-read":
                    if (arg == null) {
                        break;
                    }
                    return notifications.markAsRead(arg);
                case "set":
                    if (words.length < 3) {
                        break;
                    }
                    String value = line.trim().split("\\s+", 3)[2];
                    boolean written = get(ReactorConfiguration.class).setValue(arg, value);
                    // as the agent does after its settings change
                    Map<String, Object> properties = new HashMap<>();
                    if (arg.equals("logpath")) {
                        properties.put("logdir", value);
                    }
                    get(EventAdminService.class).postEvent(new Event("loggingEvent", properties));
                    return written ? "set" : "cannot write reactor.conf";
                case "log-tail":
                    if (arg == null) {
                        break;
                    }
                    StringBuffer tail = new StringBuffer();
                    get(LoggingServiceComponent.class).getLogTail(arg, tail, false);
                    return tail.toString();
                case "log-delete":
                    if (arg == null) {
                        break;
                    }
                    return get(LoggingServiceComponent.class).deleteLog(arg) ? "deleted" : "not deleted";
                case "quit":
                    return null;
                default:
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return USAGE;
    }

    /** Usage: Agent [home], default ./agent-home; then one command a line on standard input. */
    public static void main(String[] args) throws Exception {
        Agent agent = start(new File(args.length > 0 ? args[0] : "agent-home"), System.out);
        System.out.println("The plug-in is running. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            String result = agent.command(line);
            if (result == null) {
                break;
            }
            System.out.println(result);
        }
        agent.stop();
    }
}
