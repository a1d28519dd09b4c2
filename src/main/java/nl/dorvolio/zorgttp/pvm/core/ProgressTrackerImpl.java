/*
 * Holds the progress of a run and forwards each change of message, progress, deterministic or
 * finished to its listeners as a PropertyChangeEvent. The event is fired on the thread that calls
 * the setter. PropertyChangeSupport drops events whose old and new values are equal and non-null,
 * so repeating the same message or progress notifies no one.
 */
package nl.dorvolio.zorgttp.pvm.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The progress of a run; the display listens to its properties "message", "progress",
 * "deterministic" and "finished".
 */
public class ProgressTrackerImpl implements ProgressTracker {
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private boolean deterministic;
	private String message;
	/**
	 * Changing maxProgress fires no event, so listeners must read it through getMaxProgress; it
	 * starts at 100.
	 */
	private int maxProgress = 100;
	private int progress;
	private boolean finished;
	private boolean finishingAllowed = true;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	@Override
	public void setDeterministic(boolean deterministic) {
		boolean old = this.deterministic;
		this.deterministic = deterministic;
		listeners.firePropertyChange("deterministic", old, deterministic);
	}

	@Override
	public boolean isDeterministic() {
		return deterministic;
	}

	@Override
	public void setMessage(String message) {
		String old = this.message;
		this.message = message;
		listeners.firePropertyChange("message", old, message);
	}

	@Override
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	@Override
	public int getMaxProgress() {
		return maxProgress;
	}

	@Override
	public void setProgress(int progress) {
		int old = this.progress;
		this.progress = progress;
		listeners.firePropertyChange("progress", old, progress);
	}

	@Override
	public void setFinished(boolean finished) {
		// A call made while finishing is not allowed is dropped, not remembered: the finished
		// state must be set again once finishing is allowed.
		if (finishingAllowed) {
			boolean old = this.finished;
			this.finished = finished;
			listeners.firePropertyChange("finished", old, finished);
		}
	}

	@Override
	public void setFinishingAllowed(boolean finishingAllowed) {
		this.finishingAllowed = finishingAllowed;
	}
}
