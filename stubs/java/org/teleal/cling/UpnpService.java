package org.teleal.cling;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface UpnpService {
	Registry getRegistry();

	ControlPoint getControlPoint();

	void shutdown();
}
