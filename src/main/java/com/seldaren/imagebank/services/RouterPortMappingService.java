/*
 * Opens a TCP port mapping on a UPnP internet gateway and later removes it, reporting progress on
 * an optional Swing label. run starts a fresh UPnP service whose DeviceListener reacts to each
 * discovered router by first deleting any mapping for the port and then adding it again. shutdown
 * sets a flag and restarts discovery, so the next router found gets only the delete step, after
 * which the service stops. The flag is shared between the caller's thread and the UPnP callbacks.
 */
package com.seldaren.imagebank.services;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.Util;

import java.util.logging.Level;

import javax.swing.JLabel;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.igd.callback.PortMappingAdd;
import org.teleal.cling.support.igd.callback.PortMappingDelete;
import org.teleal.cling.support.model.PortMapping;

public class RouterPortMappingService implements Runnable {

	UpnpService upnpService;
	
	PortMapping portMapping;
	
	JLabel portMappingStatusLabel;
	
	/**
	 * Read by the delete callback to choose between re-adding the mapping and stopping the
	 * service; cleared once that stop happens.
	 */
	private boolean doShutdown = false;

	public RouterPortMappingService(int port, String mapToAddress, String name, JLabel portMappingStatusLabel) {
		// Mappings are TCP only.
		this.portMapping = new PortMapping(port, mapToAddress, PortMapping.Protocol.TCP, name);
		this.portMappingStatusLabel = portMappingStatusLabel;
	}
	
	@Override
	public void run() {
		// A repeated run replaces the previous service instead of leaving it running alongside the
		// new one.
		shutdownUpnpService();
		upnpService = new UpnpServiceImpl();
		upnpService.getRegistry().addListener(new DeviceListener());

		if (portMappingStatusLabel != null) {
			portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("DISABLED"));
			portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
		}
		// After this the label shows the waiting text with the off icon until a router answers.
		if (portMappingStatusLabel != null) {
			portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("WAITING_FOR_ROUTER")); 
		}

		// Each gateway this search finds reaches remoteDeviceAdded, which drives the rest of the
		// sequence.
		upnpService.getControlPoint().search();
	}
	
	/**
	 * The router's Service is only available through discovery, so removal restarts discovery and
	 * lets the listener delete the mapping. If run has not started a service yet, only the flag is
	 * set, and a later run's first deletion then stops the service instead of mapping.
	 */
	public void shutdown() {
		doShutdown = true;
		if (upnpService != null) {
			if (portMappingStatusLabel != null) {
				portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("WAITING_FOR_ROUTER"));
			}
			upnpService.shutdown();
			upnpService = new UpnpServiceImpl();
			upnpService.getRegistry().addListener(new DeviceListener());
			upnpService.getControlPoint().search();
		}
	}
	
	public void shutdownUpnpService() {
		if (upnpService != null) {
			upnpService.shutdown();
		}
	}
	
	public class DeviceListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {

            Service s = device.findService(new UDAServiceType("WANIPConnection"));

            // Deleting first clears any mapping already held for this port. The add follows from
            // both outcomes below.
            upnpService.getControlPoint().execute(
            		new PortMappingDelete(s, portMapping) {
            			
            			// Declared inside the delete callback so both its success and failure
            			// paths can add the mapping on the same service.
            			public void addPortMapping(Service s) {
            				upnpService.getControlPoint().execute(
	                				new PortMappingAdd(s, portMapping) {
	    								@Override
	    								public void success(ActionInvocation invocation) {
	    									AppLogger.log("RouterPortMappingService", Level.INFO, "Port mapping successful");
		    								if (portMappingStatusLabel != null) {
		    									portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("ENABLED"));
		    									portMappingStatusLabel.setIcon(Util.createImageIcon("images/on.png", ""));
		    								}
	    								}
	    								@Override
	    								public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
	    									AppLogger.log("RouterPortMappingService", Level.WARNING, "Port mapping unsuccessful: " + defaultMsg);
		    								if (portMappingStatusLabel != null) {
		    									portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("PORT_MAPPING_FAILED"));
		    									portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
		    								}
	    								}
	    							}
            				);
    					}
            			
    					@Override
    					public void success(ActionInvocation invocation) {
    						AppLogger.log("RouterPortMappingService", Level.INFO, "Port mapping deletion successful");
    						// Set by shutdown(), so the deletion was the goal and no new mapping
    						// is added.
    						if (doShutdown) {
	    						AppLogger.log("RouterPortMappingService", Level.INFO, "Ordered to disable remote server, shutting down upnp service...");
	    						if (portMappingStatusLabel != null) {
	    							portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("DISABLED"));
	    							portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
	    						}
	    						doShutdown = false;
	    						upnpService.shutdown();
	    					} else {
	    						AppLogger.log("RouterPortMappingService", Level.INFO, "Adding port mapping after deletion...");
	    						addPortMapping(s);
	    					}
						}
    					
    					@Override
    					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    						// A failed deletion still leads to an add, even when shutdown was
    						// requested.
    						AppLogger.log("RouterPortMappingService", Level.INFO, "Port mapping deletion failed: " + defaultMsg + " - but attempt to add port mapping anyway");
    						addPortMapping(s);
    					}
    					
    				}
            );

            
        }
    }
	
	public static void main(String args[]) throws InterruptedException {
		// Demo run with no label, so only the log shows progress. It maps port 43000 for one
		// minute and then removes the mapping.
		RouterPortMappingService svc = new RouterPortMappingService(43000, "192.168.1.104", "test", null);
		Thread thread = new Thread(svc);
		thread.start();
		Thread.sleep(60000);
		svc.shutdown();
	}
}
