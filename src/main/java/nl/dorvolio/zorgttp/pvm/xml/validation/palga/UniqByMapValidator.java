package nl.dorvolio.zorgttp.pvm.xml.validation.palga;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

/**
 * Validate if a field is unique by remembering every value seen
 * <p/> Not suited for huge files / many entries
 * <p/>Uses the @{@link Map#containsKey(Object)} to check for unique values
 */
public class UniqByMapValidator extends SingleValueValidator {

	protected Map<String, Object> values = new HashMap<>();

	@Override
	protected ValidationDescription validateValue(final String value, final String sourceRef,
			final String additionalSourceRef) {
		// Null values are never reported as duplicates. Only keys are checked; the stored
		// sourceRef belongs to the first occurrence and is never overwritten.
		if (value != null && this.values.containsKey(value)) {
			return createError(value, sourceRef, additionalSourceRef);
		} else {
            this.values.put(value, sourceRef);
			return null;
		}
	}

	public void reset() {
		// Clearing keeps the same map, so a subclass's map and its eviction rule stay in place.
		if (this.values != null) {
			this.values.clear();
		}
	}

}
