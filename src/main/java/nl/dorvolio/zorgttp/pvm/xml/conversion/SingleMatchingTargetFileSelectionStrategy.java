/*
 * Selects the single regular file in a directory whose full path matches a regular expression.
 * When several match, it logs every hit and throws MultipleMatchesException. With no match it
 * returns a path built from the pattern itself, which the caller then finds missing.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.FileFilter;

import org.apache.log4j.Logger;

public class SingleMatchingTargetFileSelectionStrategy implements TargetFileSelectionStrategy {

    private static final Logger LOGGER = Logger.getLogger(SingleMatchingTargetFileSelectionStrategy.class);

    private String pattern = ".*";
    private FileFilter filter = new RegexFileFilter();

    public SingleMatchingTargetFileSelectionStrategy() {

    }

    @Override
    public File findTargetFile(File directory) throws MultipleMatchesException {
        File[] targets = directory.listFiles(filter);
        if (targets.length == 1) {
            return targets[0];
        } else if (targets.length > 1) {
            logMatches(targets);
            throw new MultipleMatchesException("The expression has more than one match");
        } else {
            return new File(directory, pattern);
        }
    }

    private void logMatches(File[] targets) {
        LOGGER.error("The expression matches multiple files in the zipfile");
        for (File target : targets) {
            LOGGER.error(target.getAbsolutePath());
        }

    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * After replacing the filter, pattern is used only for the no-match fallback path.
     */
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    private class RegexFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Matches the whole path string rather than just the file name, so a pattern such as
            // .*\.xml is needed. The filter reads the current pattern on each call.
            return pathname.isFile() && pathname.getPath().matches(pattern);
        }
    }

}
