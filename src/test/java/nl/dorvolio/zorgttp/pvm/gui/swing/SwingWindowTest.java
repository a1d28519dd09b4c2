/*
 * Runs the route in its Swing window on a background thread, then drives that window from the test
 * thread. The run gets a one-record delivery file and a properties file whose pvg.url points at
 * the support server's upload path. The test waits for a showing option pane and answers it. It
 * then waits for a frame whose text area has text, reads that summary and disposes the frame. Only
 * after the window is disposed does it read the run's exit code and look for the upload the
 * support server received.
 */
package nl.dorvolio.zorgttp.pvm.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nl.dorvolio.zorgttp.pvm.PVMRunner;
import nl.dorvolio.zorgttp.pvm.RouteTestSupport;

import org.junit.Rule;
import org.junit.Test;

/**
 * Runs the generic route in the window (needs a display: .ci/run starts Xvfb) and answers its dialogs.
 */
public class SwingWindowTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/**
	 * A single worker thread runs PVMRunner.run, so the test thread stays free to find and answer
	 * the window while the run is in progress; the returned Future carries the exit code.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * The argument order is -gui, route file, delivery, properties; the delivery holds one record
	 * with BSN 111222333 and one data field.
	 */
	private Future<Integer> startWindow() throws Exception {
		File input = support.file("delivery.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\"><BSN>111222333</BSN>"
				+ "<Data><D>x</D></Data></Record></PVM></ZorgTTP>");
		File pvgProperties = support.file("pvg.properties", "pvg.url=" + support.url("/pvg/upload"));
		return executor.submit(() -> PVMRunner.run(new String[] { "-gui", "routes/generic.xml", input.getPath(),
				pvgProperties.getPath() }));
	}

	@Test
	public void confirmedRunIsSentAndSummarised() throws Exception {
		Future<Integer> run = startWindow();
		// The first option pane that shows up is answered with YES.
		answer(JOptionPane.YES_OPTION);
		assertTrue(closeWindowAfterSummary().contains("Verzonden"));
		assertEquals(0, (int) run.get());
		// The upload is looked up under the generic route with the name delivery.zip.
		assertNotNull(support.received("generic", "delivery.zip"));
	}

	private void answer(int option) throws Exception {
		// Every window is polled, but only showing ones are searched, so hidden or disposed
		// dialogs are skipped; the first JOptionPane found is returned.
		JOptionPane pane = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				JOptionPane found = window.isShowing() ? find(window, JOptionPane.class) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		// Setting the value of a JOptionPane on the event thread is how its dialog takes a choice;
		// invokeAndWait returns only after that has run.
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
	}

	private String closeWindowAfterSummary() throws Exception {
		JFrame frame = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// A frame counts only once its text area is non-empty, which means the summary has
				// been written.
				if (window instanceof JFrame && window.isShowing() && !find(window, JTextArea.class).getText().isEmpty()) {
					return (JFrame) window;
				}
			}
			return null;
		});
		String summary = find(frame, JTextArea.class).getText();
		// The frame is disposed on the event thread before the summary text is handed back.
		SwingUtilities.invokeAndWait(frame::dispose);
		return summary;
	}

	/**
	 * Calls the lookup up to 300 times, sleeping 100 ms after each miss, so about 30 seconds; it
	 * returns the first non-null result or throws an AssertionError.
	 */
	private static <T> T waitFor(Callable<T> lookup) throws Exception {
		for (int i = 0; i < 300; i++) {
			T found = lookup.call();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not shown in time");
	}

	/**
	 * Searches depth-first, the component itself before its children and the children in order,
	 * and returns the first instance of the type or null.
	 */
	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
