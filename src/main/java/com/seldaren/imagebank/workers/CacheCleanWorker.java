/*
 * Deletes every entry listed in the image cache directory on a background thread and reports
 * progress as a percentage. When it finishes, it re-enables the clear button on the event thread
 * and shows the recomputed cache size.
 */
package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.util.Util;
import com.seldaren.imagebank.webserver.ImageCache;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.jdesktop.swingworker.SwingWorker;

public class CacheCleanWorker extends SwingWorker<Integer, Integer> {
    
    private JButton clearButton;
    private JLabel cacheSizeLabel;
    
    public CacheCleanWorker(JButton button, JLabel label) {
        this.clearButton = button;
        this.cacheSizeLabel = label;
    }
    
    protected Integer doInBackground() throws Exception {
        int itemsDeleted = 0;
       
        File cacheDir = ImageCache.getImageCacheDirectory();
        File[] files = cacheDir.listFiles();
        // An empty directory reports 100 percent at once, so a progress listener still reaches
        // completion.
        if (files.length == 0) {
            publish(100);
            setProgress(100);
            return new Integer(0);
        }
        for (File f : files) {
            f.delete();
            itemsDeleted++;
            
            publish(itemsDeleted);
            // Integer division gives whole percentages: with 4 files the steps are 25, 50, 75 and
            // 100.
            setProgress(100 * itemsDeleted / files.length);
        }
        return new Integer(itemsDeleted); 
    }
    
    @Override 
    protected void process(List<Integer> chunks) {
    }
    
	protected void done() {
        clearButton.setText("Clear Cache");
        clearButton.setEnabled(true);
        
        cacheSizeLabel.setText(Long.toString(Util.getImageCacheSize()));
	}
}
