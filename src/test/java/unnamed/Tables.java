package unnamed;

/**
 * Loads the game's math and track tables from /res/j, as the race screen's constructor does.
 */
final class Tables {

    /**
     * The tables are loaded once per JVM; synchronized so that concurrent callers load them only
     * once.
     */
    private static boolean loaded;

    static synchronized void load() {
        if (!loaded) {
            ResourceIndexReader reader = new ResourceIndexReader("/res/j");
            // Both take from the one reader in turn, the track tables first.
            TrackDecoder.loadTables(reader);
            Vec3.loadTables(reader);
            reader.close();
            loaded = true;
        }
    }

    /** The track cells of /res/d(number). */
    static TrackDecoder track(int number, boolean reversed) {
        load();
        // Entry 1 holds the track cells; entry 0 of the same file is the tile grid CameraTest
        // parses.
        return new TrackDecoder(new ResourceIndexReader("/res/d" + number).readEntryAt(1), reversed);
    }

    private Tables() {
    }
}
