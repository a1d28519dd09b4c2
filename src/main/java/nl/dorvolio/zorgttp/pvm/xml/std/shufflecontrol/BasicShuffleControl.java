/*
 * Puts a list of XML event blocks into random order with a SecureRandom, by default the shared
 * singleton; a generator can be chosen by algorithm name instead.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SecureRandomSingleton;

public class BasicShuffleControl implements ShuffleControl {
    private SecureRandom random = SecureRandomSingleton.getInstance();

    @Override
    public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
        // Shuffles a new list so the caller's list keeps its order; the inner block lists are
        // shared, not copied.
        List<List<XMLEvent>> result = new ArrayList<List<XMLEvent>>(blocks.size());
        result.addAll(blocks);
        Collections.shuffle(result, random);
        return result;
    }

    public void setSecureRandomAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no provider supplies the name, and the previous
        // generator stays in place.
        random = SecureRandom.getInstance(algorithm);
    }
}
