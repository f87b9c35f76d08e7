// Replacement for the controller client SDK's XML element (netapp.manage), written from its
// callers in 003_com and 001_mobius: a name, attributes, text content and child elements.
// toString() gives the element's escaped XML, which is sent as the request body and parsed
// back by NaParser.
package netapp.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NaElement {
	private final String name;
	private String content;
	private final Map<String, String> attrs = new LinkedHashMap<String, String>();
	private final List<NaElement> children = new ArrayList<NaElement>();

	public NaElement(String name) {
		this(name, "");
	}

	public NaElement(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAttr(String attrName) {
		return attrs.get(attrName);
	}

	void setAttr(String attrName, String value) {
		attrs.put(attrName, value);
	}

	public void addNewChild(String childName, String childContent) {
		addChildElem(new NaElement(childName, childContent));
	}

	public void addChildElem(NaElement child) {
		children.add(child);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The live list of child elements, in document order; empty when there are none. */
	public List<NaElement> getChildren() {
		return children;
	}

	/** The first child with this name, or null. */
	public NaElement getChildByName(String childName) {
		for (NaElement child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** The content of the first child with this name, or null when there is no such child. */
	public String getChildContent(String childName) {
		NaElement child = getChildByName(childName);
		return child == null ? null : child.content;
	}

	public int getChildIntValue(String childName, int defaultValue) {
		try {
			return Integer.parseInt(getChildContent(childName).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public long getChildLongValue(String childName, long defaultValue) {
		try {
			return Long.parseLong(getChildContent(childName).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, null, 0);
		return sb.toString();
	}

	/** The XML with one element a line, each level indented by one more indent. */
	public String toPrettyString(String indent) {
		StringBuilder sb = new StringBuilder();
		write(sb, indent, 0);
		return sb.toString();
	}

	private void write(StringBuilder sb, String indent, int depth) {
		if (indent != null) {
			sb.append(indent.repeat(depth));
		}
		sb.append('<').append(name);
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		}
		sb.append('>');
		if (content != null) {
			sb.append(escape(content));
		}
		if (!children.isEmpty()) {
			if (indent != null) {
				sb.append('\n');
			}
			for (NaElement child : children) {
				child.write(sb, indent, depth + 1);
			}
			if (indent != null) {
				sb.append(indent.repeat(depth));
			}
		}
		sb.append("</").append(name).append('>');
		if (indent != null) {
			sb.append('\n');
		}
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
