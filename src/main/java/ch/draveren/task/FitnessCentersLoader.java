/*
 * Adds only parsing to SearchLoader, which handles the download, the progress dialog and
 * redelivery of the kept list. Each answer goes through a new FitnessCenterParser that builds
 * FitnessCenter objects.
 */
package ch.draveren.task;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import ch.draveren.domain.FitnessCenter;
import ch.draveren.parser.FitnessCenterParser;

import java.io.InputStream;
import java.util.List;

/**
 * Loads the fitness centers for the search URL that FitnessCentersFormFragment builds and
 * FitnessCentersListFragment passes in.
 */
public class FitnessCentersLoader extends SearchLoader<FitnessCenter> {

    public FitnessCentersLoader(Context context, String query, FragmentManager fm) {
        super(context, query, fm);
    }

    @Override
    protected List<FitnessCenter> parse(InputStream in) throws Exception {
        return new FitnessCenterParser().parse(in);
    }
}
