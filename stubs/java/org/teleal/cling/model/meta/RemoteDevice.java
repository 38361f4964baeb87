package org.teleal.cling.model.meta;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.bitlet.weupnp.GatewayDevice;
import org.teleal.cling.model.types.UDAServiceType;

public class RemoteDevice {
	private final GatewayDevice gateway;

	public RemoteDevice(GatewayDevice gateway) {
		this.gateway = gateway;
	}

	/** Null when the device does not offer the service. */
	public Service findService(UDAServiceType type) {
		return type.toString().equals(gateway.getServiceType()) ? new Service(gateway) : null;
	}
}
