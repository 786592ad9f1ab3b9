/*
 * Maps file extensions to MIME type strings and parses a MIME type into lower-cased type and
 * subtype. getMimeTypeFromUri takes the URI path and passes it to getMimeTypeFromPath. That method
 * cuts out the text after the last dot and hands it to lookupMimeType, which lower-cases it and
 * reads a lazily built static table shared by all callers. isAudio, isImage and isVideo classify
 * the returned strings by prefix. They also accept the application/ types that the table gives to
 * some media extensions, so lookup results and these checks agree.
 */
package app.http;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeType {

    /**
     * Holds the string given to parse, returned unchanged by toString, so parameters and original
     * case survive there.
     */
    private String mimeString;

    /**
     * Lower-cased by parse with Locale.US; any parameters after ';' are cut off before the subtype
     * is stored.
     */
    private String type;
    private String subtype;
    /**
     * parse is the only caller of the private constructor and passes null here, so this is never
     * filled.
     */
    private Map parameters;

    private MimeType(String mimeString, String type, String subtype, Map parameters)
    {
        this.mimeString = mimeString;

        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    /**
     * Locale.US keeps lower-casing independent of the default locale; under Turkish rules "MID"
     * would become "mıd" and miss the "mid" key. Unknown extensions give null, and a null
     * extension throws NullPointerException.
     */
    public static String lookupMimeType(String extension)
    {
        extension = extension.toLowerCase(Locale.US);
        return (String) getMimeTypeMap().get(extension);
    }

    public static String getMimeTypeFromPath(String path)
    {
        if (path ==  null)
            return null;

        // Adding 1 turns the not-found -1 into 0, so the > 0 test rejects paths without a dot. The
        // < length test rejects a trailing dot. "/music/Song.FLAC" yields "FLAC", which maps to
        // "audio/flac"; "/a.b/file" yields "b/file", which has no entry, so the result is null.
        int lastDotIndex = path.lastIndexOf(".")+1;
        if (lastDotIndex > 0 && lastDotIndex < path.length()) {

            String extension = path.substring(lastDotIndex, path.length());
            extension = extension.trim();

            String mimetype = lookupMimeType(extension);
            return mimetype;
        }

        return null;
    }

    // 'audio/ogg'
    // 'audio/ogg; codecs=vorbis'
    public static MimeType parse(String str)
    {
        // "audio/ogg; codecs=vorbis" splits into "audio" and "ogg; codecs=vorbis". "a/b/c" gives
        // three parts, and "audio/" gives one because split drops trailing empty strings, so both
        // return null. A null str throws.
        String [] temp = str.split("/");

        if (temp.length != 2)
            return null;

        String type = temp[0].trim().toLowerCase(Locale.US);
        String subtype = temp[1].split(";")[0].trim().toLowerCase(Locale.US);

        // Catches input like "/ogg", where the type part is empty.
        if (type.isEmpty() || subtype.isEmpty())
            return null;

        return new MimeType(str, type, subtype, null);
    }

    public static String getMimeTypeFromUri(Uri uri)
    {
        if (uri == null)
            return null;

        // Only the path is used, so a query or fragment never becomes part of the extension. A
        // null path is handled by getMimeTypeFromPath's own null check.
        String path = uri.getPath();

        String str = getMimeTypeFromPath(path);
        return str;
    }

    /**
     * Built once on first use and shared by every lookup. The raw map holds String keys and
     * values, which lookupMimeType casts back.
     */
    private static Map mimeTypeMap;
    /**
     * synchronized so that concurrent first calls build the table only once. Every read of
     * mimeTypeMap goes through this method.
     */
    private static synchronized Map getMimeTypeMap() {
        if (mimeTypeMap == null) {
            // 5*10 is only the starting capacity; HashMap grows as the puts below exceed it.
            Map map = new HashMap(5*10);

            // Audio
            map.put("3ga", "audio/3gpp");
            map.put("aac", "audio/aac");
            map.put("adts", "audio/vnd.dlna.adts");
            map.put("aiff", "audio/x-aiff");
            map.put("aif", "audio/x-aiff");
            map.put("aifc", "audio/x-aiff");
            map.put("dff", "audio/x-dff");
            map.put("dsf", "audio/x-dsf");
            map.put("dsd", "audio/x-dsd");
            map.put("flac", "audio/flac");
            map.put("fla", "audio/flac");
            map.put("mp3", "audio/mpeg");
            map.put("m4a", "audio/m4a");
            map.put("ogg", "audio/ogg");
            map.put("opus", "audio/opus");
            map.put("wav", "audio/wav");
            map.put("wma", "audio/x-ms-wma");

            map.put("a52", "audio/ac3");
            map.put("ac3", "audio/ac3");
            map.put("adt", "audio/vnd.dlna.adts");
            map.put("alac", "audio/m4a");
            map.put("amr", "audio/amr");
            map.put("aob", "audio/aob");
            map.put("ape", "audio/ape");
            map.put("awb", "audio/3gpp");
            map.put("caf", "audio/x-caf");
            map.put("dts", "audio/dts");
            map.put("it", "audio/it");
            map.put("m4b", "audio/m4a");
            map.put("m4p", "audio/m4p");
            map.put("mid", "audio/midi");
            map.put("mka", "audio/x-matroska");
            map.put("mlp", "application/vnd.dolby.mlp");
            map.put("mod", "audio/x-mod");
            map.put("mpa", "audio/mpeg");
            map.put("mp1", "audio/mpeg");
            map.put("mp2", "audio/mpeg");
            map.put("mpc", "audio/musepack");
            map.put("mpga", "audio/mpeg");
            map.put("oga", "audio/ogg");
            map.put("oma", "audio/oma");
            map.put("ra", "audio/vnd.rn-realaudio");
            map.put("ram", "audio/vnd.rn-realaudio");
            map.put("rmi", "audio/midi");
            map.put("s3m", "audio/s3m");
            map.put("spx", "audio/ogg");
            map.put("tta", "audio/x-tta");
            map.put("voc", "audio/voc");
            map.put("vqf", "audio/x-twinvq");
            map.put("w64", "audio/w64");
            map.put("wv", "audio/wav");
            map.put("xa", "audio/xa");
            map.put("xm", "audio/xm");

            // Video
            map.put("3gp", "video/3gpp");
            map.put("3gp2", "video/3gpp2");
            map.put("3gpp", "video/3gpp");
            map.put("amv", "video/amv");
            map.put("asf", "video/x-ms-asf");
            map.put("avi", "video/avi");
            map.put("divx", "video/mp4");
            map.put("drc", "video/unknown");
            map.put("dv", "video/x-dv");
            map.put("f4v", "video/x-f4v");
            map.put("flv", "video/x-flv");
            map.put("gvi", "video/avi");
            map.put("gxf", "application/gxf");
            map.put("ismv", "video/mp4");
            map.put("iso", "video/mp4");
            map.put("m1v", "video/mpeg");
            map.put("m2v", "video/mpeg");
            map.put("m2t", "video/MP2T");
            map.put("m2ts", "video/MP2T");
            map.put("m4v", "video/x-m4v");
            map.put("mkv", "video/x-matroska");
            map.put("mov", "video/quicktime");
            map.put("mp2v", "video/mpeg");
            map.put("mp4v", "video/mp4");
            map.put("mpe", "video/mpeg");
            map.put("mpeg", "video/mpeg");
            map.put("mpeg1", "video/mpeg");
            map.put("mpeg2", "video/mpeg");
            map.put("mpeg4", "video/mp4");
            map.put("mpg", "video/mpeg");
            map.put("mpv2", "video/mpeg");
            map.put("mts", "video/MPT2");
            map.put("mtv", "video/amv");
            map.put("mxf", "application/mxf");
            map.put("mxg", "video/unknown");
            map.put("nsv", "video/unknown");
            map.put("nut", "video/unknown");
            map.put("nuv", "video/unknown");
            map.put("ogm", "video/ogg");
            map.put("ogv", "video/ogg");
            map.put("ogx", "video/ogg");
            map.put("ps", "application/postscript");
            map.put("rec", "video/unknown");
            map.put("rm", "application/vnd.rn-realmedia");
            map.put("rmvb", "application/vnd.rn-realmedia");
            map.put("tod", "video/unknown");
            map.put("ts", "video/MP2T");
            map.put("tts", "video/unknown");
            map.put("vob", "video/dvd");
            map.put("vro", "video/unknown");
            map.put("webm", "video/webm");
            map.put("wm", "video/unknown");
            map.put("wmv", "video/x-ms-wmv");
            map.put("wtv", "video/unknown");
            map.put("xesc", "video/unknown");
            map.put("3g2", "video/3gpp2");
            map.put("mp4", "audio/mp4");

            // Text?
            map.put("m3u", "audio/x-m3u");
            map.put("m3u8", "audio/x-m3u8");
            map.put("pls", "audio/x-scpls");
            map.put("xspf", "application/xspf+xml");

            // Document files
            map.put("pdf", "application/pdf");

            // Images
            map.put("bm", "image/bmp");
            map.put("bmp", "image/bmp");
            map.put("png", "image/png");
            map.put("jpg", "image/jpeg");
            map.put("jpeg", "image/jpeg");
            map.put("jfif", "image/jpeg");
            map.put(".jfif-tbnl", "image/jpeg");
            map.put("jpe", "image/jpeg");
            map.put("svg", "image/svg+xml");
            map.put("svgz", "image/svg+xml");
            map.put("tif", "image/tiff");
            map.put("tiff", "image/tiff");
            map.put("btf", "image/tiff");
            map.put("gtiff", "image/tiff");
            map.put("tf8", "image/tiff");
            map.put("dng", "image/tiff");
            map.put("fgd", "image/tiff");
            map.put("sid", "image/x-mrsid-image");
            map.put("gif", "image/gif");

            map.put("jp2", "image/jp2");
            map.put("jpm", "image/jpm");
            map.put("jpf", "image/jpx");
            map.put("jpx", "image/jpx");

            map.put("dpx", "image/x-dpx");

            map.put("hdp", "image/image/vnd.ms-photo");
            map.put("wdp", "image/image/vnd.ms-photo");

            map.put("fits", "image/fits");

            map.put("dwg", "image/vnd.dwg");
            map.put("dxf", "image/vnd.dxf");

            map.put("ico", "image/x-icon");

            map.put("webp", "image/webp");

            // Assigned only after every put, so no caller gets a partly filled table.
            mimeTypeMap = map;
        }

        return mimeTypeMap;
    }

    public static boolean isAudio(String type)
    {
        // Case-sensitive prefix test, so "Audio/ogg" is false. The MLP type is accepted separately
        // because the table files the mlp extension under application/.
        if (type ==  null)
            return false;
        else if (type.startsWith("audio/"))
            return true;
        else if ("application/vnd.dolby.mlp".equals(type))
            return true;
        return false;
    }
    public static boolean isImage(String type)
    {
        // Prefix test only, case-sensitive like isAudio.
        if (type ==  null)
            return false;
        else if (type.startsWith("image/"))
            return true;
        return false;
    }
    public static boolean isVideo(String type)
    {
        // Besides the video/ prefix, accepts the application/ types the table assigns to rm, rmvb,
        // ps, mxf and gxf, so those extensions count as video.
        if (type ==  null)
            return false;
        else if (type.startsWith("video/"))
            return true;
        else if ("application/vnd.rn-realmedia".equals(type))
            return true;
        else if ("application/postscript".equals(type))
            return true;
        else if ("application/mxf".equals(type))
            return true;
        else if ("application/gxf".equals(type))
            return true;
        return false;
    }

    /**
     * Lower-case and without parameters: "Audio/OGG; codecs=vorbis" yields "ogg".
     */
    public String getSubtype() {
        return this.subtype;
    }
    public String getType() {
        return this.type;
    }

    /**
     * Returns the input to parse verbatim, not a rebuilt type/subtype pair.
     */
    @Override
    public String toString()
    {
        return this.mimeString;
    }
}
