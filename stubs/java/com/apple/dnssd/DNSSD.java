package com.apple.dnssd;

/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), which no registry serves: only the
 * members that ServiceAnnouncer calls, handing the announcement on to JmDNS.
 */
import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public abstract class DNSSD {

	/**
	 * Announces regType on the port from this host's address, then tells the listener. A null name
	 * takes the host name, a null domain "local.".
	 */
	public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType,
			String domain, String host, int port, TXTRecord txtRecord, RegisterListener listener)
			throws DNSSDException {
		try {
			InetAddress address = InetAddress.getLocalHost();
			final String name = serviceName != null ? serviceName : address.getHostName();
			final String type = regType + "." + (domain != null ? domain : "local.");
			final JmDNS jmdns = JmDNS.create(address);
			ServiceInfo info = ServiceInfo.create(type, name, port, "");
			jmdns.registerService(info);
			DNSSDRegistration registration = new DNSSDRegistration() {
				public void stop() {
					jmdns.unregisterAllServices();
					try {
						jmdns.close();
					} catch (IOException ex) {
						System.err.println("Could not close mDNS: " + ex);
					}
				}
			};
			listener.serviceRegistered(registration, 0, info.getName(), regType, info.getDomain());
			return registration;
		} catch (IOException ex) {
			throw new DNSSDException(ex.getMessage());
		}
	}
}
