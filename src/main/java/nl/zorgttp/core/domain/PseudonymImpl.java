package nl.zorgttp.core.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A pseudonym as the generators write it, with an optional <code>[drmlabel]</code> in front: classic
 * (prefix of 2, generation, type and 28 characters) or VWS (<code>customer-pdType-pdKind-</code> and 32
 * characters base64).
 */
public class PseudonymImpl implements Pseudonym {
	private static final Pattern LABEL = Pattern.compile("^\\[[a-zA-Z_0-9]+\\]");
	private static final Pattern VWS = Pattern.compile("^([^-\\s]+-[^-\\s]+-[^-\\s]+-)(.{32})$");
	private static final String VWS_EMPTY = "1" + StringUtils.repeat("-", 31);

	private final String prefix;
	private final String value;

	public PseudonymImpl(String pseudonym) {
		// Only a label at the very start is removed, e.g. "[BSN]AB2B…" goes on as "AB2B…".
		String withoutLabel = LABEL.matcher(pseudonym).replaceFirst("");
		Matcher vws = VWS.matcher(withoutLabel);
		if (vws.matches()) {
			prefix = vws.group(1);
			value = vws.group(2);
		} else if (withoutLabel.length() > 28) {
			// The prefix is at most 2 characters. For 32 characters, min(2, 4) gives a 2-character
			// prefix and the last 28 as value. For 29 characters, the prefix is 1 character.
			prefix = withoutLabel.substring(0, Math.min(2, withoutLabel.length() - 28));
			value = withoutLabel.substring(withoutLabel.length() - 28);
		} else {
			prefix = "";
			value = withoutLabel;
		}
	}

	@Override
	public boolean isEmpty() {
		// VWS_EMPTY is "1" and 31 dashes, which is 32 characters like a VWS value.
		return StringUtils.isBlank(value) || VWS_EMPTY.equals(value);
	}

	@Override
	public Object getPrefix() {
		return prefix;
	}
}
