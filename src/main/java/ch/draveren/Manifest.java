package ch.draveren;

/**
 * Holds the name string of the app's MAPS_RECEIVE permission.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="ch.draveren.permission.MAPS_RECEIVE";
    }
}
