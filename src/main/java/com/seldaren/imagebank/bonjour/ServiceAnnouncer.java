/*
 * Advertises an _imagebank._tcp service over DNS-SD, using the port and TXT record set beforehand.
 * registerService starts the registration and passes itself as the listener. The registered flag
 * turns true only in the serviceRegistered callback and false again in unregisterService.
 */
package com.seldaren.imagebank.bonjour;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

public class ServiceAnnouncer implements IServiceAnnouncer, RegisterListener {
	
	private boolean registered;
	private TXTRecord txtRecord;
	private int port;
	
	private DNSSDRegistration serviceRecord;
	
	public ServiceAnnouncer() {
	}
	
	@Override
	public boolean isRegistered() {
		return registered;
	}

	@Override
	public void registerService() {
		try {
			// Zero flags and interface index and null name, domain and host leave those choices to
			// the DNS-SD defaults. The returned handle is kept so that unregisterService can stop
			// it.
			serviceRecord = DNSSD.register(0, 0, null, "_imagebank._tcp", 
					null, null, port, txtRecord, this);
		} catch(DNSSDException e) {
			System.out.println("Could not register bonjour service: " + e.getMessage());
		}
	}
	
	@Override
	public void unregisterService() {
		serviceRecord.stop();
		registered = false;
	}

	@Override
	public void serviceRegistered(DNSSDRegistration registration, int flags,
			String serviceName, String regType, String domain) {
		registered = true;
	}

	@Override
	public void operationFailed(DNSSDService registration, int error) {
	}

	@Override
	public void setTXTRecord(TXTRecord record) {
		this.txtRecord = record;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

}
