// Stands in for the OSGi EventAdmin of the agent's framework, and for the ComponentContext and BundleContext
// through which a component registers its EventHandlers: each posted or sent event goes to the handlers
// registered for its topic (event.topics).
package com.valbevan.fusionreactor.agent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventAdminService implements EventAdmin {
    private final Map<EventHandler, List<String>> handlers = new ConcurrentHashMap<>();

    @Override
    public void postEvent(Event event) {
        // Delivered at once on the caller's thread, unlike EventAdmin, where postEvent delivers
        // asynchronously.
        sendEvent(event);
    }

    @Override
    public void sendEvent(Event event) {
        handlers.forEach((handler, topics) -> {
            // Topics must match exactly, whereas EventAdmin also accepts a trailing * wildcard.
            if (topics.contains(event.getTopic())) {
                handler.handleEvent(event);
            }
        });
    }

    /**
     * A ComponentContext whose BundleContext records the EventHandlers registered through it, until their
     * registration is unregistered; every other member throws UnsupportedOperationException.
     */
    public ComponentContext componentContext() {
        BundleContext bundleContext = proxy(BundleContext.class, (method, args) -> {
            if (method.equals("registerService") && args[1] instanceof EventHandler) {
                Object topics = ((Dictionary<?, ?>) args[2]).get(EventConstants.EVENT_TOPIC);
                EventHandler handler = (EventHandler) args[1];
                handlers.put(handler, topics instanceof String[] ? Arrays.asList((String[]) topics) : List.of((String) topics));
                return proxy(ServiceRegistration.class, (member, none) -> {
                    if (member.equals("unregister")) {
                        handlers.remove(handler);
                        return null;
                    }
                    throw new UnsupportedOperationException(member);
                });
            }
            throw new UnsupportedOperationException(method);
        });
        return proxy(ComponentContext.class, (method, args) -> {
            if (method.equals("getBundleContext")) {
                return bundleContext;
            }
            throw new UnsupportedOperationException(method);
        });
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> answer.answer(method.getName(), args)));
    }
}
