package org.teleal.cling.support.igd.callback;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;

/** Asks the gateway of the service for its external address. */
public abstract class GetExternalIP extends ActionCallback {

	public GetExternalIP(Service service) {
		super(service);
	}

	protected abstract void success(String externalIPAddress);

	public void run() {
		if (service == null) {
			failure(null, null, "Gateway has no WANIPConnection service");
			return;
		}
		try {
			String address = service.getGateway().getExternalIPAddress();
			if (address == null) {
				failure(null, null, "Gateway did not report an external IP address");
			} else {
				success(address);
			}
		} catch (Exception ex) {
			failure(null, null, ex.toString());
		}
	}
}
