// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TTransportException;

/** A service a WPServer publishes under its description's service id, with its callbacks. */
public abstract class DefaultService implements WPProcessor {

    /** Where a service runs its background work. */
    public interface ThreadExecutor {
        void execute(Runnable command) throws TTransportException;

        void shutdown();
    }

    protected final Description description;
    protected ThreadExecutor executor;
    protected final DeviceCallbackRegistry deviceCallbackRegistry = new DeviceCallbackRegistry();

    protected DefaultService(String serviceId) {
        description = new Description(serviceId);
    }

    public Description getDescription() {
        return description;
    }

    public void setExecutor(ThreadExecutor executor) {
        this.executor = executor;
    }

    /** Runs the service's work on the shared worker threads. */
    protected void initExecutor() {
        executor = new ThreadExecutor() {
            @Override
            public void execute(Runnable command) {
                ThreadUtils.runInWorker(command);
            }

            @Override
            public void shutdown() {
            }
        };
    }

    /** The callback interfaces the service keeps callbacks for. */
    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[0];
    }

    protected void addListener(Class<?> callbackInterface, DeviceCallback callback) {
        deviceCallbackRegistry.addDeviceCallback(callbackInterface, callback);
    }

    protected void removeListener(Class<?> callbackInterface, DeviceCallback callback) {
        deviceCallbackRegistry.removeDeviceCallback(callbackInterface, callback);
    }

    /** The callbacks registered with a service, by callback interface. */
    public static class DeviceCallbackRegistry {
        private final Map<Class<?>, Set<DeviceCallback>> mCallbacks = new ConcurrentHashMap<>();

        /** A copy of the callbacks for the interface, empty when there are none. */
        public Set<DeviceCallback> getDeviceCallbacks(Class<?> callbackInterface) {
            return new HashSet<>(mCallbacks.getOrDefault(callbackInterface, Collections.emptySet()));
        }

        public boolean hasDeviceCallback(Class<?> callbackInterface, DeviceCallback callback) {
            return mCallbacks.getOrDefault(callbackInterface, Collections.emptySet()).contains(callback);
        }

        public void addDeviceCallback(Class<?> callbackInterface, DeviceCallback callback) {
            mCallbacks.computeIfAbsent(callbackInterface, k -> ConcurrentHashMap.newKeySet()).add(callback);
        }

        public void removeDeviceCallback(Class<?> callbackInterface, DeviceCallback callback) {
            mCallbacks.getOrDefault(callbackInterface, Collections.emptySet()).remove(callback);
        }
    }
}
