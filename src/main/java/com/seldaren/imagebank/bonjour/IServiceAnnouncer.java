package com.seldaren.imagebank.bonjour;

import com.apple.dnssd.TXTRecord;

/**
 * Publishes this application as a service on the local network through Bonjour.
 */
public interface IServiceAnnouncer {
	/**
	 * registers service on Bonjour
	 */
	public void registerService();
	
	/**
	 * unregisters service from Bonjour
	 */
	public void unregisterService();
	
	/**
	 * checks whether service is
	 * registered on Bonjour
	 * @return true, if service is registered and
	 * false otherwise
	 */
	public boolean isRegistered();

	/**
	 * sets the TXT record announced with the service
	 */
	public void setTXTRecord(TXTRecord record);

	/**
	 * sets the port announced with the service
	 */
	public void setPort(int port);
}
