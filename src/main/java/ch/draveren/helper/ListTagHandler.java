/*
 * Receives the tags that Html's parser hands to a TagHandler and writes bullets and line breaks
 * straight into the text being built.
 */
package ch.draveren.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the HTML lists of opening hours and offers: each list item starts a new line with a
 * bullet, and a list ends with a line break.
 */
public class ListTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("li") && opening) {
            // The newline is skipped at the very start of the text and after a line that already
            // ended, so a list at the top and consecutive items leave no blank lines.
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
                output.append("\n");
            output.append("\u2022 ");
        } else if (tag.equalsIgnoreCase("ul") && !opening) {
            output.append("\n");
        }
    }
}
