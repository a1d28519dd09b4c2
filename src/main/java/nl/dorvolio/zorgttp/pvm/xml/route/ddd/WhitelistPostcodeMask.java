/*
 * Masks postcodes against a whitelist read from a classpath resource when the class loads. Spaces
 * are removed and the first four characters are looked up in the list. A listed postcode keeps its
 * first four characters, and the rest becomes '#'. An unlisted one is replaced by "######". The
 * class also reports the whitelist size into a report context.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WhitelistPostcodeMask extends WhitelistMask implements ReportContributor {

    private static Logger logger = Logger.getLogger(WhitelistPostcodeMask.class);
    private static final String REPORT_SIZE = "whitelistPostcodeSize";

    /**
     * This list is static and shared by every instance, but each instance builds its own lookup
     * set from it.
     */
    private static final List<String> whiteList = readPostCodeWhiteList();
    private BlankingMask keepFourDigits = new BlankingMask();

    public WhitelistPostcodeMask() {
        keepFourDigits.setCharactersToKeep(4);
        keepFourDigits.setKeepDirection(BlankDirection.KEEP_LEFTMOST);
        keepFourDigits.setBlanks("#");

        setMasked("######");
        setList(whiteList);
    }

    @Override
    protected String normalize(String value) {
        if (value != null) {
            // For example, "1234 AB" becomes "1234AB" and then the key "1234".
            return cropToFour(value.replaceAll(" +", ""));
        }
        return value;
    }

    private String cropToFour(String value) {
        String s = value;
        if (s.length() > 4) s = s.substring(0, 4);
        return s;
    }

    @Override
    protected String mask(String value, boolean pass, String mask) {
        // The blanking runs on the original value, so "1234 AB" passes as "1234###" and keeps its
        // full length of seven.
        return pass ? keepFourDigits.apply(value) : mask;
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        // Before the first lookup this counts raw list lines, and afterwards it counts unique
        // entries.
        reportContext.put(REPORT_SIZE, getSize());
        return REPORT_SIZE;
    }

    private static ArrayList<String> readPostCodeWhiteList() {
        ArrayList<String> whiteListedPostCodes = new ArrayList<>();
        String postCodeResourceName = "/postcode-whitelist.txt";

        try (InputStream resourceAsStream = WhitelistPostcodeMask.class.getResourceAsStream(postCodeResourceName)) {
            try (BufferedReader postcodeReader = new BufferedReader(new InputStreamReader(resourceAsStream))) {
                String line;
                while ((line = postcodeReader.readLine()) != null) {
                    // Lines starting with '#' are treated as comments and skipped, blank lines are
                    // skipped, and every other line is trimmed.
                    if (!line.startsWith("#") && StringUtils.isNotBlank(line)) {
                        whiteListedPostCodes.add(line.trim());
                    }
                }
            }
        } catch (IOException e) {
            // After an IOException the list holds only the lines read so far. If it is empty,
            // every value gets masked.
            logger.error("Could not load whitelisted postcodes from classpath reasource " + postCodeResourceName);
        }
        return whiteListedPostCodes;
    }
}
