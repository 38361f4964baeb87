/*
 * Finds the network's external IP address over UPnP and reports it to a delegate. run attaches a
 * registry listener and starts a device search. Each discovered remote device that offers a
 * WANIPConnection service gets a GetExternalIP action. Its success or failure is passed to the
 * delegate, and then the UPnP service is shut down.
 */
package com.seldaren.imagebank.services;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.igd.callback.GetExternalIP;

public class ExternalIPAddressGetterService implements Runnable {

	UpnpService upnpService; 
	ExternalIPAddressGetterServiceDelegate _delegate;
	
	public ExternalIPAddressGetterService(final ExternalIPAddressGetterServiceDelegate delegate) {
		_delegate = delegate;
		upnpService = new UpnpServiceImpl(); 		
	}
	
	@Override
	public void run() {
		// The listener is attached before the search so that devices answering the search are
		// seen.
		upnpService.getRegistry().addListener(new FetchIPAddressRegistryListener());
        upnpService.getControlPoint().search();    	
	}
	
    /**
     * Runs one lookup from the command line, printing the address found or the failure message.
     */
    public static void main(final String[] args) {
    	ExternalIPAddressGetterService pnp = new ExternalIPAddressGetterService(new ExternalIPAddressGetterServiceDelegate() {
			public void didGetIPAddress(final String ipAddress) {
				System.out.println("Found IP Address: " + ipAddress);
			}
			
			public void failedToGetIPAddress(final String msg) {
				System.out.println("Failed to Get IP! " + msg);
			}		
		});
    	
    	Thread thread = new Thread(pnp);
    	thread.setDaemon(false);
    	thread.start();
    	
    }

    /**
     * An inner class, so its callbacks reach the enclosing instance's upnpService and delegate.
     */
    public class FetchIPAddressRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
            Service s = device.findService(new UDAServiceType("WANIPConnection"));
            // Other devices on the network are passed over
            if (s == null) {
                return;
            }
            upnpService.getControlPoint().execute(
                    new GetExternalIP(s) {
                        protected void success(final String externalIPAddress) {
                            _delegate.didGetIPAddress(externalIPAddress);
                            // The service is shut down once a result, success or failure, has been
                            // handed to the delegate.
                            upnpService.shutdown();
                        }               
                        public void failure(final ActionInvocation invocation, final UpnpResponse operation, final String defaultMsg) {
                        	_delegate.failedToGetIPAddress(defaultMsg);
                            upnpService.shutdown();
                        }
                    }
            );
        }
    }   	
}
