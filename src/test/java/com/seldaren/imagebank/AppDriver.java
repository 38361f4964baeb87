package com.seldaren.imagebank;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program the way ImageBankFrame.main does, in a fresh home, and drives its windows.
 * Each test class runs in a JVM of its own (and in a private network, see stubs/lan/bin/java).
 */
class AppDriver {
	static File home;
	static int lanLogStart;

	static File workingDir() {
		return new File(home, "Library/Application Support/ImageBank");
	}

	/** A fresh home; settings.yml is written into the working directory unless null. */
	static void newHome(String settingsYaml) throws Exception {
		new File("target").mkdirs();
		lanLogStart = lanLog().length();
		home = Files.createTempDirectory(new File("target").toPath(), "home").toFile().getAbsoluteFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.util.prefs.userRoot", new File(home, ".prefs").getPath());
		if (settingsYaml != null) {
			workingDir().mkdirs();
			Files.write(new File(workingDir(), "settings.yml").toPath(), settingsYaml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the program and accepts the licence in its dialog. */
	static ImageBankFrame start() throws Exception {
		ImageBankFrame.main(new String[0]);
		Dialog eula = dialog("License Agreement");
		click(eula, "Accept");
		return frame();
	}

	static ImageBankFrame frame() throws Exception {
		return waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof ImageBankFrame && f.isVisible()) {
					return (ImageBankFrame) f;
				}
			}
			return null;
		});
	}

	static <T> T waitFor(Callable<T> check) throws Exception {
		return waitFor(30, check);
	}

	static <T> T waitFor(int seconds, Callable<T> check) throws Exception {
		long until = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < until) {
			T value = onEdt(check);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting");
		return null;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return call.call();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				error.set(ex);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	static Dialog dialog(String title) throws Exception {
		return waitFor(() -> showing(title));
	}

	/** The dialog of that title that shows now, or null. */
	static Dialog showing(String title) throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					return (Dialog) w;
				}
			}
			return null;
		});
	}

	/** The first component of the type whose text (of a button or label) matches, or any when null. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			String shown = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
			if (type.isInstance(c) && (text == null || (shown != null && shown.matches(text)))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
	static void click(Container root, String buttonText) throws Exception {
		AbstractButton button = waitFor(() -> find(root, AbstractButton.class, buttonText));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Selects the tab later on the event thread, for a tab that opens a modal dialog. */
	static void selectTabLater(Container root, String title) throws Exception {
		JTabbedPane tabs = onEdt(() -> find(root, JTabbedPane.class, null));
		SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
	}

	static String selectedTab(Container root) throws Exception {
		return onEdt(() -> {
			JTabbedPane tabs = find(root, JTabbedPane.class, null);
			return tabs.getTitleAt(tabs.getSelectedIndex());
		});
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				all.add(type.cast(c));
			} else if (c instanceof Container) {
				all.addAll(findAll((Container) c, type));
			}
		}
		return all;
	}

	static void selectTab(Container root, String title) throws Exception {
		onEdt(() -> {
			JTabbedPane tabs = find(root, JTabbedPane.class, null);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			return null;
		});
	}

	static String settings() throws Exception {
		return new String(Files.readAllBytes(new File(workingDir(), "settings.yml").toPath()), StandardCharsets.UTF_8);
	}

	/** What the router and resolver stand-ins of this JVM printed (stubs/lan/bin/java). */
	static String lanLog() throws Exception {
		String log = new String(Files.readAllBytes(new File(System.getenv("LAN_LOG")).toPath()), StandardCharsets.UTF_8);
		return log.substring(Math.min(lanLogStart, log.length()));
	}

	static void stopStandIn(String pidVariable) throws Exception {
		new ProcessBuilder("kill", System.getenv(pidVariable)).start().waitFor();
	}

	/** Clicks the n-th button of that text. */
	static void click(Container root, String buttonText, int n) throws Exception {
		AbstractButton button = waitFor(() -> {
			List<AbstractButton> buttons = findAll(root, AbstractButton.class);
			buttons.removeIf(b -> !buttonText.equals(b.getText()));
			return buttons.size() > n ? buttons.get(n) : null;
		});
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Picks the folder in the file chooser that shows now. */
	static void choose(File folder) throws Exception {
		Dialog chooser = dialog("Open");
		onEdt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(folder);
			fc.approveSelection();
			return null;
		});
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	/** The answer of the server once it answers. */
	static String answer(String url) throws Exception {
		return waitFor(() -> {
			try {
				return get(url);
			} catch (Exception notYet) {
				return null;
			}
		});
	}

	static String message(Dialog dialog) throws Exception {
		return onEdt(() -> String.valueOf(find(dialog, JOptionPane.class, null).getMessage()));
	}

	static String get(String url) throws Exception {
		return new String(bytes((HttpURLConnection) new URL(url).openConnection()), StandardCharsets.UTF_8);
	}

	/** The body of the answer, also of an error answer. */
	static byte[] bytes(HttpURLConnection conn) throws Exception {
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

}
