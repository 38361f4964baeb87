package org.teleal.cling;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class UpnpServiceImpl implements UpnpService {
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	/** Later gateways found by a running search are no longer reported. */
	public void shutdown() {
		registry.shutdown();
	}
}
