/*
 * Copies the fixed-width file patient.txt to patient_s1.txt in the working directory's unpacked
 * folder, replacing the leading part of each field marked blank with spaces and copying every
 * other byte unchanged. Each line is read as the configured fields in list order, each exactly its
 * declared length, followed by a mandatory CR LF; a short read or any other line ending aborts the
 * whole run. The line and position counters are instance state used only for error messages, reset
 * at the start of each run and of each line.
 */
package nl.dorvolio.zorgttp.pvm.services.blanking;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.UnpackedFileValidator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;

public class FlatFileAnonymizer implements UnpackedFileValidator
{
    private static final int CR = 13;
    private static final int LF = 10;
    private static final byte BLANK_CHARACTER = 32;
    /**
     * Field layout of one line; the sum of the lengths is the number of bytes expected before each
     * CR LF.
     */
    private List<FixedLengthField> fileFields;
    private WorkingDirService workingDirService;
    /**
     * One-based counters reported in error messages; positionInLine advances by each read's byte
     * count.
     */
    private int lineNumber = 1;
    private int positionInLine = 1;

    public void setLineSize(int lineSize)
    {
    }

    public void anonymize() throws TechErrorException
    {
        try
        {
            peroformAnonymization();
        }
        catch (Exception e)
        {
            // Any failure, including a malformed line, surfaces as a TechErrorException carrying
            // the underlying message.
            throw new TechErrorException("Failed to construct patient_s1.txt due to " + e.getMessage(), e);
        }
    }

    /** Makes patient_s1.txt once the delivery is unpacked; rejects nothing (a missing patient.txt is the target check's). */
    @Override
    public String validate(File packedZip, File unpackedDir) throws TechErrorException
    {
        // The existence check uses unpackedDir, while the streams are opened on paths built from
        // the working directory service.
        if (new File(unpackedDir, "patient.txt").exists())
        {
            anonymize();
        }
        // Returns null in both cases, so this validator never rejects a delivery itself.
        return null;
    }

    private void peroformAnonymization() throws Exception
    {
        lineNumber = 1;
        InputStream in = createInputStream();
        OutputStream out = createOutputStream();

        try
        {
            createAnonymousFile(in, out);
        }
        finally
        {
            // Both streams are closed whether or not the copy succeeded; a failure leaves a partly
            // written patient_s1.txt behind.
            in.close();
            out.close();
        }
    }

    private void createAnonymousFile(InputStream in, OutputStream out) throws Exception
    {
        boolean hasNextLine = true;
        while (hasNextLine == true)
        {
            // Loops until processLine reports end of file, so the input must hold at least one
            // full line; an empty file fails on the first field read.
            hasNextLine = !processLine(in, out);
        }
    }

    // returns true when the end of the file has been reached after this line
    private boolean processLine(InputStream in, OutputStream out) throws Exception
    {
        positionInLine = 1;
        for (FixedLengthField field : fileFields)
        {
            transformField(field, in, out);
        }

        boolean endOfFile = processEndOfLine(in, out);
        lineNumber++;
        return endOfFile;
    }

    private void transformField(FixedLengthField field, InputStream in, OutputStream out) throws Exception
    {
        byte[] content = new byte[field.getLength()];

        int bytesRead = in.read(content);
        positionInLine += bytesRead;

        // A read shorter than the field length means the line ended early; every field must be
        // present in full.
        if (bytesRead != field.getLength())
        {
            throw new Exception("Unexpected file end at position: " + positionInLine + " line: " + lineNumber
                + " while parsing field: " + field.getBeanName());
        }

        if (field.isBlank())
        {
            content = blank(content, field);
        }
        out.write(content);
    }

    private byte[] blank(byte[] content, FixedLengthField field)
    {
        // Example: a field of length 10 with 4 characters to keep gives index 6, so bytes 0 to 5
        // become spaces and bytes 6 to 9 are copied; keeping 0 blanks the whole field and keeping
        // 10 or more blanks nothing.
        int stopBlankingIndex = content.length - field.getCharactersToKeep();
        byte[] blankedContent = new byte[content.length];

        for (int i = 0; i < content.length; i++)
        {
            if (i < stopBlankingIndex)
            {
                blankedContent[i] = BLANK_CHARACTER;
            }
            else
            {
                blankedContent[i] = content[i];
            }
        }

        return blankedContent;
    }

    private boolean processEndOfLine(InputStream in, OutputStream out) throws IOException, Exception
    {
        // The byte right after the last field must be CR, otherwise the line is longer than the
        // field layout allows.
        int c = in.read();
        if (c == CR)
        {
            out.write(c);
        }
        else
        {
            throw new Exception("Line: " + lineNumber + " contained additional data after position: " + positionInLine
                + ". Expected CR/LF.");
        }

        c = in.read();
        if (c == LF)
        {
            out.write(c);
        }
        else
        {
            throw new Exception("Line: " + lineNumber + " LF did not follow CR. CR/LF ending is mandatory.");
        }

        // After a complete CR LF the next byte decides whether another line follows, so the last
        // line must also end in CR LF.
        return isEndOfFile(in);
    }

    private boolean isEndOfFile(InputStream in) throws IOException
    {
        final int markLengthForCRLF = 2;
        // The mark lets the peeked byte be pushed back so the next line's first field still starts
        // at it; this needs a stream that supports mark, which the buffered input provides.
        in.mark(markLengthForCRLF);
        int c = in.read();
        if (c == -1)
        {
            return true;
        }
        in.reset();
        return false;
    }

    private OutputStream createOutputStream() throws IOException
    {
        // Built from the service's string form; createNewFile leaves an existing file in place and
        // the FileOutputStream then truncates it.
        String outFileName = workingDirService + "/unpacked/patient_s1.txt";
        File outFile = new File(outFileName);
        outFile.createNewFile();

        return new FileOutputStream(outFile);
    }

    private InputStream createInputStream() throws IOException
    {
        String inFileName = workingDirService + "/unpacked/patient.txt";
        File inFile = new File(inFileName);

        FileInputStream in = new FileInputStream(inFile);
        // buffered so that mark/reset in isEndOfFile is supported
        return new BufferedInputStream(in);
    }

    public void setFileFields(List<FixedLengthField> fileFields)
    {
        this.fileFields = fileFields;
    }

    public void setWorkingDirService(WorkingDirService workingDirService)
    {
        this.workingDirService = workingDirService;
    }
}
