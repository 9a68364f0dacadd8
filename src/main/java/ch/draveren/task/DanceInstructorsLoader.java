/*
 * Supplies only the parsing step to SearchLoader, which downloads the search URL, shows and
 * dismisses the loading dialog and keeps the result. A fresh DanceInstructorsParser turns each
 * answer into DanceInstructor objects.
 */
package ch.draveren.task;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import ch.draveren.domain.DanceInstructor;
import ch.draveren.parser.DanceInstructorsParser;

import java.io.InputStream;
import java.util.List;

/**
 * Loads the dance instructors for the search URL that DanceFormFragment builds and
 * DanceListFragment passes in.
 */
public class DanceInstructorsLoader extends SearchLoader<DanceInstructor> {

    public DanceInstructorsLoader(Context context, String query, FragmentManager fm) {
        super(context, query, fm);
    }

    @Override
    protected List<DanceInstructor> parse(InputStream in) throws Exception {
        return new DanceInstructorsParser().parse(in);
    }
}
