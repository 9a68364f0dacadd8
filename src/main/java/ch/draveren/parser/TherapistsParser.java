package ch.draveren.parser;

import android.util.Xml;

import ch.draveren.domain.Therapist;
import ch.draveren.domain.TherapistAddress;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * TherapistsParser xml
 *
 */
public class TherapistsParser extends Parser {

    /**
     * No context is passed, so this parser has none. Unlike the others, it neither saves a version
     * nor reads resources.
     */
    public TherapistsParser(){
        super(null);
    }

    /**
     * Parse a XML document
     *
     * @param inputstream The input stream with the XML document
     * @return A list of therapist with all the others data
     */
    public List<Therapist> parse(InputStream inputstream) throws XmlPullParserException, IOException, ParseException {
        // The finally block closes the stream on every path, including exceptions.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputstream, "UTF-8");
            parser.nextTag();
            return readXml(parser);
        } finally {
            inputstream.close();
        }
    }

    /**
     * Start parsing the XML
     *
     * @param parser The parser
     * @return A list of therapist with all the others data
     */
    private List<Therapist> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        // There is no status check here. The document is parsed whatever the root attributes are,
        // and a missing "therapeuten_list" gives null.
        parser.require(XmlPullParser.START_TAG, ns, "data");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("therapeuten_list")) {
                return readTherapists(parser);
            } else {
                skip(parser);
            }
        }
        return null;
    }

    /**
     * Given a pull parser with the focus on the start tag "therapeuten_list"
     * this method reads all the therapists and returns its as a list
     * <p/>
     * After this method returns, the parser pointing to the end tag "therapeuten_list"
     *
     * @param parser The parser
     * @return The list of therapists in the XML document
     */
    private List<Therapist> readTherapists(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        List<Therapist> therapists = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "therapeuten_list");
        // Each branch must end on the end tag of the child it handled, or the loop stops at that
        // child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("therapeuten")) {
                Therapist therapist = readTherapist(parser);
                therapists.add(therapist);
            } else {
                skip(parser);
            }
        }

        return therapists;
    }

    /**
     * Given a pull parser with the focus on a start tag "therapeuten"
     * this method reads all the elements inside that tag and return what was read
     * as an therapist entity.
     * <p/>
     * After this method returns, the parser pointing to the end tag "therapeuten"
     *
     * @param parser The parser
     * @return therapist in the XML document
     */
    private Therapist readTherapist(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "therapeuten");
        Therapist therapist = new Therapist();
        // No id or status attributes are read for therapists, so only child elements fill the
        // entity.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // "vorname" maps to the first name and "name" to the last name.
            if (name.equals("vorname")) {

                therapist.setFirstName(readSimpleTag(parser, "vorname"));

            } else if (name.equals("name")) {

                therapist.setLastName(readSimpleTag(parser, "name"));

            } else if (name.equals("praxisname")) {
                therapist.setPraxisName(readSimpleTag(parser, "praxisname"));

            } else if (name.equals("method_list")) {
                therapist.setMethods(getMethods(parser));

            } else if (name.equals("address")) {
                therapist.setAddress(getAddress(parser));

            } else {
                skip(parser);
            }
        }

        return therapist;
    }

    private TherapistAddress getAddress(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "address");
        TherapistAddress address = new TherapistAddress();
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
            } else if (name.equals("postfach")) {
                address.setPostfach(readSimpleTag(parser, "postfach"));
            } else {
                skip(parser);
            }
        }
        return address;
    }

    private List<Integer> getMethods(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "method_list");
        List<Integer> methods = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("method_id")) {
                // IDs are kept in document order, with duplicates included. A non-numeric id
                // throws NumberFormatException and aborts the whole document.
                methods.add(Integer.parseInt(readSimpleTag(parser, "method_id")));
            } else {
                skip(parser);
            }
        }
        return methods;
    }

}
