package ch.draveren.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import ch.draveren.R;
import ch.draveren.domain.HealthTip;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for health tips
 *
 */
public class HealthTipsParser extends Parser {

    /**
     * @param context The application context
     */
    public HealthTipsParser(Context context) {
        super(context);
    }

    /**
     * Parse a XML document
     *
     * @param inputstream The input stream with the XML document
     * @return A list of health tips with all the others data
     */
    public List<HealthTip> parse(InputStream inputstream) throws XmlPullParserException, IOException, ParseException {
        // The finally block closes the stream on every path, including exceptions, so the stream
        // is unusable after this call.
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
     * @return A list of health tips with all the others data
     */
    private List<HealthTip> readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "data");

        // A status of "2" returns null, the same as a document without "gesundheitstipp_list". The
        // status attribute must be present.
        if (parser.getAttributeValue(ns, "status").equals("2")) {
            return null;
        }

        // Each branch must end on the end tag of the child it handled, or this loop stops early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The version is only saved if it appears before the list, because reading the list
            // returns immediately. It is stored as "tips_version" in the shared "versions"
            // preferences.
            if (name.equals("version")) {
                final SharedPreferences settings = getContext().getSharedPreferences("versions", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("tips_version", readSimpleTag(parser, "version"));
                editor.commit();
            } else if (name.equals("gesundheitstipp_list")) {
                return readTips(parser);
            } else {
                skip(parser);
            }
        }
        return null;
    }

    /**
     * Given a pull parser with the focus on the start tag "gesundheitstipp_list"
     * this method reads all the tips and returns its as a list
     * <p/>
     * After this method returns, the parser pointing to the end tag "gesundheitstipp_list"
     *
     * @param parser The parser
     * @return The list of tips in the XML document
     */
    private List<HealthTip> readTips(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        List<HealthTip> tips = new LinkedList<>();

        parser.require(XmlPullParser.START_TAG, ns, "gesundheitstipp_list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("gesundheitstipp")) {
                HealthTip tip = readTip(parser);
                tips.add(tip);
            } else {
                skip(parser);
            }
        }

        return tips;
    }

    /**
     * Given a pull parser with the focus on a start tag "gesundheitstipp"
     * this method reads all the elements inside that tag and return what was read
     * as a health tip entity.
     * <p/>
     * After this method returns, the parser pointing to the end tag "gesundheitstipp"
     *
     * @param parser The parser
     * @return tip in the XML document
     */
    private HealthTip readTip(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "gesundheitstipp");

        HealthTip tip = new HealthTip();

        // Attributes are read while the parser is still on the "gesundheitstipp" start tag. After
        // the loop they are no longer reachable.
        String id = parser.getAttributeValue(ns, "id");
        tip.setId(id);
        String status = parser.getAttributeValue(ns, "status");
        tip.setStatus(status);
        tip.setLang(getLang(parser));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("category")) {

                tip.setCategory(readSimpleTag(parser, "category"));

            } else if (name.equals("title")) {

                tip.setTitle(readSimpleTag(parser, "title"));
                // The cut title starts equal to the full title.
                tip.setCuttedTitle(tip.getTitle());

            } else if (name.equals("summary")) {
                tip.setSummary(readSimpleTag(parser, "summary"));
                tip.setCuttedSummary(tip.getSummary());
            } else if (name.equals("text")) {
                tip.setText(readSimpleTag(parser, "text"));
            } else if (name.equals("pageurl")) {
                tip.setPageUrl(readSimpleTag(parser, "pageurl"));
            } else if (name.equals("created_on")) {
                // A new SimpleDateFormat is created per value because the class is not
                // thread-safe. It uses the device's default time zone and locale. Text that does
                // not match the pattern throws ParseException, while trailing text after the
                // seconds, such as a zone suffix, is ignored.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(readSimpleTag(parser, "created_on"));
                tip.setCreatedOn(date);
            } else if (name.equals("images")) {
                Map<String, String> images = readImages(parser);
                // An absent child leaves the map without that key, so the image is set to null.
                tip.setImage(images.get("image"));
                tip.setImageDetail(images.get("image_detail"));
            } else {
                skip(parser);
            }
        }

        return tip;
    }

    private Map<String, String> readImages(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "images");
        Map<String, String> images = new HashMap<>();

        // Host and path are joined by plain concatenation, with no separator added or removed: "h"
        // + "/a.jpg" gives "h/a.jpg".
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
}
