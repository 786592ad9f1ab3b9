/*
 * Inspects the platform's MediaCodecList to report which audio formats the device's codecs
 * declare. describeCodecs produces a readable listing of every codec with its audio MIME types.
 * getCodecSupport scans the same list once, sets a flag for each recognised WMA, DSD, AIFF or APE
 * subtype, and caches the result for all later calls.
 */
package app.settings;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import app.http.MimeType;

import java.util.Locale;

public abstract class CodecSupport {
   public static class CodecFlags {
      public volatile boolean wmaSupported;
      public volatile boolean dsdSupported;
      public volatile boolean aifSupported;
      public volatile boolean apeSupported;
   }

   /**
    * Every codec, encoders included, gets its name and isEncoder lines. Only supported types whose
    * lower-cased text contains "audio" are listed, and a separator follows each codec.
    */
   public static String describeCodecs() { // lists audio types only
      StringBuilder infoBuilder = new StringBuilder();
      int n = MediaCodecList.getCodecCount();
      for (int i=0; i<n; i++) {
         MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
         infoBuilder.append("Codec Name: ").append(info.getName()).append("\n");
         infoBuilder.append("  isEncoder: ").append(info.isEncoder()).append("\n");
         String[] supportedTypes = info.getSupportedTypes();
         for (String mime: supportedTypes) {
            if (mime.toLowerCase(Locale.US).contains("audio")) {
               infoBuilder.append("  ").append(mime).append("\n");
            }
         }
         infoBuilder.append("-------------------------------").append("\n\n");
      }
      String info = infoBuilder.toString();
      return info;
   }

   /**
    * Set by the first getCodecSupport call and returned unchanged afterwards; only read and
    * written under that method's lock.
    */
   private static CodecFlags cachedCodecs = null;

   /**
    * Synchronized so that concurrent first calls run one scan and share one instance. Flags only
    * go from false to true, and codecs are not filtered by encoder or decoder. Null type arrays,
    * null names and names MimeType.parse rejects are skipped.
    */
   public static synchronized CodecFlags getCodecSupport() {
      if (cachedCodecs != null) {
         return cachedCodecs;
      }

      CodecFlags codecFlags = new CodecFlags();
      cachedCodecs = codecFlags;

      // mime type
      int n = MediaCodecList.getCodecCount();
      for (int i=0; i<n; i++) {
         MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
         String[] mimeTypes = info.getSupportedTypes();
         if (mimeTypes == null) {
            continue;
         }
         for (String mimeTypeName: mimeTypes) {
            if (mimeTypeName == null) {
               continue;
            }
            MimeType mimeType = MimeType.parse(mimeTypeName);
            if (mimeType == null) {
               continue;
            }
            // Matching uses the subtype alone, so any type with a subtype such as "x-dsf" or "dff"
            // sets dsdSupported. Unlisted subtypes leave every flag unchanged.
            switch (mimeType.getSubtype()) {
               case "x-ms-wma":
                  codecFlags.wmaSupported = true; break;
               case "dsd":
               case "x-dsd":
               case "dff":
               case "x-dff":
               case "dsf":
               case "x-dsf":
                  codecFlags.dsdSupported = true; break;
               case "aif":
               case "x-aif":
               case "aiff":
               case "x-aiff":
                  codecFlags.aifSupported = true; break;
               case "ape":
               case "x-ape":
                  codecFlags.apeSupported = true; break;
            }
         }
      }

      return codecFlags;
   }

}
