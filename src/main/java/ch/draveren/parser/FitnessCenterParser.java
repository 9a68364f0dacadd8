package ch.draveren.parser;

import android.util.Xml;

import ch.draveren.domain.FitnessCenter;
import ch.draveren.domain.FitnessCenterAddress;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a <data> root holding a <fitnesscenter_list> of <fitnesscenter> entries into FitnessCenter
 * objects.
 */
public class FitnessCenterParser extends Parser {

    public FitnessCenterParser() {
        super(null);
    }

    public List<FitnessCenter> parse(InputStream in) throws XmlPullParserException, IOException, ParseException {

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

    private List<FitnessCenter> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "data");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("fitnesscenter_list")) {
                // Only the first list is read. Siblings after it are left unread.
                return readFitnessCenters(parser);
            } else {
                skip(parser);
            }
        }

        // Null, not an empty list, when <data> has no fitnesscenter_list.
        return null;
    }

    private List<FitnessCenter> readFitnessCenters(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        List<FitnessCenter> result = new ArrayList<FitnessCenter>();

        parser.require(XmlPullParser.START_TAG, ns, "fitnesscenter_list");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Each entry becomes a separate object. Other children go to skip.
            if (name.equals("fitnesscenter")) {
                FitnessCenter fitnessCenter = readFitnessCenter(parser);
                result.add(fitnessCenter);
            } else {
                skip(parser);
            }
        }

        return result;
    }

    private FitnessCenter readFitnessCenter(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "fitnesscenter");

        FitnessCenter fitnessCenter = new FitnessCenter();

        // Missing child elements leave the field unset. A repeated tag keeps the last value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("typ")) {
                fitnessCenter.setType(readSimpleTag(parser, "typ"));
            } else if (name.equals("name")) {
                fitnessCenter.setName(readSimpleTag(parser, "name"));
            } else if (name.equals("telefon")) {
                fitnessCenter.setPhone(readSimpleTag(parser, "telefon"));
            } else if (name.equals("address")) {
                // Nested address is parsed in its own loop that stops at </address>.
                fitnessCenter.setFitnessCenterAddress(this.getAddress(parser));
            } else {
                skip(parser);
            }
        }

        return fitnessCenter;
    }

    /**
     * Unlike the dance school address, this element is named "address" and has no kanton.
     */
    private FitnessCenterAddress getAddress(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "address");

        FitnessCenterAddress address = new FitnessCenterAddress();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // Only strasse, plz and ort are kept. Other children go to skip.
            if (name.equals("strasse")) {
                address.setStrasse(readSimpleTag(parser, "strasse"));
            } else if (name.equals("plz")) {
                address.setPlz(readSimpleTag(parser, "plz"));
            } else if (name.equals("ort")) {
                address.setOrt(readSimpleTag(parser, "ort"));
            } else {
                skip(parser);
            }
        }

        return address;
    }
}
