/*
 * Callbacks that receive either the external IP address or a failure message.
 */
package com.seldaren.imagebank.services;

public interface ExternalIPAddressGetterServiceDelegate {
	public void didGetIPAddress(final String ipAddress);
	public void failedToGetIPAddress(final String msg);
}
