package netapp.manage;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.SAXException;

public class NaElementFactory {
	/**
	 * Constructs a tree of <code>NaElement</code> objects from the
	 * string representation.
	 */
	public static NaElement fromString(String string)
			throws SAXException, IOException {
		// A null string throws NullPointerException here, before any parsing starts.
		return NaParser.parseTree(new StringReader(string));
	}

}
