package ch.draveren.parser;

import android.util.Xml;

import ch.draveren.domain.DanceInstructor;
import ch.draveren.domain.SchoolAddress;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a <data> root holding a <tanzlehrer_list> of <tanzlehrer> into DanceInstructor objects.
 */
public class DanceInstructorsParser extends Parser {

	public DanceInstructorsParser() {
		super(null);
	}

	public List<DanceInstructor> parse(InputStream in) throws XmlPullParserException, IOException, ParseException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Names are matched as written, without namespace handling.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, "UTF-8");
			// Moves to the root element, which readXml requires to be <data>.
			parser.nextTag();
			return readXml(parser);
		} finally {
			// Closed even when parsing throws.
			in.close();
		}
	}

	private List<DanceInstructor> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		parser.require(XmlPullParser.START_TAG, ns, "data");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("tanzlehrer_list")) {
				// Only the first list is read, and nothing after it.
				return readDanceInstructors(parser);
			} else {
				skip(parser);
			}
		}

		// Null, not an empty list, when <data> has no list.
		return null;
	}


	private List<DanceInstructor> readDanceInstructors(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		List<DanceInstructor> result = new ArrayList<DanceInstructor>();

		parser.require(XmlPullParser.START_TAG, ns, "tanzlehrer_list");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("tanzlehrer")) {
				DanceInstructor di = readDanceInstructor(parser);
				result.add(di);				
			} else {
				skip(parser);
			}
		}

		return result;
	}

	private DanceInstructor readDanceInstructor(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		parser.require(XmlPullParser.START_TAG, ns, "tanzlehrer");

		DanceInstructor di = new DanceInstructor();

		// Fields missing from the XML stay unset. A repeated tag overwrites the earlier value.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("vorname")) {
				di.setFirstName(readSimpleTag(parser, "vorname"));
			} else if (name.equals("nachname")) {
				di.setLastName(readSimpleTag(parser, "nachname"));
			} else if (name.equals("schule_name")) {
				di.setSchoolName(readSimpleTag(parser, "schule_name"));
			} else if (name.equals("schule_address")){
				// The address has its own loop, ending at </schule_address>.
				di.setAddress(this.getAddress(parser));
			} else {
				skip(parser);
			}
		}

		return di;
	}
	
	private SchoolAddress getAddress(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "schule_address");

		SchoolAddress address = new SchoolAddress();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("strasse")) {
				address.setStrasse(readSimpleTag(parser, "strasse"));
			} else if (name.equals("plz")) {
				address.setPlz(readSimpleTag(parser, "plz"));
			} else if (name.equals("ort")) {
				address.setOrt(readSimpleTag(parser, "ort"));
			} else if (name.equals("kanton")) {
				address.setKanton(readSimpleTag(parser, "kanton"));
			} else {
				skip(parser);
			}
		}

		return address;		
		
	}
}
