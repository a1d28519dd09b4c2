/*
 * Caps how many seen values the uniqueness check remembers. Once the cap is passed, the oldest
 * inserted values are evicted and counted. An optional, configurable description then reports that
 * the limit was reached.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.palga;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Max sized, insertion ordered version of @{@link UniqByMapValidator}
 * <p/>When the maximum is exceeded the eldest entries are dropped, so
 * duplicates of dropped values are no longer detected.
 */
public class UniqByMapMaxSizedValidator extends UniqByMapValidator {

	private int maxEntries = 2500;
	private long droppedEntries = 0;

	private int codeTooMany;

	private String messageTooManyEntries;

	private boolean tooManyFatal = true;

	public UniqByMapMaxSizedValidator() {
		// The map calls removeEldestEntry after each put of a new key. With maxEntries 2500, the
		// 2501st distinct value evicts the first one and raises droppedEntries to 1. At most one
		// entry is removed per put.
		this.values = new LinkedHashMap<String, Object>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				if (size() > maxEntries) {
					droppedEntries++;
					return true;
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * this() must run first so the bounded map exists; the limit is read on every put rather than
	 * stored in the map.
	 */
	public UniqByMapMaxSizedValidator(int maxEntries) {
		this();
		setMaxEntries(maxEntries);
	}

	/**
	 * Lowering the limit does not shrink the map at once. Each later insertion removes only one
	 * eldest entry.
	 */
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	@Override
	protected ValidationDescription validateValue(final String value, final String sourceRef,
			final String additionalSourceRef) {
		// The superclass call inserts the value, which may trigger an eviction before the counter
		// is checked.
		ValidationDescription v = super.validateValue(value, sourceRef, additionalSourceRef);
		// report only on the first dropped entry
		if (this.droppedEntries == 1) {
			ValidationDescription tooMany = handleTooManyEntries(sourceRef);
			// A duplicate error from the superclass takes precedence. The too-many description is
			// used only when the value itself passed. It keeps being offered on every call until a
			// second eviction moves the counter past 1.
			if (v == null && tooMany != null) {
				v = tooMany;
			}
		}
		return v;
	}

	protected ValidationDescription handleTooManyEntries(String sourceRef) {
		// Without a message the limit check is off and null is returned.
		if (this.messageTooManyEntries != null) {
			return this.factory.create(this.codeTooMany, this.fieldName, this.messageTooManyEntries,
					String.valueOf(this.maxEntries), sourceRef, this.tooManyFatal, null);
		}
		return null;
	}

	public void setCodeTooMany(final int codeTooMany) {
		this.codeTooMany = codeTooMany;
	}

	public void setMessageTooManyEntries(final String messageTooManyEntries) {
		this.messageTooManyEntries = messageTooManyEntries;
	}

	public void setTooManyFatal(final boolean tooManyFatal) {
		this.tooManyFatal = tooManyFatal;
	}

	public void reset() {
		super.reset();
		// Clearing the counter lets the next run report the limit again.
		this.droppedEntries = 0;
	}

}
