/*
 * Maps a TCP port on the local network's UPnP gateway to this host and reports the outcome in a
 * status label. run() finds gateways through resolveGateways and retries with growing waits while
 * none is found. Then, for each gateway, it either adds the mapping or, when one already exists
 * for the port, deletes it and adds it again. The port and label fields are shared by run() and
 * the updateUI methods. removePortMapping takes its port as a parameter and does not use the
 * field.
 */
package com.seldaren.imagebank.services;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JLabel;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * Maps the same TCP port externally and internally on the discovered gateways.
 * portMappingStatusLabel is used without a null check, so it must be non-null.
 */
public class WeUPnPRouterPortMappingService implements Runnable {

	/**
	 * Used as both the external and the internal port of the mapping that run() creates.
	 */
	Integer port;

	JLabel portMappingStatusLabel;

	public WeUPnPRouterPortMappingService(Integer port, JLabel portMappingStatusLabel) {
		this.port = port;
		this.portMappingStatusLabel = portMappingStatusLabel;
	}

	/**
	 * Tries every resolved gateway. A failure on one device is logged and does not stop the
	 * others.
	 */
	public void removePortMapping(int port) {
		// The label reads Disabled before discovery starts and keeps that text whether or not the
		// deletions succeed.
		updateUIDisabled();
		List<GatewayDevice> devices = resolveGateways();

		for (GatewayDevice d: devices)  {
			try {
				d.deletePortMapping(port, "TCP");
			} catch (Exception e) {
				AppLogger.log(getClass().getSimpleName(), Level.SEVERE, "Error deleting port mapping");
				AppLogger.log(getClass().getSimpleName(), Level.SEVERE, e);
			}
		}
	}
	
	/**
	 * Returns only the valid gateway when discovery reports one, otherwise every discovered
	 * device. A discovery error marks the label failed and returns an empty list.
	 */
	private List<GatewayDevice> resolveGateways() {
		// Filled while the discovered map is walked, so it keeps the map's iteration order.
		List<GatewayDevice> devices = new ArrayList<GatewayDevice>();
		
		GatewayDiscover discover = new GatewayDiscover();
		AppLogger.log(getClass().getSimpleName(), Level.INFO, "Looking for gateway devices...");
		Map<InetAddress, GatewayDevice> deviceMap = null;
		try {
			deviceMap = discover.discover();
			AppLogger.log(getClass().getSimpleName(), Level.INFO, "Gateway device list:");
			for (Iterator<Map.Entry<InetAddress, GatewayDevice>> i = deviceMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry<InetAddress, GatewayDevice> kvp = i.next();
				AppLogger.log(getClass().getSimpleName(), Level.INFO, "Address: " + kvp.getKey().getHostAddress() + ", Device: " + kvp.getValue().getModelName() + ", Connected: " + kvp.getValue().isConnected());
				devices.add(kvp.getValue());
			}
		} catch (Exception e) {
			AppLogger.log(getClass().getSimpleName(), Level.SEVERE, "Error discovering devices!");
			AppLogger.log(getClass().getSimpleName(), Level.SEVERE, e);
			updateUIFailure();
			// Clearing drops the devices added before the failure, so a caller gets either the
			// full list or an empty one, never a partial one.
			devices.clear();
			return devices;
		}

		// If a valid gateway was found, use only that one
		GatewayDevice d = discover.getValidGateway();
		// When a valid gateway exists the others are discarded: a map of three devices with one
		// valid gateway yields a list holding just that one.
		if (d != null) {
			devices.clear();
			devices.add(d);
		}
		
		return devices;
	}

	public void run() {
		// Shown first because discovery plus the retries can block this thread for well over a
		// minute.
		portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("WAITING_FOR_ROUTER")); 
		
		List<GatewayDevice> devices = resolveGateways();

		if (!devices.isEmpty()) {
			for (GatewayDevice d: devices) {
				AppLogger.log(getClass().getSimpleName(), Level.INFO, "Gateway device found: " + d.getModelName() + " : " + d.getModelDescription());
			}
		} else {
			AppLogger.log(getClass().getSimpleName(), Level.INFO, "No Gateway device found!");
			
			AppLogger.log(getClass().getSimpleName(), Level.INFO, "Retrying gateway discovery...");
			int retries = 0;
			// Post-increment gives six retries with growing waits of 5, 10, 15, 20, 25 and 30 s,
			// which is 105 s in total before giving up.
			while (devices.isEmpty() && retries++ <= 5) {
				// An interrupted wait stops the job with the no-gateway message and makes no
				// further attempts.
				try {
					Thread.sleep(5000 * retries);
				} catch (Exception e) {
					AppLogger.log(getClass().getSimpleName(), Level.SEVERE, e);
					updateUIFailure(ImageBankFrame.bundle.getString("NO_GATEWAY_DEVICE"));
					return;
				}
				AppLogger.log(getClass().getSimpleName(), Level.INFO, "Retry gateway discovery attempt #" + retries);
				devices = resolveGateways();
			}
			
			// Still empty after the sixth retry, so the label explains the failure and no mapping
			// is attempted.
			if (devices.isEmpty()) {
				updateUIFailure(ImageBankFrame.bundle.getString("NO_GATEWAY_DEVICE"));
				return;
			}
		}

		// The same local address is sent to every gateway.
		String localIPAddress = Util.getLocalIPAddress();
		AppLogger.log(getClass().getSimpleName(), Level.INFO, "Using local address: " + localIPAddress);

        // Each gateway overwrites the label, so with several gateways it shows the last outcome
        // reported. A gateway whose call throws is only logged and leaves the label as it was.
        for (GatewayDevice d: devices) {
    		PortMappingEntry portMapping = new PortMappingEntry();

    		AppLogger.log(getClass().getSimpleName(), Level.INFO, "Attempting to map port " + port);
    		AppLogger.log(getClass().getSimpleName(), Level.INFO, "Querying device to see if mapping for port already exists: " + port);
    		try  {
    			// A mapping that already exists is deleted and added again, so it ends up pointing
    			// at this host's address.
    			if (!d.getSpecificPortMappingEntry(port,"TCP",portMapping)) {
    				AppLogger.log(getClass().getSimpleName(), Level.INFO, "Sending port mapping request");

    				// External and internal port are the same value, and "IBRemote" is the
    				// description stored with the mapping on the gateway.
    				if (!d.addPortMapping(port, port, localIPAddress,"TCP","IBRemote")) {
    					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Port mapping failed!");
    					updateUIFailure();
    				} else {
    					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Port mapping successful!");
    					updateUISuccess();
    				}
    			} else {
    				AppLogger.log(getClass().getSimpleName(), Level.INFO, "Port mapping already exists - refreshing.");
    				if (d.deletePortMapping(port, "TCP")) {
    					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Deleted existing port mapping.");
    					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Adding port mapping again.");
        				if (d.addPortMapping(port, port, localIPAddress,"TCP","IBRemote")) {
        					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Port mapping refresh succesful!");
        					updateUISuccess();
        				} else {
        					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Could not refresh port mapping!");
        					updateUIFailure();
        				}
    				} else {
    					AppLogger.log(getClass().getSimpleName(), Level.INFO, "Could not delete port mapping!");
    					// A failed delete leaves the old mapping in place and no new one is added.
    					updateUIFailure();
    				}
    			} 
    		} catch (Exception e) {
    			AppLogger.log(getClass().getSimpleName(), Level.SEVERE, "Could not add port mapping!");
    			AppLogger.log(getClass().getSimpleName(), Level.SEVERE, e);
    		}
        }

		AppLogger.log(getClass().getSimpleName(), Level.INFO, "End port mapping job.");
	}
	
	public void updateUISuccess() {
		portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("ENABLED"));
		// createImageIcon returns null when the image resource is missing, and the label then
		// shows no icon.
		portMappingStatusLabel.setIcon(Util.createImageIcon("images/on.png", ""));
	}
	
	public void updateUIFailure() {
		portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("PORT_MAPPING_FAILED"));
		portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
	}
	
	public void updateUIFailure(String msg) {
		// The reason is shown in parentheses after the standard failure text.
		portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("PORT_MAPPING_FAILED") + " (" + msg + ")");
		portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
	}
	
	public void updateUIDisabled() {
		portMappingStatusLabel.setText(ImageBankFrame.bundle.getString("DISABLED"));
		// Uses the same off icon as a failure, so only the text tells a disabled mapping from a
		// failed one.
		portMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png", ""));
	}
}
