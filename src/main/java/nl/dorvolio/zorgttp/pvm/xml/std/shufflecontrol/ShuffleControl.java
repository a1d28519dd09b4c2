/*
 * Contract for returning a reordering of XML event blocks, where each block is one list of events.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.List;

import javax.xml.stream.events.XMLEvent;

public interface ShuffleControl {
    public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks);
}
