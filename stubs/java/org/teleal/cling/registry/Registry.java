package org.teleal.cling.registry;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.RemoteDevice;

public class Registry {
	private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();
	private volatile boolean shutdown;

	public void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public void addDevice(RemoteDevice device) {
		for (DefaultRegistryListener listener : listeners) {
			if (!shutdown) {
				listener.remoteDeviceAdded(this, device);
			}
		}
	}

	public void shutdown() {
		shutdown = true;
	}
}
