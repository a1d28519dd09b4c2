/*
 * A Swing window that serves as the display of a GUI run. All work on components goes through
 * onEventThread, which runs it on the event dispatch thread and blocks the caller until it
 * returns, so the processing thread gets answers such as the chosen file or the send confirmation.
 * Progress events are the exception: they are queued without waiting. The closed latch ties the
 * end of the run to the user, because showSummaryAndWait blocks the main thread until the window
 * is disposed.
 */
package nl.dorvolio.zorgttp.pvm.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;

/**
 * The window of the PVM: lets the user pick the input file, shows the progress of the run, asks before
 * sending, shows technical errors and, at the end, the summary of the run.
 */
public class SwingPVMControllerImpl implements DisplayController, PropertyChangeListener {
	private final JFrame frame = new JFrame("PVM");
	private final JTabbedPane tabs = new JTabbedPane();
	private final JLabel message = new JLabel(" ");
	private final JProgressBar progress = new JProgressBar();
	private final JTextArea summary = new JTextArea(3, 50);
	/**
	 * Counted down once, when the window is closed; this releases the wait in showSummaryAndWait.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	public SwingPVMControllerImpl() {
		onEventThread(() -> {
			JPanel processing = new JPanel(new BorderLayout(5, 5));
			processing.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			JPanel top = new JPanel(new GridLayout(2, 1, 5, 5));
			top.add(message);
			top.add(progress);
			processing.add(top, BorderLayout.NORTH);
			summary.setEditable(false);
			processing.add(summary, BorderLayout.CENTER);
			tabs.addTab("Verwerking", processing);
			frame.add(tabs);
			// Disposing the frame, not just hiding it, is what fires windowClosed below and so
			// releases the latch.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					closed.countDown();
				}
			});
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			return null;
		});
	}

	public void addTab(String title, Component tab) {
		onEventThread(() -> {
			tabs.addTab(title, tab);
			// Packs again so the frame grows to fit the new tab.
			frame.pack();
			return null;
		});
	}

	/**
	 * @return the input file the user picked, or null when the user cancelled.
	 */
	public File chooseInputFile() {
		return onEventThread(() -> {
			JFileChooser chooser = new JFileChooser(new File("."));
			chooser.setDialogTitle("Kies het aan te leveren bestand");
			// Returns null on cancel or error, which PVMRunner turns into exit code 100.
			return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		});
	}

	@Override
	public boolean confirmSend(ProcessingResult result) {
		// The modal dialog blocks the caller until it is answered; closing it without a choice
		// counts as No.
		return onEventThread(() -> JOptionPane.showConfirmDialog(frame,
				"Het bestand is verwerkt. De gegevens naar ZorgTTP verzenden?", "Verzenden",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
	}

	@Override
	public int getExitCodeOnAbort() {
		// Declining to send is not an error: the run still exits with 0.
		return 0;
	}

	@Override
	public void showTechError(String text, String cause) {
		onEventThread(() -> {
			JOptionPane.showMessageDialog(frame, text + "\n" + cause, "Technische fout", JOptionPane.ERROR_MESSAGE);
			return null;
		});
	}

	/**
	 * Shows the progress tracker's message and progress.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events come from the thread that changes the tracker, so the update is queued on the
		// event thread. It is not awaited, so processing never waits for painting.
		SwingUtilities.invokeLater(() -> {
			if ("message".equals(event.getPropertyName())) {
				message.setText(String.valueOf(event.getNewValue()));
			} else if ("progress".equals(event.getPropertyName())) {
				// Expects the tracker to fire progress as an Integer.
				progress.setValue((Integer) event.getNewValue());
			} else if ("deterministic".equals(event.getPropertyName())) {
				// A non-deterministic tracker shows a busy bar instead of a value.
				progress.setIndeterminate(!(Boolean) event.getNewValue());
			}
		});
	}

	/**
	 * Shows the summary lines of the run and waits until the user closes the window.
	 */
	public void showSummaryAndWait(String validationResultLine, String sendingResultLine) throws InterruptedException {
		onEventThread(() -> {
			// Stops the busy animation, which may still be running if the last step was not
			// deterministic.
			progress.setIndeterminate(false);
			summary.setText("Validatie: " + validationResultLine + "\nVerzending: " + sendingResultLine);
			return null;
		});
		// Blocks the calling thread until the user closes the window.
		closed.await();
	}

	private static <T> T onEventThread(Callable<T> action) {
		FutureTask<T> task = new FutureTask<T>(action);
		// On the event thread the task runs directly; queuing it and then waiting for it there
		// would wait forever.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
		try {
			return task.get();
		} catch (Exception e) {
			// Failures of the action, and interruptions of the wait, come out as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
