/*
 * Holds what the XML pull parsers share: an optional Context and helpers that move the parser over
 * one element. Each helper expects the parser on a start tag and leaves it on the matching end
 * tag. A subclass's read loop can therefore call next() after any of them and carry on with the
 * next sibling.
 */
package ch.draveren.parser;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML pull parsers. It holds the context, which may be null for parsers that neither
 * save a version nor read resources, and the helpers that every parser uses to read and skip
 * elements.
 */
public class Parser {

	/**
	 * Namespace passed to require and getAttributeValue. The parsers turn namespace processing
	 * off, so it is always null.
	 */
	protected static final String ns = null;

	/**
	 * Set once in the constructor and only read through getContext.
	 */
	private Context context;

	/**
	 * @param context The context, or null when the parser needs none
	 */
	public Parser(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Given a pull parser with the focus on the start tag of a simple element, returns the text
	 * inside it, or "" when the element is empty. Text and CDATA sections are returned together
	 * as one string, without trimming.
	 * <p/>
	 * After this method returns, the parser points to the end tag of the element. An element that
	 * holds child elements throws XmlPullParserException.
	 *
	 * @param parser The parser
	 * @param tag The name of the element
	 * @return The text of the element
	 */
	protected String readSimpleTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String result = "";
		// next() moves past the start tag. An empty element gives END_TAG at once and keeps the ""
		// result; otherwise the text is read and nextTag() steps on to the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		// Checks that the parser ended on this element's end tag. If a child element came first,
		// require throws instead of returning partial text.
		parser.require(XmlPullParser.END_TAG, ns, tag);
		return result;
	}

	/**
	 * Given a pull parser with the focus on a start tag, skips that element together with
	 * everything inside it, nested elements included.
	 * <p/>
	 * After this method returns, the parser points to the matching end tag.
	 *
	 * @param parser The parser
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// A caller on any other event would make the depth count start from the wrong element.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("skip needs the parser on a start tag");
		}
		// Counts nesting depth: each start tag goes one level down, each end tag one level up.
		// The element is done when the depth is back to zero.
		int depth = 1;
		while (depth != 0) {
			// Text and any other event leave the depth unchanged. For example, starting on <a> in
			// <a><b/></a>: <b> gives 2, </b> gives 1, </a> gives 0, and the loop stops on </a>.
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				// A truncated document must not keep this loop asking for more events.
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
	}

	/**
	 * Returns the "lang" attribute of the element whose start tag the parser is on, for example
	 * "de" or "fr". An element without it gives "", so startsWith checks on the result do not
	 * throw and simply find no match.
	 *
	 * @param parser The parser
	 * @return The language of the element, or ""
	 */
	protected String getLang(XmlPullParser parser) {
		// Because the parsers turn namespaces off, the attribute is found by its plain name.
		String lang = parser.getAttributeValue(ns, "lang");
		return lang == null ? "" : lang;
	}
}
