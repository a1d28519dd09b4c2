/*
 * Holds one fixed-length field's text, trimmed when the definition asks for it, and turns it into
 * StAX events in two forms. asPseudonymEvents wraps the value in a sourceValue element whose label
 * attribute is the tag, plus any custom attributes. asDataEvents uses the tag itself as the
 * element name, dropping a built-in: prefix. Both return no events for ignored fields or an empty
 * tag, and otherwise end with a newline characters event.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

public class ParsedField {
    public String value;
    public FixedLengthField field;

    public ParsedField(String value, FixedLengthField field) {
        this.field = field;
        if (field.isTrim()) {
            this.value = value.trim();
        } else {
            this.value = value;
        }
    }

    List<XMLEvent> asPseudonymEvents(XMLEventFactory factory) {
        if (field.isIgnore()) {
            return Collections.emptyList();
        }
        List<XMLEvent> result = new ArrayList<XMLEvent>();
        if (!field.getTag().equals("")) {
            final List<Attribute> atts = createCustomAttributeList(factory);
            atts.add(factory.createAttribute("label", field.getTag()));
            // The null namespace iterator means the element declares no namespaces.
            result.add(factory.createStartElement(new QName("sourceValue"), atts.iterator(), null));
            result.add(factory.createCharacters(value));
            result.add(factory.createEndElement(new QName("sourceValue"), null));
            result.add(factory.createCharacters("\n"));
        }
        return result;
    }

    private List<Attribute> createCustomAttributeList(XMLEventFactory factory) {
        // A null attribute map yields an empty but mutable list, so the caller can still append
        // the label attribute.
        List<Attribute> atts = new ArrayList<Attribute>();
        if (field.getAttributes()!=null) {
            for (Map.Entry<String,String> entry : field.getAttributes().entrySet()) {
                atts.add(factory.createAttribute(entry.getKey(), entry.getValue()));
            }
        }
        return atts;
    }

    List<XMLEvent> asDataEvents(XMLEventFactory factory) {
        if (field.isIgnore()) {
            return Collections.emptyList();
        }
        List<XMLEvent> result = new ArrayList<XMLEvent>();
        String tag = field.getTag();
        if (!tag.equals("")) {
            // Example: tag built-in:naam becomes element naam, while any other tag is used
            // unchanged as the element's local name.
            if (tag.startsWith("built-in:")) {
                tag = tag.substring("built-in:".length());
            }
            result.add(factory.createStartElement(new QName(tag), null, null));
            result.add(factory.createCharacters(value));
            result.add(factory.createEndElement(new QName(tag), null));
            // The trailing newline puts each field element on its own line in the written XML.
            result.add(factory.createCharacters("\n"));
        }
        return result;
    }

}
