/*
 * Decides whether a start element matches a small XPath-like expression, given its ancestors. The
 * constructor parses the expression once into one acceptor. "*" accepts any element, and a single
 * relative name compares the element's QName. Anything else becomes a path that is matched step by
 * step against the ancestor list, which is read with the root first.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

class ElementSelector {
	private Acceptor acceptor = new Acceptor();
	public ElementSelector(String expr) {
		// Without a leading "/" the expression is relative, as with "//"; a single "/" anchors the
		// path at the root.
		boolean relative = true;
		if (expr.startsWith("//")) {
			relative = true; // walk down tree at every depth matching
			expr = expr.substring(2);
		} else if (expr.startsWith("/")) {
			relative = false; // walk down tree at child-level: as an xpath
			expr = expr.substring(1);
		}
		if ("*".equals(expr)) {
			acceptor = new AcceptAll();
		} else {
			final String[] nodes = expr.split("/");
			// new QName(localname) has no namespace, and QName equality also compares the
			// namespace URI, so a namespaced element with that local name does not match.
			if (nodes.length == 1 && relative) {
				// //data matches any descendant <data> node
				acceptor = new EqualQName(nodes[0]);
			} else {
				acceptor = new XPathMatch(nodes, relative);
			}
		}
	}
	public boolean accept(StartElement node, List<StartElement>ancestors) {
		return acceptor.accept(node, ancestors);
	}
	private static class Acceptor {
		public boolean accept(StartElement node, List<StartElement>ancestors) {
			return false;
		}
	}
	private static class AcceptAll extends Acceptor {
		@Override
		public boolean accept(StartElement node, List<StartElement>ancestors) {
			return true;
		}
	}
	private static class EqualQName extends Acceptor {
		private QName tag;
		public EqualQName(String localname) {
			this(new QName(localname));
		}
		public EqualQName(QName n) {
			super();
			tag = n;
		}
		@Override
		public boolean accept(StartElement node, List<StartElement>ancestors) {
			return tag.equals(node.getName());
		}
	}
	private static class XPathMatch extends Acceptor {
		String[] names; boolean fromRoot = false;
		public XPathMatch(String[] nodes, boolean relative) {
			super();
			this.names = nodes;
			this.fromRoot = !relative;
		}
		@Override
		public boolean accept(StartElement node, List<StartElement>ancestors) {
			// Ancestors are checked nearest first, and each must equal the next name from the end
			// or "*". A mismatch rejects at once, so the steps must be direct parents. For
			// example, "/a/b" accepts b with ancestors [a] only. The last name is compared
			// literally, so "*" acts as a wildcard only for ancestor steps.
			if (node.getName().getLocalPart().equals(names[names.length-1])) {
				int matchCount = 1;
				final List<StartElement> reversedAncestors = new ArrayList<StartElement>();
				reversedAncestors.addAll(ancestors);
				Collections.reverse(reversedAncestors);
				if (matchCount == names.length) {
					return fromRoot? ancestors.size() == 0 :true;
				}
				for (StartElement a : reversedAncestors) {
					if (matchCount < names.length) {
						final String toMatch = names[names.length-matchCount-1];
						if (toMatch.equals("*") || a.getName().getLocalPart().equals(toMatch)) {
							matchCount++;
						} else {
							return false;
						}
					}
					if (matchCount == names.length) {
						// matchCount includes the node itself, ancestors do not
						return fromRoot? reversedAncestors.size() == matchCount - 1 :true;
					}
				}
			}
			return false;
		}
	}
}
