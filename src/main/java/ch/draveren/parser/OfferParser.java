/*
 * Turns an offers XML feed into a list of Offer objects by walking it with an Android pull parser.
 * parse hands the root "data" element to readXml, which saves the feed version under
 * "offers_version" and descends into active4life_list. readOffer then fills each offer from its
 * children, with company, address and images handled by their own readers. Each reader consumes
 * exactly one element and returns at that element's end tag. A null result means the status was
 * "2" or no list was found.
 */
package ch.draveren.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import ch.draveren.R;
import ch.draveren.domain.Company;
import ch.draveren.domain.Offer;
import ch.draveren.domain.OfferAddress;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for offers
 *
 */
public class OfferParser extends Parser {

    /**
     * @param context The context
     */
    public OfferParser(Context context) {
        super(context);
    }

    /**
     * Parse a XML document
     *
     * @param inputstream The input stream with the XML document
     * @return A list of offers with all the others data
     */

    public List<Offer> parse(InputStream inputstream) throws XmlPullParserException, IOException, ParseException {
        // The stream is closed in finally whether parsing succeeds or throws, so it belongs to
        // this method once passed in.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputstream, "UTF-8");
            // Moves to the root start tag, skipping the prolog and whitespace, so readXml can
            // require "data".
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
     * @return A list of offers with all the others data
     */
    private List<Offer> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        parser.require(XmlPullParser.START_TAG, ns, "data");
        // Status "2" returns null right away, before the version or any offers are read.
        if(parser.getAttributeValue(ns, "status").equals("2")){
            return null;
        }
        // Children are read in document order. The version is saved only if it appears before
        // active4life_list, since the list read returns directly.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("version")) {
                final SharedPreferences settings = getContext().getSharedPreferences("versions", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("offers_version", readSimpleTag(parser, "version"));
                // commit writes the preference synchronously, so the stored version is in place
                // before any offer is parsed.
                editor.commit();
            } else if (name.equals("active4life_list")) {
                return readOffers(parser);
            } else {
                skip(parser);
            }
        }
        // Reached only when "data" closes without an active4life_list child.
        return null;
    }

    /**
     * Given a pull parser with the focus on the start tag "active4life_list"
     * this method reads all the offers and returns its as a list
     * <p/>
     * After this method returns, the parser pointing to the end tag "active4life_list"
     *
     * @param parser The parser
     * @return The list of offers in the XML document
     */
    private List<Offer> readOffers(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        List<Offer> offers = new ArrayList<>();
        // Unknown children of the list are skipped, so only active4life elements become offers, in
        // document order.
        parser.require(XmlPullParser.START_TAG, ns, "active4life_list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("active4life")) {
                Offer offer = readOffer(parser);
                offers.add(offer);
            } else {
                skip(parser);
            }
        }
        return offers;
    }

    /**
     * Given a pull parser with the focus on a start tag "active4life"
     * this method reads all the elements inside that tag and return what was read
     * as an offer entity.
     * <p/>
     * After this method returns, the parser pointing to the end tag "active4life"
     *
     * @param parser The parser
     * @return offer in the XML document
     */
    private Offer readOffer(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "active4life");
        Offer offer = new Offer();
        // The id, status and language attributes must be read while the parser is on the
        // active4life start tag. The loop below moves it away.
        String id = parser.getAttributeValue(ns, "id");
        offer.setId(id);
        String status = parser.getAttributeValue(ns, "status");
        offer.setStatus(status);
        offer.setLang(getLang(parser));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            switch (name) {
                case "category":
                    offer.setCategory(readSimpleTag(parser, "category"));
                    break;
                case "title":
                    offer.setTitle(readSimpleTag(parser, "title"));
                    break;
                case "summary":
                    offer.setSummary(readSimpleTag(parser, "summary"));
                    // The summary is copied into the cut summary as read. Both start out with the
                    // same text.
                    offer.setCuttedSummary(offer.getSummary());
                    break;
                case "text":
                    offer.setText(readSimpleTag(parser, "text"));
                    break;
                case "pageurl":
                    offer.setPageUrl(readSimpleTag(parser, "pageurl"));
                    break;
                case "created_on":
                    // The date must match yyyy-MM-dd'T'HH:mm:ss exactly, read in the device's
                    // default time zone. Otherwise ParseException propagates out of parse.
                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(readSimpleTag(parser, "created_on"));
                    offer.setCreatedOn(date);
                    break;
                case "images":
                    // A missing image or image_detail child leaves that key out of the map, so get
                    // returns null and the field is set to null.
                    Map<String, String> img = readImages(parser);
                    offer.setImage(img.get("image"));
                    offer.setImageDetail(img.get("image_detail"));
                    break;
                case "company":
                    offer.setCompany(readCompany(parser));
                    break;
                case "address":
                    offer.setAddress(readAddress(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        return offer;
    }

    private Map<String, String> readImages(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "images");
        Map<String, String> images = new HashMap<>();
        // The host string from resources is put in front of each image path. For example, a host
        // "H" and a path "/a.jpg" give "H/a.jpg", so the feed is expected to hold paths relative
        // to that host.
        String host = getContext().getResources().getString(R.string.draveren_host);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("image")) {
                images.put("image", host + readSimpleTag(parser, "image"));
            } else if (name.equals("image_detail")) {
                images.put("image_detail", host + readSimpleTag(parser, "image_detail"));
            } else {
                skip(parser);
            }
        }

        return images;
    }

    private OfferAddress readAddress(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "address");
        OfferAddress address = new OfferAddress();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("plz")) {
                address.setPlz(readSimpleTag(parser, "plz"));
            } else if (name.equals("ort")) {
                address.setOrt(readSimpleTag(parser, "ort"));
            } else if (name.equals("kanton_id")) {
                address.setKantonId(readSimpleTag(parser, "kanton_id"));
            } else if (name.equals("latitude")) {
                String latStr = readSimpleTag(parser, "latitude");
                // TextUtils.isEmpty is true for both null and "", so a missing or blank latitude
                // becomes 0.0 instead of making Double.parseDouble throw. Non-numeric text still
                // throws NumberFormatException.
                if(TextUtils.isEmpty(latStr)) {
                    address.setLatitude(0.0);
                } else {
                    address.setLatitude(Double.parseDouble(latStr));
                }
            } else if (name.equals("longitude")) {
                String lonStr = readSimpleTag(parser, "longitude");
                // Same rule as latitude: empty becomes 0.0, and only non-empty text is parsed.
                if(TextUtils.isEmpty(lonStr)) {
                    address.setLongitude(0.0);
                } else {
                    address.setLongitude(Double.parseDouble(lonStr));
                }
            } else {
                skip(parser);
            }
        }
        return address;
    }

    /**
     * Fills a Company from its name, email and link children. Unlike the health-center email, this
     * email is not trimmed.
     */
    private Company readCompany(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "company");
        Company company = new Company();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                company.setName(readSimpleTag(parser, "name"));
            } else if (name.equals("email")) {
                company.setEmail(readSimpleTag(parser, "email"));
            } else if (name.equals("link")) {
                company.setLink(readSimpleTag(parser, "link"));
            } else {
                skip(parser);
            }
        }

        return company;
    }
}
