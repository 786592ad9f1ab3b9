/*
 * Holds seven immutable sort-capability flags. The constructor order is default, title, artist,
 * date added, file name, track number, artist-year, which differs from the order of the getters.
 * Swapping arguments silently changes which sort a caller enables.
 */
package app.media3;

public class PlaybackOptions {

    private final boolean optionA;
    private final boolean optionC;
    private final boolean optionG;
    private final boolean optionF;
    private final boolean optionD;
    private final boolean optionB;
    private final boolean optionE;

    public PlaybackOptions(boolean optionA, boolean optionB, boolean optionC, boolean optionD,
                           boolean optionE, boolean optionF, boolean optionG) {

        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionG = optionG;
        this.optionF = optionF;
        this.optionD = optionD;
        this.optionE = optionE;
    }

    public boolean supportsDefaultSort() {
        return optionA;
    }

    public boolean supportsArtistSort() {
        return optionC;
    }

    public boolean supportsArtistYearSort() {
        return optionG;
    }

    public boolean supportsTrackNumberSort() {
        return optionF;
    }

    public boolean supportsDateAddedSort() {
        return optionD;
    }

    public boolean supportsTitleSort() {
        return optionB;
    }

    public boolean supportsFileNameSort() {
        return optionE;
    }

}
