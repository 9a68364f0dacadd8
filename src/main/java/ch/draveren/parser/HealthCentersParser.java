/*
 * Turns a health-center XML feed into a list of HealthCenter objects by walking it with an Android
 * pull parser. parse opens the stream and hands the root element to readXml, which saves the feed
 * version in the "versions" preferences and then descends into the location list. readCenters,
 * readHealthCenter, getAgenturleiter and getAddress each handle one element level and return once
 * they reach that element's end tag, so the levels nest like the XML. Texts tagged with a language
 * are kept only when they match the app language. The result is null when the feed status is "2"
 * or no location list is found.
 */
package ch.draveren.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import ch.draveren.Draveren;
import ch.draveren.domain.Address;
import ch.draveren.domain.Agenturleiter;
import ch.draveren.domain.HealthCenter;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for health centers
 *
 */
public class HealthCentersParser extends Parser {

    /**
     * @param context The application context
     */
    public HealthCentersParser(Context context) {
        super(context);
    }

    /**
     * Parse a XML document
     *
     * @param inputstream The input stream with the XML document
     * @return A list of health centers with all the others data
     */

    public List<HealthCenter> parse(InputStream inputstream) throws XmlPullParserException, IOException, ParseException {
        // The finally block closes the stream on success and on every exception, so callers must
        // not read from it afterwards.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag and attribute names are matched exactly as
            // written in the document.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputstream, "UTF-8");
            // nextTag moves past the XML prolog and whitespace to the root start tag, which
            // readXml then requires to be "data".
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
     * @return A list of health centers with all the others data
     */
    private List<HealthCenter> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        parser.require(XmlPullParser.START_TAG, ns, "data");
        // A status of "2" ends parsing at once with null and reads no other part of the document,
        // so callers must handle a null list.
        if (parser.getAttributeValue(ns, "status").equals("2")) {
            return null;
        }
        // Every loop here relies on each helper consuming a child's whole element up to its end
        // tag. If one stopped early, that child's END_TAG would end this loop instead.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("version")) {
                // The version is stored only if its element comes before locations_list, because
                // reading the list returns straight away. commit writes synchronously before
                // parsing goes on.
                final SharedPreferences settings = getContext().getSharedPreferences("versions", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("hc_version", readSimpleTag(parser, "version"));
                editor.commit();
            } else if (name.equals("locations_list")) {
                return readCenters(parser);
            } else {
                skip(parser);
            }
        }
        // Reached when "data" closes without a locations_list child.
        return null;
    }

    /**
     * Given a pull parser with the focus on the start tag "locations_list"
     * this method reads all the centers and returns its as a list
     * <p/>
     * After this method returns, the parser pointing to the end tag "locations_list"
     *
     * @param parser The parser
     * @return The list of centers in the XML document
     */
    private List<HealthCenter> readCenters(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        List<HealthCenter> healthCenters = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "locations_list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The id and status attributes are read here because they are only available while the
            // parser is still on the location start tag, before readHealthCenter advances it.
            if (name.equals("location")) {
                String id = parser.getAttributeValue(ns, "id");
                String status = parser.getAttributeValue(ns, "status");
                HealthCenter healthCenter = readHealthCenter(parser);
                healthCenter.setId(id);
                healthCenter.setStatus(status);
                healthCenters.add(healthCenter);
            } else {
                skip(parser);
            }
        }

        return healthCenters;
    }


    /**
     * Given a pull parser with the focus on the start tag "location"
     * this method reads all the elements of the tag and return it as entity
     * <p/>
     * After this method returns, the parser pointing to the end tag "location"
     *
     * @param parser The parser
     * @return health center in the XML document
     */
    private HealthCenter readHealthCenter(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        parser.require(XmlPullParser.START_TAG, ns, "location");
        // The app language is read once per location and compared by prefix. For example, with
        // userLang "de", a lang of "de-CH" matches and "fr" is skipped.
        String userLang = Draveren.getLang();
        HealthCenter healthCenter = new HealthCenter();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("type")) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
                // that exception propagates out of parse.
                int type = Integer.parseInt(readSimpleTag(parser, "type"));
                healthCenter.setType(type);
            } else if (name.equals("telephone")) {
                healthCenter.setTelephone(readSimpleTag(parser, "telephone"));
            } else if (name.equals("fax")) {
                healthCenter.setFax(readSimpleTag(parser, "fax"));
            } else if (name.equals("email")) {
                // Only the email is trimmed. The other values are stored exactly as readSimpleTag
                // returns them.
                healthCenter.setEmail(readSimpleTag(parser, "email").trim());
            } else if (name.equals("link")) {
                healthCenter.setLink(readSimpleTag(parser, "link"));
            } else if (name.equals("name")) {
                // If several "name" elements match the language prefix, each one overwrites the
                // last, so the last match in the document wins. If none match, the name stays
                // unset.
                if (getLang(parser).startsWith(userLang)) {
                    healthCenter.setName(readSimpleTag(parser, "name"));
                } else {
                    skip(parser);
                }
            } else if (name.equals("name2")) {
                if (getLang(parser).startsWith(userLang)) {
                    healthCenter.setName2(readSimpleTag(parser, "name2"));
                } else {
                    skip(parser);
                }
            } else if (name.equals("open_hours")) {
                if (getLang(parser).startsWith(userLang)) {
                    healthCenter.setOpenHours(readSimpleTag(parser, "open_hours"));
                } else {
                    skip(parser);
                }
            } else if (name.equals("medical_offer")) {
                if (getLang(parser).startsWith(userLang)) {
                    healthCenter.setMedicalOffer(readSimpleTag(parser, "medical_offer"));
                } else {
                    skip(parser);
                }
            } else if (name.equals("therapeutic_offer")) {
                if (getLang(parser).startsWith(userLang)) {
                    healthCenter.setTherapeuticOffer(readSimpleTag(parser, "therapeutic_offer"));
                } else {
                    skip(parser);
                }
            } else if (name.equals("agenturleiter")) {
                // Nested elements are handed to their own readers, which return on their own end
                // tag so this loop can continue with the next sibling.
                Agenturleiter agenturleiter = getAgenturleiter(parser);
                healthCenter.setAgenturleiter(agenturleiter);
            } else if (name.equals("address")) {
                Address address = getAddress(parser);
                healthCenter.setAddress(address);
            } else {
                skip(parser);
            }
        }
        return healthCenter;
    }

    /**
     * Builds an Agenturleiter from its vorname, name and function children and ignores any other
     * child element.
     */
    private Agenturleiter getAgenturleiter(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "agenturleiter");
        Agenturleiter agenturleiter = new Agenturleiter();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("vorname")) {
                agenturleiter.setVorname(readSimpleTag(parser, "vorname"));
            } else if (name.equals("name")) {
                agenturleiter.setName(readSimpleTag(parser, "name"));
            } else if (name.equals("function")) {
                agenturleiter.setFunction(readSimpleTag(parser, "function"));
            } else {
                skip(parser);
            }
        }
        return agenturleiter;
    }

    /**
     * Reads an address element into an Address. Coordinates are converted to double here, while
     * the postal fields stay strings.
     */
    private Address getAddress(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "address");
        Address address = new Address();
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
            } else if (name.equals("kanton_id")) {
                address.setKantonId(readSimpleTag(parser, "kanton_id"));
            } else if (name.equals("latitude")) {
                // Double.parseDouble throws NumberFormatException on empty or non-numeric
                // coordinates. There is no 0.0 fallback here, unlike the offer address reader.
                address.setLatitude(Double.parseDouble(readSimpleTag(parser, "latitude")));
            } else if (name.equals("longitude")) {
                address.setLongitude(Double.parseDouble(readSimpleTag(parser, "longitude")));
            } else {
                skip(parser);
            }
        }
        return address;
    }

}
