/*
 * Refreshes the router port mapping every 15 minutes while remote access is enabled in the
 * settings. It runs the UPnP mapping service synchronously on this worker's thread and lets that
 * service update the status label.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.services.WeUPnPRouterPortMappingService;
import com.seldaren.imagebank.util.Util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

public class UpdatePortMappingWorker extends SwingWorker<String, Integer> {
	
	private WeUPnPRouterPortMappingService simplePortMappingService;
	private JLabel uiPortMappingStatusLabel;

	public UpdatePortMappingWorker(JLabel uiLabel) {
		super();
		this.uiPortMappingStatusLabel = uiLabel;	
	}
	

	@SuppressWarnings("unchecked")
	protected String doInBackground() throws Exception {
		while (true) {
			AppLogger.log(getClass().getName(), Level.INFO, "Start update port mapping worker...");
			
			// Settings are re-read on each pass, so toggling remote access takes effect at the
			// next 15-minute cycle.
			HashMap webserverSettings = Util.getSettings();
			
			// Only remap if enabled in settings
			Boolean remoteEnabled = (Boolean) webserverSettings.get("remote_enabled");
			// A missing remote_enabled entry counts as disabled.
			if (remoteEnabled != null && remoteEnabled == true) {
				AppLogger.log(getClass().getName(), Level.INFO, "Remote server enabled, refreshing port mapping...");
				
				Preferences serverPrefs = Preferences.userNodeForPackage(ImageBankFrame.class);
	            // A stored port that is not numeric makes parseInt throw, which ends the loop and
	            // the worker.
	            String serverPort = serverPrefs.get("server_port", Integer.toString(42111));
	            
	            // A new mapping service is built on each pass with the current port.
	            simplePortMappingService = new WeUPnPRouterPortMappingService(Integer.parseInt(serverPort), uiPortMappingStatusLabel);
	            simplePortMappingService.run();	
			}
			else
			{
				AppLogger.log(getClass().getName(), Level.INFO, "Not updateing port mapping since it is not enabled" );
			}
	        Thread.sleep((15*60*1000));
		}
    }

}
