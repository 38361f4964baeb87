package org.teleal.cling.model.types;

/*
 * Stand-in for Cling (org.teleal.cling), which no registry serves: only the members that
 * ExternalIPAddressGetterService calls, handing the UPnP work on to weupnp (org.bitlet.weupnp).
 */
public class UDAServiceType {
	private final String type;

	public UDAServiceType(String type) {
		this.type = type;
	}

	/** The URN of version 1 of this standard service type. */
	public String toString() {
		return "urn:schemas-upnp-org:service:" + type + ":1";
	}
}
