/*
 * Computes the image cache size off the event thread and writes it into the given label when
 * finished.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.util.Util;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

public class CacheSizeCalculatorWorker extends SwingWorker<String, Integer> {
	private JLabel cacheSizeLabel;
	
	public CacheSizeCalculatorWorker(JLabel label) {
		this.cacheSizeLabel = label;
	}
	
	@Override
	protected String doInBackground() throws Exception {
		return Long.toString(Util.getImageCacheSize());
	}   
	 
    @Override
    protected void done() {
        // Any failure in the background computation surfaces from get() and shows as "0".
        try { 
        	cacheSizeLabel.setText(this.get()); 
        } catch (Exception e) {
        	cacheSizeLabel.setText("0");
        }
    }

}
