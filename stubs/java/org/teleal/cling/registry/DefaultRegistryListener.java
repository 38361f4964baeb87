package org.teleal.cling.registry;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.teleal.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}
}
