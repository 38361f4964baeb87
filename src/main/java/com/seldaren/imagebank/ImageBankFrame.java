/*
 * Runs the desktop control window for a local photo-sharing server. Folder and library lists are
 * read from a YAML-backed settings map into list models, edited through tabbed panels, and written
 * back whole by writeWebserverSettings; port, server password, headless start and password-save
 * duration go to per-user Preferences instead. A server worker and several background workers
 * share one cached thread pool, and the worker field alone decides whether the status label, start
 * button and tray menu show the server as running. Entering the private-folders tab is gated by a
 * stored password hash plus a timestamp that expires after the chosen duration.
 */
package com.seldaren.imagebank;

import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.platform.PlatformProvider;
import com.seldaren.imagebank.services.IPhotoLibraryReaderService;
import com.seldaren.imagebank.services.WeUPnPRouterPortMappingService;
import com.seldaren.imagebank.util.Util;
import com.seldaren.imagebank.workers.CacheCleanWorker;
import com.seldaren.imagebank.workers.CacheSizeCalculatorWorker;
import com.seldaren.imagebank.workers.RemoteServerPINRetrieveWorker;
import com.seldaren.imagebank.workers.ServerWorker;
import com.seldaren.imagebank.workers.UpdateIPhotoLibrariesWorker;
import com.seldaren.imagebank.workers.UpdatePortMappingWorker;
import com.seldaren.imagebank.workers.UpdateRemoteIPAddressWorker;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.ho.yaml.Yaml;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Handlers and listeners declared here are Swing callbacks and touch the fields below directly;
 * slow work such as serving, cache sizing, cache cleaning, address lookup and port mapping is
 * handed to workers so the window stays responsive.
 */
public class ImageBankFrame extends javax.swing.JFrame  {

    /**
     * Loaded in the static block with the class locale; instance field initialisers and every
     * handler read localized text from it.
     */
    public static ResourceBundle bundle;
    /**
     * Captured once at class load; the static block loads the bundle with it, and the constructor
     * compares it against the Japanese locales to decide whether the EULA dialog appears.
     */
    public static Locale locale = Locale.getDefault();
    public final static String VERSION="2.0";
    
    /**
     * Shared by the folder and library add handlers; the filter below hides plain files, so the
     * user picks among directories.
     */
    JFileChooser fileChooser;
    /**
     * The three list models are rebuilt by reloadModels from the settings keys "directories",
     * "hidden" and "iphoto", bound to their JLists in initComponents, and copied back into those
     * keys by writeWebserverSettings after every add or remove.
     */
    DefaultListModel publicFoldersModel;
    DefaultListModel privateFoldersModel;
    DefaultListModel iPhotoLibrariesModel;
    /**
     * Non-null exactly while this frame considers the server started: the start handler toggles on
     * it, and the status helpers and tray refresh derive their state from it.
     */
    ServerWorker worker;
    /**
     * Raw settings map from Util.getSettings; keys used here are the three folder lists,
     * "password" (a hash), "server_id_code" and "remote_enabled" (stored as a string). The same
     * map object is handed to the PIN retrieval worker.
     */
    HashMap webserverSettings;
    /**
     * Both dialogs are built once and reused; the tab listener reads their results right after
     * setVisible(true) returns.
     */
    SetPasswordDialog setPasswordDialog;
    EnterPasswordDialog enterPasswordDialog;

    /**
     * Set true after the user sets or enters the private-folders password in this run;
     * initAppSettings also requires the expiry check to pass before showing the private settings
     * panel.
     */
    boolean canViewPrivateFolders;
    /**
     * Hash of the last password entered with the server password Set button; the same value is
     * stored under the "server_password" preference.
     */
    String serverPassword;
    /**
     * Milliseconds of the last successful private-folders authentication in this run; 0 means none
     * yet, which didPrivateFoldersPasswordExpire treats as expired so the first visit always
     * prompts.
     */
    long lastTimePrivateFoldersPasswordWasSet=0;
    /**
     * Per-user preferences node for this package; keys used include acceptedEULA, server_port,
     * server_password, start_headless, do_save_private_folders_password and
     * save_private_folders_password_duration.
     */
    Preferences serverPrefs;
    
    PlatformProvider platform=PlatformProvider.getInstance();
    
    // thread pool for the server and background workers
    Executor executor;
    /**
     * Stays null when the system tray is unsupported; changeTrayIconImageTo checks for null, so
     * refreshTrayMenuItemsStatus can run from the constructor before any tray exists.
     */
    TrayIcon trayIcon;
    
    
    /**
     * Created only when remote access is enabled in this run; the disable branch checks for null
     * before asking it to remove the mapping.
     */
    WeUPnPRouterPortMappingService simpleRouterPortMappingService;
    /**
     * Keyed by library path with a long value; the static block creates it empty before any frame
     * exists.
     */
    public static HashMap<String,Long> iPhotoLibrariesLastModified;

    static {
        // This must run in static initialisation because the startServerItem and stopServerItem
        // initialisers below call bundle.getString while each instance is being built.
        bundle = ResourceBundle.getBundle("com/seldaren/imagebank/Strings",locale);        
        try {
            // Set once, before any component is created, so every component picks up the platform
            // look; on failure the error is logged and Swing's default look stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex) {            
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
        }    
        ImageBankFrame.iPhotoLibrariesLastModified = new HashMap<String,Long>();
    }

    /**
     * Created with every frame, but added to a popup only when the tray is supported;
     * refreshTrayMenuItemsStatus still toggles their enabled state in either case.
     */
    MenuItem startServerItem=new MenuItem(bundle.getString("START_SERVER"));
    MenuItem stopServerItem=new MenuItem(bundle.getString("STOP_SERVER"));
    /** Creates new form ImageBankFrame */
    public ImageBankFrame() {                        

        setIconImage(Util.createImageIcon("images/tinyicon.png","Tiny Icon").getImage());
        AppLogger.log(this.getClass().getName(),Level.INFO,"Platform: "+PlatformProvider.getInstance().getName());
        
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Folders";
            }
        });

        // The settings map and preferences node are assigned before reloadModels and
        // initComponents because the first reads the map and the second binds the models and reads
        // the server_port preference.
        webserverSettings = Util.getSettings();
        serverPrefs = Preferences.userNodeForPackage(this.getClass());

        // Must precede initComponents: the lists call setModel with these model fields, which
        // would still be null if the order were swapped.
        reloadModels();
        initComponents();
        
        // These names are what the tab listener, getModelForSelectedPanel, the remove handler and
        // the non-mac tab removal compare against, so renaming a panel here means updating those
        // string checks too; the panels only exist after initComponents.
        publicFoldersPanel.setName("public_folders_panel");
        privateFoldersPanel.setName("private_folders_panel");
        settingsPanel.setName("settings_panel");
        remotePanel.setName("remote_panel");
        iPhotoPanel.setName("iphoto_panel");
        // panel that allows the user to set the initial password for his private folders
        setPasswordDialog = new SetPasswordDialog(this);
        setPasswordDialog.pack();
        // panel that asks for the password to access private folders
        enterPasswordDialog = new EnterPasswordDialog(this);
        enterPasswordDialog.pack();
        
        settingsServerPasswordField.addFocusListener(new FocusListener() {
            
            public void focusLost(FocusEvent e) {                                
            }

            public void focusGained(FocusEvent e) {
                // initAppSettings fills this field with the stored value, which is a hash;
                // clearing it on focus makes the user type a fresh password rather than edit the
                // hash.
                settingsServerPasswordField.setText("");
            }
            
        });
        
        // add a listener
        foldersTabbedPane.addChangeListener(new TabbedPaneChangeListener());
        // Hidden until a cache clear starts; the clear handler shows it and its progress listener
        // hides it again at 100.
        settingsClearCacheProgressBar.setVisible(false);

        // port field is five columns wide (xxxxx)
        settingsServerPortField.setColumns(5);

        // Listeners are attached to the selection models, so the event source is the
        // DefaultListSelectionModel that the listener classes cast to.
        folderList.getSelectionModel().addListSelectionListener(
                new FolderListSelectionListener());        
        privateFolderList.getSelectionModel().addListSelectionListener(
                new PrivateFolderListSelectionListener());
        // show the EULA until it has been accepted, except for Japanese locales
        boolean acceptedEULA=serverPrefs.getBoolean("acceptedEULA",false);
        if (!acceptedEULA && locale != Locale.JAPANESE && locale != Locale.JAPAN) {
            EULADialog dialog = new EULADialog(this,true);
            dialog.setVisible(true);
        }
        // Written true once the dialog returns, and also when the dialog is skipped for Japanese
        // locales, so later starts never show it again once the preference is persisted.
        serverPrefs.putBoolean("acceptedEULA", true);
        try {
            // Flushes the preference to the backing store; a failure is only logged and startup
            // continues.
            serverPrefs.sync();
        } catch (BackingStoreException ex) {
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
        }
        // Falls back to 42111 when no custom port is stored; the same default string is used
        // wherever server_port is read.
        String serverPort = serverPrefs.get("server_port",Integer.toString(42111));
        currentIPLabel.setText(Util.getLocalIPAddress());
        currentPortLabel.setText(serverPort);        
        // The pool must exist before the start handler below, which hands the server worker to it.
        executor = Executors.newCachedThreadPool();
        String remotePin = (String)webserverSettings.get("server_id_code");
        
        // A missing or empty code leaves the label with no text.
        if (remotePin != null && remotePin.length() > 0) {
            remoteServerPINLabel.setText(remotePin);
        }
        // Restores the remote-access checkbox and PIN button from the string flag in the settings
        // map; when disabled, the port-mapping status shows the off icon.
        if (remoteServerEnabled()) {
            enableRemoteServerCheckbox.setSelected(true);
            refreshPINButton.setEnabled(true);
        }
        else {
            enableRemoteServerCheckbox.setSelected(false);
            refreshPINButton.setEnabled(false);
            routerPortMappingStatusLabel.setText("Disabled");
            routerPortMappingStatusLabel.setIcon(Util.createImageIcon("images/off.png",""));
            
        }
        checkboxStartHeadless.setSelected(serverPrefs.getBoolean("start_headless", false));        
        // invoke the event handler for the 'start server' button
        startServerButtonActionPerformed(null);
        // Unlike syncServerInfoWithLookupService, setRunOnce is not called on this instance.
        UpdateRemoteIPAddressWorker updateIPworker = new UpdateRemoteIPAddressWorker();
        executor.execute(updateIPworker);        
        
        // The worker receives the status label so it can report the mapping result in it.
        UpdatePortMappingWorker updatePortMappingWorker = new UpdatePortMappingWorker(routerPortMappingStatusLabel);
        executor.execute(updatePortMappingWorker);        
        
        if (PlatformProvider.getInstance().getName().equals("mac")) {
                UpdateIPhotoLibrariesWorker iphotoWorker = new UpdateIPhotoLibrariesWorker();
                executor.execute(iphotoWorker);        
        }
        else {
            // iPhoto libraries are only supported on mac
            for(int ci=0;ci<foldersTabbedPane.getTabCount();ci++) {
                JPanel panel = (JPanel)foldersTabbedPane.getComponentAt(ci);
                if (panel.getName().equals("iphoto_panel")) {
                    foldersTabbedPane.removeTabAt(ci);
                }                
            }            
        }
    }    
    
    /**
     * Returns false when the key is absent; otherwise Boolean.parseBoolean accepts "true" in any
     * letter case, and a Boolean value read from YAML also works through toString.
     */
    private boolean remoteServerEnabled() {
        Object remoteEnabled=webserverSettings.get("remote_enabled");
        if (remoteEnabled==null)
            return false;
        
        // the checkbox handler stores the flag as a string
        return Boolean.parseBoolean(remoteEnabled.toString());
    }
    
    /**
     * Accepts only whole numbers from 1024 to 65535. For example "8080" passes, "80" and "70000"
     * fail the range check, and "" or "abc" fail parsing and return false.
     */
    private boolean settingsValidateServerPort() {
        int port;
        try {
            port = Integer.parseInt(settingsServerPortField.getText());
        } catch (NumberFormatException e) {
               return false;
        }
        
        if (port>=1024 && port<=65535)
            return true;
        
        return false;
    }

    /**
     * The first option maps to YES_OPTION and returns the user to the field with its text
     * selected; choosing the second option, or closing the dialog (CLOSED_OPTION), falls through
     * to reverting to the default port.
     */
    private void settingsShowServerPortErrorDialog () {
        Object[] options = { bundle.getString("EDIT_PORT_NUMBER_AGAIN"), bundle.getString("USE_DEFAULT_PORT") };
        int n = JOptionPane.showOptionDialog(this,
                bundle.getString("SORRY_INVALID_PORT"),
                bundle.getString("PORT_ERROR_TITLE"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[0]);
        if (n==JOptionPane.YES_OPTION) {
            settingsServerPortField.selectAll();
            settingsServerPortField.requestFocus();
        }
        else {
            settingsServerPortCheckbox.setSelected(false);
            // Reuses the checkbox handler with the box already unchecked, so it takes its revert
            // branch: field and label go back to 42111 and the stored port is removed.
            settingsServerPortCheckboxActionPerformed(null);
        }
    }    

    /**
     * Gates entry to the private-folders tab and refreshes the settings tab whenever the selected
     * tab changes, including the programmatic switches back to index 0 made inside it.
     */
    class TabbedPaneChangeListener implements ChangeListener {

        public void stateChanged(ChangeEvent evt) {            
            JTabbedPane pane = (JTabbedPane) evt.getSource();
            JPanel selectedPanel = (JPanel) pane.getSelectedComponent();

            // the default is to enable these buttons, we need to disable
            // fields when "Settings is selected"
            addFolderButton.setEnabled(true);
            removeFolderButton.setEnabled(true);
            // The private panel's components are hidden during the password prompt so the folder
            // list cannot be seen behind the dialog.
            if (selectedPanel.getName().equals("private_folders_panel")) {                
                // the user must be prompted for his password here before allowing him to view the list
                for (Component c : privateFoldersPanel.getComponents()) {
                    c.setVisible(false);
                }
                // No stored hash means no password was ever set, so the user is asked to create
                // one instead of entering one.
                if (webserverSettings.get("password")==null) {

                    // password not set, ask the user to put in his password
                    setPasswordDialog.setLocationRelativeTo(pane.getParent());
                    setPasswordDialog.setVisible(true);
                    String password = setPasswordDialog.getValidatedPassword();
                    if (password!=null) {
                        // setting the password shall 'authenticate' the current session; only its hash is stored
                        webserverSettings.put("password", Util.getHashedSecret(password));
                        // we need to write webserver settings here, otherwise we won't know if password was set!
                        writeWebserverSettings();
                        // Starts the expiry window used by didPrivateFoldersPasswordExpire.
                        lastTimePrivateFoldersPasswordWasSet = System.currentTimeMillis();
                        canViewPrivateFolders = true;
                    }
                    else {
                        // reset the current selected index back to the first one
                        // because 'private folders' was not allowed
                        pane.setSelectedIndex(0);
                    }
                }                
                else if (didPrivateFoldersPasswordExpire()) {
                    // password was set, authenticate the user
                    enterPasswordDialog.setLocationRelativeTo(pane.getParent());
                    enterPasswordDialog.setVisible(true);

                    canViewPrivateFolders = enterPasswordDialog.isAuthenticated();
                    if (!canViewPrivateFolders) {
                        pane.setSelectedIndex(0);
                    }
                    // Records the dialog's reported authentication time, which restarts the expiry
                    // window.
                    lastTimePrivateFoldersPasswordWasSet=enterPasswordDialog.getAuthTime();
                }                
                // Components are made visible again on every path; when access was refused the tab
                // has already been switched away, so the panel is not on screen.
                for (Component c : privateFoldersPanel.getComponents()) {
                    c.setVisible(true);
                }
            } else if (selectedPanel.getName().equals("settings_panel")) {
                // The add and remove buttons are disabled while Settings is showing, and the
                // settings controls are reloaded from preferences on each visit.
                addFolderButton.setEnabled(false);
                removeFolderButton.setEnabled(false);
                initAppSettings();
            }
        }
    }

    /**
     * Shows the full path of the lead selection under the public list. After a removal the lead
     * index can be -1 or past the end; DefaultListModel.get then throws
     * ArrayIndexOutOfBoundsException, which is caught and logged so the label just keeps its old
     * text.
     */
    class FolderListSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            if (publicFoldersModel.size() > 0) {
                int selectedIndex = ((DefaultListSelectionModel) e.getSource()).getLeadSelectionIndex();

                try {
                    fullPathLabel.setText((String) publicFoldersModel.get(selectedIndex));
                } catch (ArrayIndexOutOfBoundsException exception) {
                    AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,exception);
                }
            } else {
                fullPathLabel.setText("");
            }
        }
    }

    /**
     * Same behaviour as the public listener, but for the private list and its own path label; the
     * library list has no such listener.
     */
    class PrivateFolderListSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            if (privateFoldersModel.size() > 0) {
                int selectedIndex = ((DefaultListSelectionModel) e.getSource()).getLeadSelectionIndex();
                
                try {
                    fullPathLabel1.setText((String) privateFoldersModel.get(selectedIndex));
                } catch (ArrayIndexOutOfBoundsException exception) {
                    AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,exception);
                }
            } else {
                fullPathLabel1.setText("");
            }
        }
    }

    
    /**
     * The stored duration is the name of a radio button and defaults to the 5-minute one, even
     * when saving the password is switched off. Example: authenticated at time t, checked at t +
     * 301000 ms with the 5-minute setting; 301000 > 300000, so the result is true.
     */
    private boolean didPrivateFoldersPasswordExpire() {
            // check every time if lastTime+authTime is greater than current_time    
        if (lastTimePrivateFoldersPasswordWasSet==0) // the password was never set before
            return true;
        
        String setting=serverPrefs.get("save_private_folders_password_duration",settingsSavePassword5MinsRadioButton.getName());
        if (setting.equals(settingsSavePassword5MinsRadioButton.getName())) {
            return  (System.currentTimeMillis()-lastTimePrivateFoldersPasswordWasSet)>5*60*1000;
        }
        else if (setting.equals(settingsSavePassword10MinsRadioButton.getName())) {
            return (System.currentTimeMillis()-lastTimePrivateFoldersPasswordWasSet)>10*60*1000;
        }   
        
        // Any other stored name, such as the until-exit button's, never expires, so once
        // authenticated the tab stays open for the rest of the run.
        return false;
    }
    
    /**
     * Creates fresh models rather than clearing the existing ones; a missing settings key yields
     * an empty model. It is called only before initComponents, which is what binds these models to
     * the lists.
     */
    private void reloadModels() {
        publicFoldersModel = new DefaultListModel();
        ArrayList<String> publicFolders = (ArrayList<String>) webserverSettings.get("directories");
        if (publicFolders != null) {
            for (String s : publicFolders) {
                publicFoldersModel.addElement(s);
            }
        }
        privateFoldersModel = new DefaultListModel();
        ArrayList<String> privateFolders = (ArrayList<String>) webserverSettings.get("hidden");
        if (privateFolders != null) {
            for (String s : privateFolders) {
                privateFoldersModel.addElement(s);
            }
        }        
        iPhotoLibrariesModel = new DefaultListModel();
        ArrayList<String> iPhotoLibraries=(ArrayList<String>)webserverSettings.get("iphoto");
        if (iPhotoLibraries!=null) {
            for (String s:iPhotoLibraries) {
                iPhotoLibrariesModel.addElement(s);
            }
        }
    }

    /**
     * Writes the whole settings map, not just the lists, so pending changes such as a new password
     * hash are saved too. If the settings file cannot be opened, the error is logged and rethrown
     * as RuntimeException into the calling event handler.
     */
    public void writeWebserverSettings() {

        webserverSettings.remove("directories");
        webserverSettings.remove("hidden");
        webserverSettings.remove("iphoto");
        // Each list is a new ArrayList built from toArray, so later edits to a model do not alter
        // the list stored in the map until the next write.
        webserverSettings.put("directories", new ArrayList(Arrays.asList(publicFoldersModel.toArray())));
        webserverSettings.put("hidden", new ArrayList(Arrays.asList(privateFoldersModel.toArray())));
        webserverSettings.put("iphoto",new ArrayList(Arrays.asList(iPhotoLibrariesModel.toArray())));
        try {
            Yaml.dump(webserverSettings,Util.getSettingsFile());
        } catch (FileNotFoundException ex) {
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
            throw new RuntimeException(ex);
        }            
    }
    
    /**
     * Runs on every visit to the Settings tab. The cache size worker is started with its own
     * execute method rather than the frame's executor and fills the size label when done.
     */
    private void initAppSettings() {
        // calculate the current cache size and show it to the user
        CacheSizeCalculatorWorker cacheSizeCalculator = new CacheSizeCalculatorWorker(settingsCurrentCacheSizeLabel);        
        cacheSizeCalculator.execute();

        // The private settings panel appears only after authentication in this run and while the
        // save window is still open.
        privateSettingsPanel.setVisible(canViewPrivateFolders && !didPrivateFoldersPasswordExpire());
        // The field is filled with the stored hash, not the plain password; when the key is
        // missing, JTextComponent.setText(null) leaves the field empty.
        settingsPrivateFoldersPasswordField.setText((String)webserverSettings.get("password"));
        
        // for advanced options
        String passwordFromPrefs = serverPrefs.get("server_password", "");
        // Holds the stored hash, which the focus listener clears as soon as the user clicks into
        // the field.
        settingsServerPasswordField.setText(passwordFromPrefs);

        // the password fields are enabled only when a server password is stored
        boolean passwordFieldsEnabled=passwordFromPrefs != null && !passwordFromPrefs.equals("");
        
        settingsRequirePasswordCheckbox.setSelected(passwordFieldsEnabled);        
        settingsServerPasswordField.setEnabled(passwordFieldsEnabled);
        settingsSetServerPasswordButton.setEnabled(passwordFieldsEnabled);
        
        String serverPort = serverPrefs.get("server_port",Integer.toString(42111));
        settingsServerPortField.setText(serverPort);
        
        // At the default port the custom-port controls are disabled; for a custom port only the
        // checkbox is set, and the field and Set button keep their current enabled state, which
        // starts enabled.
        if (serverPort.equals(Integer.toString(42111))) {
            settingsServerPortCheckbox.setSelected(false);
            settingsServerPortField.setEnabled(false);
            settingsSetServerPortButton.setEnabled(false);
        }
        else {
            settingsServerPortCheckbox.setSelected(true);
        }
        // With saving off, the duration radio buttons are disabled and the checkbox is left as it
        // is; with saving on, the checkbox is ticked and the stored duration is selected.
        boolean savePrivateFoldersPassword = serverPrefs.getBoolean("do_save_private_folders_password",false);
        if (!savePrivateFoldersPassword) {
            checkBoxGroupSetEnabled(settingsPasswordSaveDuration,false);
        }
        else {
            settingsSavePrivateFoldersPasswordCheckbox.setSelected(true);
            setupSavePasswordDurationGroup();
        }
    }    
    
    /**
     * Casts every element to JRadioButton, so the group must contain only radio buttons, as the
     * three built in initComponents are.
     */
    private void checkBoxGroupSetEnabled(ButtonGroup group,boolean enabled) {
            Enumeration e = group.getElements();
            while (e.hasMoreElements()) {
                JRadioButton b = (JRadioButton)e.nextElement();
                b.setEnabled(enabled);
            }        
    }
    
    /**
     * Unknown or missing names fall through to the until-exit button, matching
     * didPrivateFoldersPasswordExpire, which also treats any non-timed name as never expiring.
     */
    private void setupSavePasswordDurationGroup() {
        // select the radio button stored in the preferences
        String selectedName = serverPrefs.get("save_private_folders_password_duration","settingsSavePassword5Mins");
        if (selectedName.equals(settingsSavePassword5MinsRadioButton.getName())) {
            settingsSavePassword5MinsRadioButton.setSelected(true);
        }
        else if (selectedName.equals(settingsSavePassword10MinsRadioButton.getName())) {
            settingsSavePassword10MinsRadioButton.setSelected(true);
        }
        else {
            settingsSavePasswordUntilExitRadioButton.setSelected(true);
        }
    }
    
    /**
     * Shows on only while the worker reports STARTED. These helpers are called only from
     * initComponents, which runs while worker is still null, so the label starts as off until the
     * start handler overwrites it.
     */
    protected Icon getServerStatusIcon() {
        String imgPath = (worker != null) && (worker.getState()== SwingWorker.StateValue.STARTED) ? "images/on.png" : "images/off.png";
        return Util.createImageIcon(imgPath,"");        
    }

    protected String getServerStatusMessage() {
        return (worker != null) && (worker.getState()== SwingWorker.StateValue.STARTED) ? bundle.getString("MSG_SERVER_ON") : bundle.getString("MSG_SERVER_OFF");
    }    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        settingsPasswordSaveDuration = new javax.swing.ButtonGroup();
        jDialog1 = new javax.swing.JDialog();
        startServerButton = new javax.swing.JButton();
        foldersTabbedPane = new javax.swing.JTabbedPane();
        publicFoldersPanel = new javax.swing.JPanel();
        folderListScrollPane = new javax.swing.JScrollPane();
        folderList = new javax.swing.JList();
        addFolderButton = new javax.swing.JButton();
        removeFolderButton = new javax.swing.JButton();
        fullPathLabel = new javax.swing.JLabel();
        privateFoldersPanel = new javax.swing.JPanel();
        privateFolderListScrollPane = new javax.swing.JScrollPane();
        privateFolderList = new javax.swing.JList();
        removePrivateFolderButton = new javax.swing.JButton();
        addPrivateFolderButton = new javax.swing.JButton();
        fullPathLabel1 = new javax.swing.JLabel();
        iPhotoPanel = new javax.swing.JPanel();
        iPhotoLibraryScrollPane = new javax.swing.JScrollPane();
        iPhotoLibraryList = new javax.swing.JList();
        addiPhotoLibraryButton = new javax.swing.JButton();
        removeiPhotoLibraryButton = new javax.swing.JButton();
        settingsPanel = new javax.swing.JPanel();
        privateSettingsPanel = new javax.swing.JPanel();
        settingsSavePasswordUntilExitRadioButton = new javax.swing.JRadioButton();
        settingsSavePassword5MinsRadioButton = new javax.swing.JRadioButton();
        settingsSavePassword10MinsRadioButton = new javax.swing.JRadioButton();
        settingsSavePrivateFoldersPasswordCheckbox = new javax.swing.JCheckBox();
        settingsPrivateFoldersPasswordField = new javax.swing.JPasswordField();
        jLabel1 = new javax.swing.JLabel();
        settingsPrivateFoldersSetPasswordButton = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        settingsClearCacheButton = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        settingsCurrentCacheSizeLabel = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        settingsRequirePasswordCheckbox = new javax.swing.JCheckBox();
        settingsServerPasswordField = new javax.swing.JPasswordField();
        settingsSetServerPasswordButton = new javax.swing.JButton();
        settingsClearCacheProgressBar = new javax.swing.JProgressBar();
        settingsServerPortCheckbox = new javax.swing.JCheckBox();
        settingsSetServerPortButton = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        settingsServerPortField = new javax.swing.JFormattedTextField();
        viewLogButton = new javax.swing.JButton();
        checkboxStartHeadless = new javax.swing.JCheckBox();
        remotePanel = new javax.swing.JPanel();
        enableRemoteServerCheckbox = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        remoteServerPINLabel = new javax.swing.JLabel();
        refreshPINButton = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        routerPortMappingStatusLabel = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        serverStatusLabel = new javax.swing.JLabel();
        ipDescLabel = new javax.swing.JLabel();
        currentIPLabel = new javax.swing.JLabel();
        portDescLabel = new javax.swing.JLabel();
        currentPortLabel = new javax.swing.JLabel();

        org.jdesktop.layout.GroupLayout jDialog1Layout = new org.jdesktop.layout.GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
            jDialog1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );
        jDialog1Layout.setVerticalGroup(
            jDialog1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 300, Short.MAX_VALUE)
        );

        // Closing the window does nothing unless startInSystemTrayIfSupported replaces this with
        // HIDE_ON_CLOSE and adds its close prompt.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("ImageBank Server 2.6");
        setResizable(false);

        // The start handler replaces this text on each successful start or stop; when the server
        // cannot start, the text is left unchanged.
        startServerButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("MSG_SERVER_ON"));
        startServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startServerButtonActionPerformed(evt);
            }
        });

        foldersTabbedPane.setPreferredSize(new java.awt.Dimension(800, 411));

        publicFoldersPanel.setPreferredSize(new java.awt.Dimension(640, 316));

        // These models must already exist, which is why the constructor calls reloadModels before
        // initComponents.
        folderList.setModel(publicFoldersModel);
        folderList.setCellRenderer(new com.seldaren.imagebank.FolderListRenderer());
        folderListScrollPane.setViewportView(folderList);

        addFolderButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("ADD_FOLDER"));
        addFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addFolderButtonActionPerformed(evt);
            }
        });

        removeFolderButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOVE_FOLDER"));
        removeFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeFolderButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout publicFoldersPanelLayout = new org.jdesktop.layout.GroupLayout(publicFoldersPanel);
        publicFoldersPanel.setLayout(publicFoldersPanelLayout);
        publicFoldersPanelLayout.setHorizontalGroup(
            publicFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(publicFoldersPanelLayout.createSequentialGroup()
                .add(publicFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(publicFoldersPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(fullPathLabel))
                    .add(publicFoldersPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(folderListScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 617, Short.MAX_VALUE))
                    .add(publicFoldersPanelLayout.createSequentialGroup()
                        .add(9, 9, 9)
                        .add(addFolderButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(removeFolderButton)))
                .addContainerGap())
        );

        publicFoldersPanelLayout.linkSize(new java.awt.Component[] {addFolderButton, removeFolderButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        publicFoldersPanelLayout.setVerticalGroup(
            publicFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, publicFoldersPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(folderListScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(fullPathLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(publicFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(addFolderButton)
                    .add(removeFolderButton)))
        );

        // Tabs are added in the order public, private, library, settings, remote; on non-mac
        // platforms the library tab is later removed by name, shifting the last two tabs one place
        // to the left.
        foldersTabbedPane.addTab(com.seldaren.imagebank.ImageBankFrame.bundle.getString("FOLDERS"), publicFoldersPanel);

        privateFolderList.setModel(privateFoldersModel);
        privateFolderList.setCellRenderer(new com.seldaren.imagebank.FolderListRenderer());
        privateFolderListScrollPane.setViewportView(privateFolderList);

        removePrivateFolderButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOVE_FOLDER"));
        removePrivateFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removePrivateFolderButtonActionPerformed(evt);
            }
        });

        addPrivateFolderButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("ADD_FOLDER"));
        addPrivateFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addPrivateFolderButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout privateFoldersPanelLayout = new org.jdesktop.layout.GroupLayout(privateFoldersPanel);
        privateFoldersPanel.setLayout(privateFoldersPanelLayout);
        privateFoldersPanelLayout.setHorizontalGroup(
            privateFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(privateFoldersPanelLayout.createSequentialGroup()
                .add(privateFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(privateFoldersPanelLayout.createSequentialGroup()
                        .add(9, 9, 9)
                        .add(addPrivateFolderButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(removePrivateFolderButton))
                    .add(privateFoldersPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(privateFolderListScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 627, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(privateFoldersPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(fullPathLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 462, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        privateFoldersPanelLayout.linkSize(new java.awt.Component[] {addPrivateFolderButton, removePrivateFolderButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        privateFoldersPanelLayout.setVerticalGroup(
            privateFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(privateFoldersPanelLayout.createSequentialGroup()
                .add(20, 20, 20)
                .add(privateFolderListScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 289, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(10, 10, 10)
                .add(fullPathLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 13, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(privateFoldersPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(addPrivateFolderButton)
                    .add(removePrivateFolderButton))
                .addContainerGap())
        );

        foldersTabbedPane.addTab(com.seldaren.imagebank.ImageBankFrame.bundle.getString("PRIVATE_FOLDERS"), privateFoldersPanel);

        iPhotoLibraryList.setModel(iPhotoLibrariesModel);
        iPhotoLibraryList.setCellRenderer(new com.seldaren.imagebank.IPhotoLibraryListRenderer());
        iPhotoLibraryScrollPane.setViewportView(iPhotoLibraryList);

        addiPhotoLibraryButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("ADD_IPHOTO"));
        addiPhotoLibraryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addiPhotoLibraryButtonActionPerformed(evt);
            }
        });

        removeiPhotoLibraryButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOVE_IPHOTO"));
        removeiPhotoLibraryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeiPhotoLibraryButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout iPhotoPanelLayout = new org.jdesktop.layout.GroupLayout(iPhotoPanel);
        iPhotoPanel.setLayout(iPhotoPanelLayout);
        iPhotoPanelLayout.setHorizontalGroup(
            iPhotoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(iPhotoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(iPhotoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(iPhotoLibraryScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 623, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(iPhotoPanelLayout.createSequentialGroup()
                        .add(addiPhotoLibraryButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(removeiPhotoLibraryButton)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        iPhotoPanelLayout.setVerticalGroup(
            iPhotoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(iPhotoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(iPhotoLibraryScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 279, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 42, Short.MAX_VALUE)
                .add(iPhotoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(addiPhotoLibraryButton)
                    .add(removeiPhotoLibraryButton))
                .addContainerGap())
        );

        foldersTabbedPane.addTab("iPhoto (BETA)", iPhotoPanel);

        settingsPanel.setBackground(new java.awt.Color(204, 204, 204));

        privateSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, com.seldaren.imagebank.ImageBankFrame.bundle.getString("PRIVATE_SETTINGS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Lucida Grande", 1, 13)));

        // The setName values on these radio buttons are what settingsSavePasswordDuration stores
        // in preferences and what the expiry and selection code compare against, so changing a
        // name orphans previously stored choices.
        settingsPasswordSaveDuration.add(settingsSavePasswordUntilExitRadioButton);
        settingsSavePasswordUntilExitRadioButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("UNTIL_EXIT"));
        settingsSavePasswordUntilExitRadioButton.setName("settingsSavePasswordUntilExit");
        settingsSavePasswordUntilExitRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSavePasswordUntilExitRadioButtonActionPerformed(evt);
            }
        });

        settingsPasswordSaveDuration.add(settingsSavePassword5MinsRadioButton);
        settingsSavePassword5MinsRadioButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("FOR_5_MINS"));
        settingsSavePassword5MinsRadioButton.setName("settingsSavePassword5Mins");
        settingsSavePassword5MinsRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSavePassword5MinsRadioButtonActionPerformed(evt);
            }
        });

        settingsPasswordSaveDuration.add(settingsSavePassword10MinsRadioButton);
        settingsSavePassword10MinsRadioButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("FOR_10_MINS"));
        settingsSavePassword10MinsRadioButton.setName("settingsSavePassword10Mins");
        settingsSavePassword10MinsRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSavePassword10MinsRadioButtonActionPerformed(evt);
            }
        });

        settingsSavePrivateFoldersPasswordCheckbox.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SAVE_PASSWORD"));
        settingsSavePrivateFoldersPasswordCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSavePrivateFoldersPasswordCheckboxActionPerformed(evt);
            }
        });

        jLabel1.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("CHANGE_PRIVATE_FOLDERS_PASSWORD"));

        settingsPrivateFoldersSetPasswordButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SET_BUTTON"));
        settingsPrivateFoldersSetPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsPrivateFoldersSetPasswordButtonActionPerformed(evt);
            }
        });

        jLabel4.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("PF_PASSWORD"));

        org.jdesktop.layout.GroupLayout privateSettingsPanelLayout = new org.jdesktop.layout.GroupLayout(privateSettingsPanel);
        privateSettingsPanel.setLayout(privateSettingsPanelLayout);
        privateSettingsPanelLayout.setHorizontalGroup(
            privateSettingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(settingsSavePrivateFoldersPasswordCheckbox)
            .add(privateSettingsPanelLayout.createSequentialGroup()
                .add(21, 21, 21)
                .add(privateSettingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(settingsSavePassword10MinsRadioButton)
                    .add(settingsSavePassword5MinsRadioButton)
                    .add(settingsSavePasswordUntilExitRadioButton)))
            .add(privateSettingsPanelLayout.createSequentialGroup()
                .add(9, 9, 9)
                .add(privateSettingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(privateSettingsPanelLayout.createSequentialGroup()
                        .add(settingsPrivateFoldersPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 107, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(settingsPrivateFoldersSetPasswordButton))
                    .add(jLabel1)))
            .add(privateSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel4))
        );
        privateSettingsPanelLayout.setVerticalGroup(
            privateSettingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(privateSettingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel4)
                .add(5, 5, 5)
                .add(privateSettingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(settingsPrivateFoldersPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(settingsPrivateFoldersSetPasswordButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 91, Short.MAX_VALUE)
                .add(settingsSavePrivateFoldersPasswordCheckbox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(settingsSavePassword5MinsRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(settingsSavePassword10MinsRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(settingsSavePasswordUntilExitRadioButton)
                .add(41, 41, 41))
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, com.seldaren.imagebank.ImageBankFrame.bundle.getString("SERVER_SETTINGS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Lucida Grande", 1, 13)));
        jPanel2.setName(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SERVER_SETTINGS"));

        settingsClearCacheButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("CLEAR_CACHE"));
        settingsClearCacheButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsClearCacheButtonActionPerformed(evt);
            }
        });

        jLabel6.setText("MB");

        settingsCurrentCacheSizeLabel.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("CALCULATING"));

        jLabel5.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("CURRENT_CACHE_SIZE"));

        settingsRequirePasswordCheckbox.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REQUIRE_PASSWORD"));
        settingsRequirePasswordCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsRequirePasswordCheckboxActionPerformed(evt);
            }
        });

        // The server password field and its Set button start disabled; initAppSettings or the
        // require-password checkbox enables them.
        settingsServerPasswordField.setEnabled(false);

        settingsSetServerPasswordButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SET_BUTTON"));
        settingsSetServerPasswordButton.setEnabled(false);
        settingsSetServerPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSetServerPasswordButtonActionPerformed(evt);
            }
        });

        settingsServerPortCheckbox.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SPECIFY_CUSTOM_PORT"));
        settingsServerPortCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsServerPortCheckboxActionPerformed(evt);
            }
        });

        settingsSetServerPortButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SET_BUTTON"));
        settingsSetServerPortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                settingsSetServerPortButtonActionPerformed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        jLabel2.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("CACHING_FOR_FASTER_LOADING"));

        jLabel3.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        jLabel3.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("FOR_ADVANCED_USERS"));

        // The "#0" pattern formats plain integers with no grouping separators; range checking
        // still happens only in settingsValidateServerPort when Set is pressed.
        settingsServerPortField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        // Reads preferences during layout, which is why serverPrefs is assigned in the constructor
        // before initComponents is called.
        settingsServerPortField.setText(serverPrefs.get("server_port",Integer.toString(42111)));
        settingsServerPortField.setMinimumSize(new java.awt.Dimension(78, 28));

        viewLogButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("VIEW_LOG"));
        viewLogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewLogButtonActionPerformed(evt);
            }
        });

        checkboxStartHeadless.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("START_HEADLESS_OPTION"));
        checkboxStartHeadless.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkboxStartHeadlessActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(settingsRequirePasswordCheckbox)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(settingsServerPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(settingsSetServerPasswordButton))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(settingsServerPortCheckbox)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(settingsServerPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(settingsSetServerPortButton))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(settingsClearCacheButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(settingsClearCacheProgressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 40, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(9, 9, 9)
                        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel2)
                            .add(jPanel2Layout.createSequentialGroup()
                                .add(jLabel5)
                                .add(18, 18, 18)
                                .add(settingsCurrentCacheSizeLabel)
                                .add(18, 18, 18)
                                .add(jLabel6))))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(9, 9, 9)
                        .add(jLabel3))
                    .add(viewLogButton)
                    .add(checkboxStartHeadless))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(23, 23, 23)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(settingsRequirePasswordCheckbox)
                    .add(settingsServerPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(settingsSetServerPasswordButton))
                .add(18, 18, 18)
                .add(checkboxStartHeadless)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 22, Short.MAX_VALUE)
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(settingsCurrentCacheSizeLabel)
                    .add(jLabel6))
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(14, 14, 14)
                        .add(settingsClearCacheButton))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(18, 18, 18)
                        .add(settingsClearCacheProgressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(28, 28, 28)
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(settingsServerPortCheckbox)
                    .add(settingsServerPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(settingsSetServerPortButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(viewLogButton)
                .add(2, 2, 2))
        );

        org.jdesktop.layout.GroupLayout settingsPanelLayout = new org.jdesktop.layout.GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsPanelLayout);
        settingsPanelLayout.setHorizontalGroup(
            settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, settingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(privateSettingsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(160, 160, 160))
        );
        settingsPanelLayout.setVerticalGroup(
            settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(settingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, privateSettingsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // This local variable hides the static bundle for the next two lines and is loaded with
        // the JVM default locale instead of the class's locale field.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/seldaren/imagebank/Strings");
        privateSettingsPanel.getAccessibleContext().setAccessibleName(bundle.getString("PRIVATE_SETTINGS"));
        jPanel2.getAccessibleContext().setAccessibleName(bundle.getString("SERVER_SETTINGS"));

        foldersTabbedPane.addTab(com.seldaren.imagebank.ImageBankFrame.bundle.getString("SETTINGS"), settingsPanel);

        enableRemoteServerCheckbox.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("ENABLE_REMOTE_SERVER"));
        enableRemoteServerCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableRemoteServerCheckboxActionPerformed(evt);
            }
        });

        jLabel7.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("YOUR_REMOTE_SERVER_ID_CODE"));

        refreshPINButton.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("GET_A_NEW_ID_CODE"));
        refreshPINButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshPINButtonActionPerformed(evt);
            }
        });

        jLabel8.setText(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOTE_STATUS"));

        jLabel9.setText("<html><p>"+com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOTE_SERVER_DESC")+"</p></html>");

        jLabel10.setText("<html>"+com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOTE_SERVER_NOT_WORKING_DESC")+"</html>");

        jLabel11.setText("<html>"+ com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOTE_SERVER_ADD_DESC")+"</html");

        org.jdesktop.layout.GroupLayout remotePanelLayout = new org.jdesktop.layout.GroupLayout(remotePanel);
        remotePanel.setLayout(remotePanelLayout);
        remotePanelLayout.setHorizontalGroup(
            remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(remotePanelLayout.createSequentialGroup()
                .add(remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(remotePanelLayout.createSequentialGroup()
                        .add(66, 66, 66)
                        .add(jLabel7)
                        .add(14, 14, 14)
                        .add(remoteServerPINLabel))
                    .add(remotePanelLayout.createSequentialGroup()
                        .add(57, 57, 57)
                        .add(remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(remotePanelLayout.createSequentialGroup()
                                .add(jLabel8)
                                .add(18, 18, 18)
                                .add(routerPortMappingStatusLabel))
                            .add(refreshPINButton)))
                    .add(remotePanelLayout.createSequentialGroup()
                        .add(33, 33, 33)
                        .add(remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel9, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 569, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(enableRemoteServerCheckbox)
                            .add(jLabel11, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 616, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 616, Short.MAX_VALUE))))
                .addContainerGap())
        );
        remotePanelLayout.setVerticalGroup(
            remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(remotePanelLayout.createSequentialGroup()
                .add(33, 33, 33)
                .add(enableRemoteServerCheckbox)
                .add(18, 18, 18)
                .add(remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(remoteServerPINLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(refreshPINButton)
                .add(18, 18, 18)
                .add(remotePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel8)
                    .add(routerPortMappingStatusLabel))
                .add(28, 28, 28)
                .add(jLabel9)
                .add(18, 18, 18)
                .add(jLabel11)
                .add(18, 18, 18)
                .add(jLabel10)
                .addContainerGap(115, Short.MAX_VALUE))
        );

        foldersTabbedPane.addTab(com.seldaren.imagebank.ImageBankFrame.bundle.getString("REMOTE_ACCESS"), remotePanel);

        serverStatusLabel.setFont(new java.awt.Font("Helvetica", 1, 14));
        // worker is null whenever initComponents runs from the constructor, so this shows the off
        // icon and message until the start handler updates it.
        serverStatusLabel.setIcon(getServerStatusIcon());
        serverStatusLabel.setText(getServerStatusMessage());

        ipDescLabel.setText("IP:");

        portDescLabel.setText("Port:");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(foldersTabbedPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 678, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(serverStatusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 298, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(startServerButton)))
                .addContainerGap())
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(423, Short.MAX_VALUE)
                .add(ipDescLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(currentIPLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 114, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(24, 24, 24)
                .add(portDescLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(currentPortLabel)
                .add(68, 68, 68))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(serverStatusLabel)
                    .add(startServerButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(foldersTabbedPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 433, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(ipDescLabel)
                    .add(currentIPLabel)
                    .add(currentPortLabel)
                    .add(portDescLabel))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    
    /**
     * Chooses the model by the selected panel's name; any tab other than private or library, such
     * as settings or remote, falls back to the public model.
     */
    private DefaultListModel getModelForSelectedPanel() {
            DefaultListModel model = publicFoldersModel;            
            JPanel selectedPanel = (JPanel)foldersTabbedPane.getSelectedComponent();
            if (selectedPanel.getName().equals("private_folders_panel")) {
                model = privateFoldersModel;
            }
            else
            if(selectedPanel.getName().equals("iphoto_panel")) {
                model = iPhotoLibrariesModel;
            }
            return model;        
    }

    /**
     * Serves both the public and private add buttons, with the target model chosen by the selected
     * tab before the chooser opens. The same folder can be added more than once, and the settings
     * are written even when the chooser is cancelled.
     */
    private void addFolderButtonActionPerformed(ActionEvent evt) {    
        DefaultListModel model = getModelForSelectedPanel();
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String absolutePath = file.getAbsolutePath();

            // paths ending in a backslash get a trailing '.'
            if (absolutePath.endsWith("\\")) {
                // For example, a drive root returned as C:\ is stored as C:\. so the path no
                // longer ends in a backslash.
                absolutePath += ".";
            }
            model.addElement(absolutePath);
        }
        writeWebserverSettings();
    }    

    /**
     * Picks both the model and the JList from the selected panel's name so the two always refer to
     * the same tab; with nothing selected nothing is removed, but the settings are still
     * rewritten.
     */
    private void removeFolderButtonActionPerformed(ActionEvent evt) {        
        DefaultListModel model = getModelForSelectedPanel();
        JPanel selectedPanel = (JPanel)foldersTabbedPane.getSelectedComponent();
        
        JList selectedFolderList = folderList;
        if (selectedPanel.getName().equals("private_folders_panel")) {
            selectedFolderList = privateFolderList;
        }
        else 
        if (selectedPanel.getName().equals("iphoto_panel")) {
            selectedFolderList = iPhotoLibraryList;
        }
        if (selectedFolderList.getSelectedIndex() != -1)
            model.removeElementAt(selectedFolderList.getSelectedIndex());
        writeWebserverSettings();
    }    

    /**
     * Toggles on worker: stopping cancels with interrupt and clears the field at once, so the
     * status and tray show stopped without waiting for the thread to end. Starting probes with
     * canRunServer first; on failure worker goes back to null and an error dialog appears. Both
     * tray items call this same toggle.
     */
    private void startServerButtonActionPerformed(ActionEvent evt) {    
        if (worker != null) {
            worker.cancel(true);
            serverStatusLabel.setIcon(Util.createImageIcon("images/off.png",""));
            serverStatusLabel.setText(bundle.getString("MSG_SERVER_OFF"));
            startServerButton.setText(bundle.getString("START_SERVER"));
            worker = null;            
            refreshTrayMenuItemsStatus();
        } else {
            worker = new ServerWorker();
            // try probing for port here
            if (!worker.canRunServer()) {
                worker = null;
                showServerCannotRunDialog();
                return;
            }            
            executor.execute(worker);            
            serverStatusLabel.setIcon(Util.createImageIcon("images/on.png",""));
            serverStatusLabel.setText(bundle.getString("MSG_SERVER_ON"));    
            startServerButton.setText(bundle.getString("STOP_SERVER"));
            refreshTrayMenuItemsStatus();
        }        
    }
    
    private void showServerCannotRunDialog() {
        String msg = bundle.getString("SHARING_CANNOT_BE_STARTED_MSG");
        // The placeholder is replaced with a plain digit string, so replaceAll's special treatment
        // of $ and backslash in replacements does not come into play.
        msg=msg.replaceAll("%%CONFIGURED_PORT%%", Integer.toString(ServerWorker.getConfiguredPort()));
        JOptionPane.showMessageDialog(this,msg,bundle.getString("CANNOT_START_SHARING"),JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Also prints the action command to standard output. The duration group is re-synced from
     * preferences in both branches, so the disabled buttons still show the stored choice.
     */
    private void settingsSavePrivateFoldersPasswordCheckboxActionPerformed(ActionEvent evt) {    
        System.out.println("evt action cmd = "+evt.getActionCommand());
        boolean enabled;
        if (settingsSavePrivateFoldersPasswordCheckbox.isSelected()) {
            checkBoxGroupSetEnabled(settingsPasswordSaveDuration, true);
            enabled = true;
        }
        else {
            checkBoxGroupSetEnabled(settingsPasswordSaveDuration, false);
            enabled = false;
        }
        setupSavePasswordDurationGroup();
        serverPrefs.putBoolean("do_save_private_folders_password", enabled);
        try {
            serverPrefs.sync();
        } catch (BackingStoreException ex) {
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
        }
    }    

    /**
     * All three duration radio buttons share this path: the clicked button is already selected
     * when its listener runs, so its name is what gets stored.
     */
    private void settingsSavePassword5MinsRadioButtonActionPerformed(ActionEvent evt) {    
        settingsSavePasswordDuration();
    }    

    /**
     * Ticking the box only enables the field and button, and nothing is stored until Set is
     * pressed; unticking removes the stored hash at once.
     */
    private void settingsRequirePasswordCheckboxActionPerformed(ActionEvent evt) {  
        if (settingsRequirePasswordCheckbox.isSelected()) {
            settingsServerPasswordField.setEnabled(true);
            settingsSetServerPasswordButton.setEnabled(true);
        }
        else {
            settingsServerPasswordField.setEnabled(false);
            settingsSetServerPasswordButton.setEnabled(false);
            // remove the current password
            serverPrefs.remove("server_password");
        }
        try {
            serverPrefs.sync();
        } catch (BackingStoreException ex) {
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
        }
        
    }    

    /**
     * An empty field removes the key, so the next visit to the private folders tab asks for a new
     * password. Only the hash of a new password is stored; the field shows the stored hash, which
     * is kept as it is.
     */
    private void settingsPrivateFoldersSetPasswordButtonActionPerformed(ActionEvent evt) {   
        // getPassword returns a char array; turning it into a String lets it be compared with the
        // stored hash, which the field shows after initAppSettings.
        String pfPassword = new String(settingsPrivateFoldersPasswordField.getPassword());
        if (pfPassword != null && ! pfPassword.equals("")) {
            // save the password
            if (!pfPassword.equals(webserverSettings.get("password"))) {
                webserverSettings.put("password", Util.getHashedSecret(pfPassword));
            }
            writeWebserverSettings();            
        }
        else {
            // an empty password clears it
            webserverSettings.remove("password");
            writeWebserverSettings();
        }
    }    

    private void settingsSetServerPasswordButtonActionPerformed(ActionEvent evt) {    
        // Whatever is in the field is hashed and stored, including an empty field.
        serverPassword = Util.getHashedSecret(new String(settingsServerPasswordField.getPassword()));
        
        serverPrefs.put("server_password",serverPassword);
        try {
            serverPrefs.sync();
        } catch (BackingStoreException ex) {
            AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
        }
    }    

    private void settingsSavePassword10MinsRadioButtonActionPerformed(ActionEvent evt) { 
        settingsSavePasswordDuration();
    }    

    private void settingsSavePasswordUntilExitRadioButtonActionPerformed(ActionEvent evt) {    
        settingsSavePasswordDuration();
    } 

    /**
     * The button is disabled and the bar shown before the worker starts; the listener copies each
     * "progress" value into the bar and hides it once the value reaches 100. The button and size
     * label are handed to the worker along with the job.
     */
    private void settingsClearCacheButtonActionPerformed(ActionEvent evt) { 
        settingsClearCacheButton.setEnabled(false);
        settingsClearCacheProgressBar.setVisible(true);
        
        // we need to create an instance of CacheCleanWorker and add a property change listener
        // so that we can track its progress
        CacheCleanWorker cleaner = new CacheCleanWorker(settingsClearCacheButton,settingsCurrentCacheSizeLabel);
        cleaner.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("progress".equals(evt.getPropertyName())) {
                    settingsClearCacheProgressBar.setValue((Integer) evt.getNewValue());
                    if (settingsClearCacheProgressBar.getValue()>=100) {
                        settingsClearCacheProgressBar.setVisible(false);
                    }
                }
            }
        });
        this.executor.execute(cleaner);        
    }    

    /**
     * Ticking the box unlocks editing and focuses the field. Unticking reverts both the field and
     * the footer label to 42111 and deletes server_port, so every later read falls back to the
     * default.
     */
    private void settingsServerPortCheckboxActionPerformed(ActionEvent evt) {   
        if (settingsServerPortCheckbox.isSelected()) {
            settingsServerPortField.setEnabled(true);
            settingsSetServerPortButton.setEnabled(true);
            settingsServerPortField.requestFocus();
        }
        else {
            // revert back to the default port for the server i.e. 42111
            settingsServerPortCheckbox.setSelected(false);
            settingsServerPortField.setText(Integer.toString(42111));
            settingsServerPortField.setEnabled(false);
            settingsSetServerPortButton.setEnabled(false);            
            
            // remove the setting from server_prefs so that the default port is used
            serverPrefs.remove("server_port");
            try {
                serverPrefs.sync();
            } catch (BackingStoreException ex) {
                AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
            }
            currentPortLabel.setText(Integer.toString(42111));
        }
    }    
    
    /**
     * An invalid entry opens the error dialog and stores nothing. A valid one such as "8080" is
     * stored as text, shown in the footer, and pushed to the lookup service when remote access is
     * enabled.
     */
    private void settingsSetServerPortButtonActionPerformed(ActionEvent evt) {    
        if (!settingsValidateServerPort()) {
            settingsShowServerPortErrorDialog();            
        }
        else {
            serverPrefs.put("server_port",settingsServerPortField.getText());
            try {
                serverPrefs.sync();
            } catch (BackingStoreException ex) {
                AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
            }
            currentPortLabel.setText(settingsServerPortField.getText());
            if (this.remoteServerEnabled()) {                
                syncServerInfoWithLookupService();
            }
        }
    }
    
    /**
     * setRunOnce(true) makes this a one-shot update, unlike the instance started by the
     * constructor.
     */
    private void syncServerInfoWithLookupService() {
        UpdateRemoteIPAddressWorker updateIPworker = new UpdateRemoteIPAddressWorker();
        updateIPworker.setRunOnce(true);
        executor.execute(updateIPworker);        
    }
    
    /**
     * Delegates to the shared remove handler, which picks the private model and list because the
     * private tab is selected whenever this button can be clicked.
     */
    private void removePrivateFolderButtonActionPerformed(ActionEvent evt) {    
        removeFolderButtonActionPerformed(evt);
    }    

    /**
     * Delegates to the shared add handler; getModelForSelectedPanel picks the private model
     * because the private tab is showing.
     */
    private void addPrivateFolderButtonActionPerformed(ActionEvent evt) {    
        addFolderButtonActionPerformed(evt);        
    }

    /**
     * Opened as modal, so this call returns only when the log dialog is closed.
     */
    private void viewLogButtonActionPerformed(ActionEvent evt) {    
        ServerLogDialog dialog = new ServerLogDialog(this,true);
        dialog.setVisible(true);
    }  
    
    /**
     * The port is read before branching and parsed with Integer.parseInt; stored ports have passed
     * settingsValidateServerPort, and the default is 42111. On enable, an existing code triggers a
     * lookup sync, otherwise a new code is requested, and port mapping starts on its own thread
     * outside the executor. The flag is stored as the string "true" or "false" to match
     * remoteServerEnabled, and the map is dumped directly.
     */
    private void enableRemoteServerCheckboxActionPerformed(ActionEvent evt) {
        String serverPort = serverPrefs.get("server_port", Integer.toString(42111));
        if (this.enableRemoteServerCheckbox.isSelected()) {
            refreshPINButton.setEnabled(true);
            // if a PIN was set previously, sync the server info with the lookup service
            String remotePin = (String)webserverSettings.get("server_id_code");            
            if (remotePin != null && remotePin.length()>0) {
                syncServerInfoWithLookupService();                
            }
            else {
                // start the event for setting up the PIN needed for remote connection
                RemoteServerPINRetrieveWorker worker = new RemoteServerPINRetrieveWorker(remoteServerPINLabel,webserverSettings,
                        serverPrefs.get("server_port", settingsServerPortField.getText()));
                executor.execute(worker);                                
            }            
            this.simpleRouterPortMappingService = new WeUPnPRouterPortMappingService(Integer.parseInt(serverPort),routerPortMappingStatusLabel);
            Thread thread = new Thread(simpleRouterPortMappingService);
            thread.start();
            
            webserverSettings.put("remote_enabled", "true");            
            try {
                Yaml.dump(webserverSettings, Util.getSettingsFile());
            } catch (FileNotFoundException ex) {
                throw new RuntimeException(ex);
            }            
        }
        else {
            // The mapping is removed only through a service created earlier in this run; when the
            // box is unticked before any enable in this run, this field is null and no removal
            // call is made.
            if (this.simpleRouterPortMappingService != null) {
                this.simpleRouterPortMappingService.removePortMapping(Integer.parseInt(serverPort));
            }
            refreshPINButton.setEnabled(false);
            webserverSettings.put("remote_enabled", "false");
            try {
                Yaml.dump(webserverSettings, Util.getSettingsFile());
            } catch (FileNotFoundException ex) {
                throw new RuntimeException(ex);
            }            
        }
    }

    /**
     * Starts the worker with its own execute method, whereas the enable handler hands the same
     * kind of worker to the frame's executor.
     */
    private void refreshPINButtonActionPerformed(ActionEvent evt) {    
        RemoteServerPINRetrieveWorker worker = new RemoteServerPINRetrieveWorker(remoteServerPINLabel,webserverSettings,
                serverPrefs.get("server_port", settingsServerPortField.getText()));
        worker.execute();        
    }      
    
    /**
     * The stored flag is read only by main at the next start, and only when the system tray is
     * supported.
     */
    private void checkboxStartHeadlessActionPerformed(ActionEvent evt) {
        if (checkboxStartHeadless.isSelected()) {
            serverPrefs.putBoolean("start_headless", true);
        }
        else {
            serverPrefs.putBoolean("start_headless", false);
        }
    }    

    /**
     * An invalid library shows an error and returns before any model change or settings write; a
     * valid one is added to the model and a worker is started to process that directory.
     * Cancelling the chooser still rewrites the settings.
     */
    private void addiPhotoLibraryButtonActionPerformed(ActionEvent evt) {    
        DefaultListModel model = getModelForSelectedPanel();        
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String absolutePath = file.getAbsolutePath();
            if (!IPhotoLibraryReaderService.isValidIPhotoLibrary(file)) {
                String msg = bundle.getString("NOT_VALID_IPHOTO_LIBRARY_MSG");
                JOptionPane.showMessageDialog(this,msg,bundle.getString("NOT_VALID_IPHOTO_LIBRARY"),JOptionPane.ERROR_MESSAGE);
                return;
            }            

            model.addElement(absolutePath);

            UpdateIPhotoLibrariesWorker worker = new UpdateIPhotoLibrariesWorker();
            worker.setLibraryDir(absolutePath);
            executor.execute(worker);
        }
        writeWebserverSettings();
    }

    private void removeiPhotoLibraryButtonActionPerformed(ActionEvent evt) {
        if (iPhotoLibraryList.getSelectedIndex() == -1) {
            return;
        }
        // The path is read before removal because the shared remove handler deletes that entry
        // from the model.
        String libdir = (String)iPhotoLibrariesModel.get(iPhotoLibraryList.getSelectedIndex());
        // The shared handler picks the library model and list here because the library tab is the
        // selected one.
        removeFolderButtonActionPerformed(evt);
        
        UpdateIPhotoLibrariesWorker worker = new UpdateIPhotoLibrariesWorker();
        // The delete flag and directory tell this worker which library to drop.
        worker.setDelete(true);
        worker.setLibraryDir(libdir);
        executor.execute(worker);        
    }
    
    /**
     * Stores the name of the first selected button; with none selected nothing is stored, but sync
     * still runs.
     */
    private void settingsSavePasswordDuration() {
            Enumeration e = settingsPasswordSaveDuration.getElements();            
            while (e.hasMoreElements()) {
                JRadioButton b = (JRadioButton)e.nextElement();
                if (b.isSelected()) {
                    serverPrefs.put("save_private_folders_password_duration",b.getName());
                    break;                    
                }
            }
            try {
                serverPrefs.sync();
            } catch (BackingStoreException ex) {
                AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,ex);
            }
    }
    
    /**
     * Any exception from SystemTray.isSupported is treated as no tray, leaving the window's close
     * operation as DO_NOTHING_ON_CLOSE.
     */
    private static void startInSystemTrayIfSupported(final ImageBankFrame imageBankFrame) {
        boolean canDoSystemTray=false;
        try {
            canDoSystemTray = SystemTray.isSupported();
        }
        catch(Exception e) {
            canDoSystemTray = false;
        }
        if (canDoSystemTray) {
            // With HIDE_ON_CLOSE, JFrame still hides the window after the listener below returns,
            // even when the prompt is dismissed without picking a button.
            imageBankFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);        
            imageBankFrame.addWindowListener(new WindowListener() {
                public void windowClosing(WindowEvent evt) {
                    Object[] options = {     bundle.getString("RUN_IN_BACKGROUND_BUTTON"),     bundle.getString("QUIT_BUTTON")};
                    int n = JOptionPane.showOptionDialog(imageBankFrame,
                            // set the message depending on the platform
                            PlatformProvider.getInstance().getName().startsWith("mac") ? bundle.getString("CLOSE_WINDOW_MSG_MAC") : bundle.getString("CLOSE_WINDOW_MSG_WIN"),
                            bundle.getString("QUIT_MSG"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[0]);
                    // The first option maps to YES_OPTION and just hides the window; the second
                    // maps to NO_OPTION and exits. Closing the prompt returns CLOSED_OPTION, which
                    // matches neither branch.
                    if (n==JOptionPane.YES_OPTION) {
                        imageBankFrame.setVisible(false);
                    }
                    else if (n == JOptionPane.NO_OPTION) {
                        System.exit(0);
                    }
                }
                public void windowDeactivated(WindowEvent evt) {
                }

                public void windowOpened(WindowEvent e) {
                }

                public void windowClosed(WindowEvent e) {
                }

                public void windowIconified(WindowEvent e) {
                }

                public void windowDeiconified(WindowEvent e) {
                }

                public void windowActivated(WindowEvent e) {
                }
            });  

            // ok, system tray is supported
            ActionListener exitListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            };
            ActionListener showFrameListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    imageBankFrame.setVisible(true);
                }
            };
            // Both server menu items share this listener because the start handler toggles;
            // refreshTrayMenuItemsStatus enables only the item that matches the current state.
            ActionListener startServerListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    imageBankFrame.startServerButtonActionPerformed(e);
                }
            };
            PopupMenu popup = new PopupMenu();                        
            MenuItem exitItem = new MenuItem(bundle.getString("QUIT"));
            MenuItem showFrameItem = new MenuItem(bundle.getString("SETTINGS"));            

            exitItem.addActionListener(exitListener);
            showFrameItem.addActionListener(showFrameListener);
            imageBankFrame.startServerItem.addActionListener(startServerListener);
            imageBankFrame.stopServerItem.addActionListener(startServerListener);

            popup.add(showFrameItem);
            popup.addSeparator();
            popup.add(imageBankFrame.startServerItem);
            popup.add(imageBankFrame.stopServerItem);
            popup.add(exitItem);

            // The file name comes from the platform name, for example "images/trayicon_mac.png" on
            // mac; refreshTrayMenuItemsStatus swaps it for the off variant when the server is
            // stopped.
            Image image =Util.createImageIcon("images/trayicon_"+PlatformProvider.getInstance().getName()+".png","tray icon").getImage();
            imageBankFrame.trayIcon = new TrayIcon(image, "ImageBank Server", popup);

            imageBankFrame.trayIcon.setImageAutoSize(true);
            // The menu items and the icon image follow whether the server did start.
            imageBankFrame.refreshTrayMenuItemsStatus();
            SystemTray tray = SystemTray.getSystemTray();

            try {
                // If the icon cannot be added, the failure is only logged and the frame keeps
                // running.
                tray.add(imageBankFrame.trayIcon);
            }
            catch(AWTException e) {
                AppLogger.log(ImageBankFrame.class.getName(),Level.SEVERE,"TrayIcon could not be added.");
            }        
        }    
    }
    
    private void changeTrayIconImageTo(Image image) {
        if (trayIcon!=null) {
            trayIcon.setImage(image);
        }
    }
    
    /**
     * Example: with worker null on the "mac" platform, Start is enabled, Stop is disabled, and the
     * icon becomes "images/trayicon_off_mac.png".
     */
    private void refreshTrayMenuItemsStatus() {
        startServerItem.setEnabled(worker==null);
        stopServerItem.setEnabled(worker!=null);
        
        // set the tray icon as well
        String imageFilename="images/trayicon_"+(worker==null?"off_":"")+PlatformProvider.getInstance().getName()+".png";
        changeTrayIconImageTo(Util.createImageIcon(imageFilename, "tray icon").getImage());
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the event thread. The tray is set up after the constructor has
        // already tried to start the server, and the refresh inside the tray setup brings the tray
        // in line with that result.
        java.awt.EventQueue.invokeLater(new Runnable() {
            
            public void run() {
                final ImageBankFrame frame = new ImageBankFrame();
                startInSystemTrayIfSupported(frame);
                Runtime.getRuntime().addShutdownHook(new Thread() {
                   @Override
                   public void run() {
                   }
                });
                // if system tray is supported, give the option to start headless
                boolean showWindow = !SystemTray.isSupported() || !frame.serverPrefs.getBoolean("start_headless", false);
                frame.setVisible(showWindow);                
            }
        });
    }
    
    /**
     * These components are created in initComponents and stay null until it runs, so constructor
     * code that touches them must come after that call.
     */
    private javax.swing.JButton addFolderButton;
    private javax.swing.JButton addPrivateFolderButton;
    private javax.swing.JButton addiPhotoLibraryButton;
    private javax.swing.JCheckBox checkboxStartHeadless;
    private javax.swing.JLabel currentIPLabel;
    private javax.swing.JLabel currentPortLabel;
    private javax.swing.JCheckBox enableRemoteServerCheckbox;
    private javax.swing.JList folderList;
    private javax.swing.JScrollPane folderListScrollPane;
    private javax.swing.JTabbedPane foldersTabbedPane;
    private javax.swing.JLabel fullPathLabel;
    private javax.swing.JLabel fullPathLabel1;
    private javax.swing.JList iPhotoLibraryList;
    private javax.swing.JScrollPane iPhotoLibraryScrollPane;
    private javax.swing.JPanel iPhotoPanel;
    private javax.swing.JLabel ipDescLabel;
    private javax.swing.JDialog jDialog1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JLabel portDescLabel;
    private javax.swing.JList privateFolderList;
    private javax.swing.JScrollPane privateFolderListScrollPane;
    private javax.swing.JPanel privateFoldersPanel;
    private javax.swing.JPanel privateSettingsPanel;
    private javax.swing.JPanel publicFoldersPanel;
    private javax.swing.JButton refreshPINButton;
    private javax.swing.JPanel remotePanel;
    private javax.swing.JLabel remoteServerPINLabel;
    private javax.swing.JButton removeFolderButton;
    private javax.swing.JButton removePrivateFolderButton;
    private javax.swing.JButton removeiPhotoLibraryButton;
    private javax.swing.JLabel routerPortMappingStatusLabel;
    private javax.swing.JLabel serverStatusLabel;
    private javax.swing.JButton settingsClearCacheButton;
    private javax.swing.JProgressBar settingsClearCacheProgressBar;
    private javax.swing.JLabel settingsCurrentCacheSizeLabel;
    private javax.swing.JPanel settingsPanel;
    private javax.swing.ButtonGroup settingsPasswordSaveDuration;
    private javax.swing.JPasswordField settingsPrivateFoldersPasswordField;
    private javax.swing.JButton settingsPrivateFoldersSetPasswordButton;
    private javax.swing.JCheckBox settingsRequirePasswordCheckbox;
    private javax.swing.JRadioButton settingsSavePassword10MinsRadioButton;
    private javax.swing.JRadioButton settingsSavePassword5MinsRadioButton;
    private javax.swing.JRadioButton settingsSavePasswordUntilExitRadioButton;
    private javax.swing.JCheckBox settingsSavePrivateFoldersPasswordCheckbox;
    private javax.swing.JPasswordField settingsServerPasswordField;
    private javax.swing.JCheckBox settingsServerPortCheckbox;
    private javax.swing.JFormattedTextField settingsServerPortField;
    private javax.swing.JButton settingsSetServerPasswordButton;
    private javax.swing.JButton settingsSetServerPortButton;
    private javax.swing.JButton startServerButton;
    private javax.swing.JButton viewLogButton;
}
