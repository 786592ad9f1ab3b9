/*
 * Bundles the stream with its own MovieInfo, SampleTables, atom counter, type name and 81920-byte
 * buffer; parseJava sets only its input.
 */
package quicktime;

public class ParseContext {
    QuickTimeInputStream input;
    MovieInfo movie = new MovieInfo();
    SampleTables tables = new SampleTables();
    int atomCount = 0;
    public String typeName = "";
    byte[] buffer = new byte[81920];
}
