package org.teleal.cling.model.meta;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.bitlet.weupnp.GatewayDevice;

public class Service {
	private final GatewayDevice gateway;

	public Service(GatewayDevice gateway) {
		this.gateway = gateway;
	}

	public GatewayDevice getGateway() {
		return gateway;
	}
}
