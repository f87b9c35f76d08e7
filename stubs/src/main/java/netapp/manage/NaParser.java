// Replacement for the controller client SDK's XML parser (netapp.manage), written from its
// caller NaElementFactory: builds an NaElement tree with the JDK's SAX parser, keeping
// attributes. External DTDs named by a DOCTYPE are not fetched.
package netapp.manage;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NaParser {

	public static NaElement parseTree(Reader reader) throws SAXException, IOException {
		final Deque<NaElement> open = new ArrayDeque<NaElement>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		final NaElement[] root = new NaElement[1];
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				NaElement element = new NaElement(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					element.setAttr(attributes.getQName(i), attributes.getValue(i));
				}
				if (open.isEmpty()) {
					root[0] = element;
				} else {
					open.peek().addChildElem(element);
				}
				open.push(element);
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (!texts.isEmpty()) {
					texts.peek().append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				NaElement element = open.pop();
				String text = texts.pop().toString();
				// the layout whitespace between child elements is no content
				element.setContent(element.hasChildren() ? text.trim() : text);
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(new InputSource(reader), handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return root[0];
	}
}
