/*
 * Finds encrypted values in a block of text, swaps each for a numbered placeholder, and later puts
 * decrypted text or the original value back. The constructor runs the scan to completion; each
 * found value is kept in tresValues under a "tres:N" key and its text becomes "{{_tres:N}}".
 * decrypt then drains tresValues in size-limited batches, pushing each batch through a fresh
 * record context from the factory. Values that fail are restored unchanged, and the first error
 * text and any exception are kept for the caller; toString returns the resulting text.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.services.tres.TresRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

import org.apache.commons.lang3.StringUtils;

class TresText {
	private String data;
	private int count = 0;
	private int startPos = 0;
	/**
	 * Insertion order matters: snipBatch always takes the earliest keys first.
	 */
	private Map<String, String> tresValues = new LinkedHashMap<>();
	private Throwable thrown = null;
	private String firstError = null;

	TresText(String data) {
		this.data = data;
		while (findAndReplaceTresValue()) {
			// each call replaces the next TRES value with an anchor
		}
	}

	boolean findAndReplaceTresValue() {
		// Values start with "3::"; startPos skips past the placeholder written on the previous
		// pass.
		int start = StringUtils.indexOf(data, "3::", startPos);
		if (start < 0) {
			return false;
		}
		// A value that does not run to its full length returns -1 here, which also ends the
		// constructor loop, so no later value is scanned.
		int last = endOfTresValue(data, start);
		if (last < 0) {
			return false;
		}

		String tres = data.substring(start, last);
		// StringUtils.replace swaps every occurrence, so identical values all share the first
		// placeholder.
		data = StringUtils.replace(data, tres, anchor(count));
		tresValues.put("tres:" + count, tres);
		count++;
		// The placeholder begins at start, so start + 5 lands inside it and past its opening
		// "{{_tr".
		startPos = start + 5;

		return true;
	}

	/**
	 * The value is "3::" then three "::"-ended parts then 44 characters. For "3::a::b::c::" plus
	 * 44 characters the separators sit at 4, 7 and 10, so the end is 12 + 44 = 56.
	 */
	int endOfTresValue(String data, int start) {
		int last = StringUtils.indexOf(data, "::", start + 3);
		if (last < 0) {
			return last;
		}
		last = StringUtils.indexOf(data, "::", last + 2);
		if (last < 0) {
			return last;
		}
		last = StringUtils.indexOf(data, "::", last + 2);
		if (last < 0) {
			return last;
		}
		last += 2;
		last += 44;
		if (last > data.length()) {
			return -1;
		}
		return last;
	}

	boolean decrypt(TresRecordContextFactory factory, int batchSize) {
		boolean success = true;
		while (!tresValues.isEmpty()) {
			// The recursive call is written first so that a failed batch does not short-circuit
			// the rest. Each pass removes at least one entry only when batchSize is positive.
			success = decrypt(factory, snipBatch(batchSize)) && success;
		}
		return success;
	}

	boolean decrypt(TresRecordContextFactory factory, Map<String, String> batch) {
		final PseudonimizationRecordContext ctx = factory.createRecordContext();
		for (Map.Entry<String, String> e : batch.entrySet()) {
			ctx.setValue(e.getKey(), e.getValue());
		}
		boolean localError = false;
		try {
			for (String key : batch.keySet()) {
				String plain = ctx.getValue(key);
				// A context error marker restores the original value rather than showing the
				// marker in the text.
				if (plain.startsWith("[TRES-ERROR:")) {
					if (firstError == null) {
						firstError = plain;
					}
					data = StringUtils.replace(data, anchor(key), batch.get(key));
					localError = true;
					continue;
				}
				if (isDecryptionSuccessfull(batch.get(key), plain)) {
					data = StringUtils.replace(data, anchor(key), plain);
				} else {
					String r;
					// The retry only runs for multi-value batches; a lone value has already had
					// its single attempt.
					if (batch.size() > 1 && (r = retrySingleValue(factory, batch.get(key))) != null) {
						data = StringUtils.replace(data, anchor(key), r);
					} else {
						if (firstError == null) {
							firstError = plain;
						}
						data = StringUtils.replace(data, anchor(key), batch.get(key));
						localError = true;
					}
				}
			}
			return !localError;
		} catch (Exception e) {
			// On an exception, placeholders already filled stay filled; only the ones still
			// present get their original value back.
			thrown = e;
			for (String key : batch.keySet()) {
				data = StringUtils.replace(data, anchor(key), batch.get(key));
			}
			return false;
		}
	}

	/**
	 * Returns null when the context hands the input back unchanged or throws; otherwise it returns
	 * the decrypted text.
	 */
	String retrySingleValue(TresRecordContextFactory factory, String tresValue) {
		String label = "tres:retry";
		PseudonimizationRecordContext ctx = factory.createRecordContext();
		ctx.setValue(label, tresValue);
		try {
			String plain = ctx.getValue(label);
			if (tresValue.equals(plain)) {
				return null;
			} else {
				return plain;
			}
		} catch (Exception e) {
			return null;
		}
	}

	boolean isDecryptionSuccessfull(String tresValue, String plain) {
		// A failure is only recognised as the exact input coming back.
		if (plain.startsWith("3::") && plain.equals(tresValue)) {
			return false;
		}
		return true;
	}

	/**
	 * Batches are capped by total value length, not by count, and may overshoot by the last value.
	 * With max 100 and three 56-character values, the batches hold two values (56, then 112) and
	 * then one.
	 */
	Map<String, String> snipBatch(int max) {
		final Map<String, String> batch = new LinkedHashMap<>();
		for (int size = 0; !tresValues.isEmpty() && size < max;) {
			Map.Entry<String, String> entry = tresValues.entrySet().iterator().next();
			batch.put(entry.getKey(), entry.getValue());
			size += tresValues.remove(entry.getKey()).length();
		}
		return batch;
	}

	private String anchor(int index) {
		return anchor("tres:" + index);
	}
	private String anchor(String name) {
		return "{{_" + name + "}}";
	}

	public Throwable getThrown() {
		return thrown;
	}

	public String getFirstError() {
		return firstError;
	}

	@Override
	public String toString() {
		return data;
	}

	public int getCount() {
		return count;
	}
}
