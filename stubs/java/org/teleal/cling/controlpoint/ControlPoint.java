package org.teleal.cling.controlpoint;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

public class ControlPoint {
	private final Registry registry;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	/** Discovers gateways in the background and adds each one found to the registry. */
	public void search() {
		new Thread("upnp-search") {
			public void run() {
				try {
					for (GatewayDevice gateway : new GatewayDiscover().discover().values()) {
						registry.addDevice(new RemoteDevice(gateway));
					}
				} catch (Exception ex) {
					System.err.println("UPnP search failed: " + ex);
				}
			}
		}.start();
	}

	public void execute(ActionCallback callback) {
		callback.run();
	}
}
