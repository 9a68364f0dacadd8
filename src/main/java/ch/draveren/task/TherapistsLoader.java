/*
 * Adds only the parse step to SearchLoader, which downloads the search URL and manages the loading
 * dialog. A new TherapistsParser is created for every answer and yields Therapist objects.
 */
package ch.draveren.task;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import ch.draveren.domain.Therapist;
import ch.draveren.parser.TherapistsParser;

import java.io.InputStream;
import java.util.List;

/**
 * Loads the therapists for the search URL that TherapistsFormFragment builds and
 * TherapistsListFragment passes in.
 */
public class TherapistsLoader extends SearchLoader<Therapist> {

    public TherapistsLoader(Context context, String query, FragmentManager fm) {
        super(context, query, fm);
    }

    @Override
    protected List<Therapist> parse(InputStream in) throws Exception {
        return new TherapistsParser().parse(in);
    }
}
