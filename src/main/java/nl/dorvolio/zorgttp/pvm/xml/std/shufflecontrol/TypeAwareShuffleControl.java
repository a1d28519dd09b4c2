/*
 * Shuffles blocks only within runs of consecutive blocks whose record types match, and keeps the
 * order between runs. reorderBlocks cuts the input into runs using getRecordType and sameType.
 * Each run goes either to reorderFilteredBlocks, which uses the inherited random shuffle, or
 * through unchanged when typeEnabled rejects its type. dontTouch and touchOnly set which types get
 * shuffled.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

import org.apache.commons.lang.StringUtils;

public class TypeAwareShuffleControl extends BasicShuffleControl {

    protected List<String> dontTouch = new ArrayList<String>();
    protected List<String> touchOnly = null;

    @Override
    public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
        // Consumes the caller's list: blocks are taken from its front until it is empty.
        List<List<XMLEvent>> reordered = new LinkedList<List<XMLEvent>>();

        while (!blocks.isEmpty()) {
            List<List<XMLEvent>> sameTypeBlocks = new ArrayList<List<XMLEvent>>();
            String currentType = getRecordType(blocks.get(0));

            // The first block always opens the run, and later blocks join while sameType holds
            // against the first block's type. Types A, A, B, A give the runs [A, A], [B] and [A].
            while (!blocks.isEmpty() && (sameTypeBlocks.isEmpty() || sameType(currentType, getRecordType(blocks.get(0))))) {
                sameTypeBlocks.add(blocks.remove(0));
            }

            // Whether a run is shuffled depends only on its first block's type.
            if (typeEnabled(currentType)) {
                reordered.addAll(reorderFilteredBlocks(sameTypeBlocks));
            } else {
                reordered.addAll(sameTypeBlocks);
            }
        }
        return reordered;
    }

    protected boolean isStartOf(XMLEvent event, String tagName) {
        if ((event.isStartElement())) {
            return ((event.asStartElement().getName().getLocalPart().equals(tagName)));
        } else {
            return false;
        }
    }

    /**
     * The type is the "type" attribute of the first start element whose local name is the record
     * tag, or null when that attribute is absent. Each block must contain such an element, since
     * the attribute lookup is called on it.
     */
    protected String getRecordType(List<XMLEvent> block) {
        StartElement record = null;
        Iterator<XMLEvent> iter = block.iterator();
        while (record == null && iter.hasNext()) {
            XMLEvent e = iter.next();
            if (isStartOf(e, GeneralXMLProcessor.RECORD_TAG.getLocalPart())) {
                record = e.asStartElement();
            }
        }

        Attribute typeAttribute = record.getAttributeByName(new QName("type"));
        return (typeAttribute == null ? null : typeAttribute.getValue());
    }

    public boolean sameType(String blockType, String type) {
        return StringUtils.equals(type, blockType);
    }

    /**
     * dontTouch takes precedence over touchOnly; a null touchOnly means every type not in
     * dontTouch is shuffled.
     */
    protected boolean typeEnabled(String recordType) {
        if (dontTouch.contains(recordType)) {
            return false;
        }
        if (touchOnly != null) {
            return touchOnly.contains(recordType);
        }
        return true;
    }

    public void setDontTouch(List<String> dontTouch) {
        this.dontTouch = dontTouch;
    }

    public void setTouchOnly(List<String> touchOnly) {
        this.touchOnly = touchOnly;
    }

    /**
     * Calls the superclass shuffle directly, so it does not come back into this class's
     * reorderBlocks.
     */
    public List<List<XMLEvent>> reorderFilteredBlocks(List<List<XMLEvent>> blocks) {
        return super.reorderBlocks(blocks);
    }
}
