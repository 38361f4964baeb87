package com.seldaren.imagebank.bonjour;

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
}
