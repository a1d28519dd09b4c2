/*
 * Picks the target file by a fixed name inside the given directory and does not check whether that
 * file exists.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;

public class FixedTargetFileStrategy implements TargetFileSelectionStrategy {
    private String targetFileName;

    @Override
    public File findTargetFile(File directory) {
        // setTargetFileName must be called first, because a null child name makes the File
        // constructor throw NullPointerException.
        return new File(directory,targetFileName);
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }


}
