/*
 * Puts a file path and an Android content URI behind one BaseSource API, so an HTTP handler can
 * report size, type and modification time and then stream all or part of the bytes. Callers must
 * call open() before writeRange() and close() afterwards, because each source keeps its open
 * handle in an instance field between those calls. FileSource reads through a RandomAccessFile.
 * ContentUriSource prefers a ParcelFileDescriptor, which allows seeking and a known length, and
 * falls back to a plain InputStream that can only be sent whole. The static debug flag gates all
 * logging below.
 */
package app.httpserver;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import app.ContentApplication;
import app.cursor2.DiagnosticsTask;
import app.util.Logger2;
import app.util.StringUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class ContentSources {
  
  private static String tag = Logger2.makeTag(ContentSources.class);
  
  /**
   * Off switch for every debug log in both sources; set it to true to trace opening and range
   * copies.
   */
  private static boolean debug = false;
  
  public abstract static class BaseSource {
    
    public abstract boolean exists();
    public abstract long getLength();
    public abstract long getLastModified();
    public abstract String getPath();
    public abstract String getMimeType();

    public abstract void open() throws IOException; 
    public abstract void close(); 
    public abstract void writeRange(OutputStream output, long start, long length) throws IOException;

    /**
     * Close failures are swallowed so close() always finishes, and a null argument is ignored, so
     * close() can run even when open() never succeeded.
     */
    protected void closeQuietly(Closeable closeable) {
      try {
        if(closeable != null)
          closeable.close();
      } catch (IOException ex) {
      }
    }

    /**
     * Takes the last path segment through FilenameUtils.getName. When that is empty, as for a path
     * ending in a slash, it falls back to the whole path.
     */
    public String getName() {
      String displayName = FilenameUtils.getName(getPath());
      if(StringUtils.isNullOrEmpty(displayName))
        displayName = getPath();
      return displayName;
    }
    
  }
  
  public static class FileSource extends BaseSource {
    
    private String path;
    private String mimeType;
    private File localFile;
    private RandomAccessFile file;

    public FileSource(String path, String mimeType) {
      this.path = path;
      this.mimeType = mimeType;
      // localFile is resolved under the root directory and serves only the metadata queries;
      // open() reads from the raw path string instead.
      this.localFile = new File("/", path);
    }
    
    @Override
    public boolean exists() {
      return localFile.exists();
    }

    @Override
    public long getLength() {
      return localFile.length();
    }

    @Override
    public long getLastModified() {
      return localFile.lastModified();
    }

    @Override
    public String getPath() {
      return path;
    }

    @Override
    public String getMimeType() {
      return mimeType;
    }

    @Override
    public void open() throws FileNotFoundException {
      this.file = new RandomAccessFile(path, "r");
    }

    @Override
    public void close() {
      closeQuietly(this.file);
      this.file = null;
    }
    
    @Override
    public void writeRange(OutputStream output, long start, long length) throws IOException {

      // The field is copied into a local before the null check, and calling writeRange before
      // open() or after close() throws IllegalStateException.
      RandomAccessFile localCopy = this.file;
      if (localCopy == null)
        throw new IllegalStateException();
      
      byte[] buff = new byte[10240];
      int bytesRead;

      // A length equal to the whole file, or -1 for unknown, streams from the current file pointer
      // to end of file without seeking to start.
      if (localCopy.length() == length || length == -1) {
        // Write full range.
        while ((bytesRead = localCopy.read(buff)) > 0)
          output.write(buff, 0, bytesRead);
      } else {
        // Write a partial range.
        localCopy.seek(start);
        // length counts down the bytes still owed. With length 25000 and the 10240-byte buffer,
        // two full reads leave 4520. The third read drives length to -5720, so only -5720 + 10240
        // = 4520 bytes of it are written before stopping. If end of file comes first, the loop
        // simply ends.
        while ((bytesRead = localCopy.read(buff)) > 0) {
          length -= bytesRead;
          if (length <= 0) {
            output.write(buff, 0, (int) length + bytesRead);
            break;
          }
          output.write(buff, 0, bytesRead);
        }
      }
    }
  }
  
  public static class ContentUriSource extends BaseSource {

    private final Uri uri;
    private final Context context;
    private final String mimeType;
    
    /**
     * pfd and inputStream are the two open handles. open() sets at most one of them, and
     * writeRange picks its copy path by which one is non-null.
     */
    ParcelFileDescriptor pfd;
    InputStream inputStream;

    /**
     * Filled once by loadContentInfo; after a failed lookup it holds an empty ContentInfo so the
     * lookup is not repeated.
     */
    private DiagnosticsTask.ContentInfo contentInfo;

    public ContentUriSource(Context context, Uri uri, String mimeType) {
      this.context = context;
      this.uri = uri;
      this.mimeType = mimeType;
    }
    
    @Override
    public boolean exists() {
      // Always true; a missing or unreadable URI surfaces only as an IOException from open().
      return true;
    }

    @Override
    public long getLength() {
      
      // Attempt to obtain contentLength from fd
      {
        try {
          // Opens the source as a side effect so the handle kind is known. Only a
          // descriptor-backed source reports a length, taken from the cached content info rather
          // than from the descriptor itself.
          open();
          if (pfd != null) {
            return loadContentInfo().contentLength;
          }
        } catch (IOException ex) {
        }
      }
      
      // Length is unknown when only an input stream is available
      return -1L;
    }

    /**
     * No modification time is looked up, so the value changes on every call.
     */
    @Override
    public long getLastModified() {
      // Return the current time
      return System.currentTimeMillis();
    }

    @Override
    public String getPath() {
      String path = uri.getPath();
      // A fixed marker string replaces null so getName and logging never receive null.
      return path == null ? "path==null" : path;
    }

    @Override
    public String getMimeType() {
      return mimeType;
    }

    @Override
    public void open() throws IOException {
      // Repeat calls return at once while a handle is held, so getLength and the caller of
      // writeRange can both call open() without opening twice.
      if(pfd != null || inputStream != null)
        return;
      
      try {
        // The descriptor is tried first because it supports seeking for partial ranges; the input
        // stream is used only when the resolver returns no descriptor.
        pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd != null) {
          if(debug) Logger2.debug(tag, "Opened contentPfd: " + uri.toString());
          return;
        }
  
        inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream != null) {
          if(debug) Logger2.debug(tag, "Opened contentInputStream: " + uri.toString());
          return;
        }
      } catch (SecurityException ex) {
        if(debug) Logger2.warn(tag, ex.toString());
        // A SecurityException is treated as expired shared-media permission. The app user level is
        // set with code 1009, and the failure is rethrown as an IOException so callers handle it
        // like any other open failure.
        ContentApplication.setUserLevel("Expired shared media permission", 1009);
        throw(new IOException("Permissions for shared media have expired"));
      }

      // Reached only when both resolver calls return null.
      throw(new IOException("Cannot open input stream: " + uri.toString()));
    }

    @Override
    public void close() {
      closeQuietly(pfd);
      closeQuietly(inputStream);
    }
    
    @Override
    public void writeRange(OutputStream output, long start, long length) throws IOException {
      if(debug) Logger2.debug(tag, "copy(): " + "start=" + start + ", length=" + length);
      if(debug) Logger2.debug(tag, "  " + "contentPfd=" + pfd + ", contentInputStream=" + inputStream);
      
      if(pfd == null && inputStream == null)
        throw new IOException("contentPfd == null && contentInputStream == null");
      
      // inputLength is -1 unless a descriptor is open. Either -1 or a requested length equal to
      // the content length selects the whole-content copy.
      long inputLength = getLength();
      if(debug) Logger2.debug(tag, "  " + "inputLength=" + length);
  
      // copy buffer
      byte[] copyBuffer = new byte[10240];
      int len;

      // write full range using Pfd
      if(pfd != null && (inputLength == length || inputLength < 0)) {
        if(debug) Logger2.debug(tag, "  " + "writing full range using contentPfd");
        // This stream wraps the shared descriptor and is not closed here; close() releases the
        // descriptor.
        FileInputStream fInputStream = new FileInputStream(pfd.getFileDescriptor());
        while ((len = fInputStream.read(copyBuffer)) > 0) {
          output.write(copyBuffer, 0, len);
        }
        return;
      }
      
      // write partial range using Pfd
      if(pfd != null) {
        if(debug) Logger2.debug(tag, "  " + "writing partial range using contentPfd");
        FileInputStream fInputStream = new FileInputStream(pfd.getFileDescriptor());
        // Moves the descriptor's file position to start through the channel. The same count-down
        // as in FileSource.writeRange then trims the last buffer to the requested length.
        fInputStream.getChannel().position(start);
        while ((len = fInputStream.read(copyBuffer)) > 0) {
          length -= len;
          if (length <= 0) {
            output.write(copyBuffer, 0, ((int) length) + len);
            break;
          }
          output.write(copyBuffer, 0, len);
        }
        return;
      }
      
      // write full range using InputStream
      if(inputStream != null) {
        if(debug) Logger2.debug(tag, "  " + "writing full range using contentInputStream");
        while ((len = inputStream.read(copyBuffer)) > 0) {
          output.write(copyBuffer, 0, len);
        }
        return;
      }
      
      // Code shouldn't get here.
      throw new IllegalStateException();
    }

    /**
     * synchronized so concurrent getLength calls run the DiagnosticsTask lookup at most once. The
     * result, or an empty ContentInfo, is kept for the life of the source.
     */
    private synchronized DiagnosticsTask.ContentInfo loadContentInfo() {
      if(contentInfo == null) {
        contentInfo = DiagnosticsTask.getContentInfo(context, uri);
        if(contentInfo == null) {
          contentInfo = new DiagnosticsTask.ContentInfo();
          if(debug) Logger2.warn(tag, "Failed to get contentInfo: " + uri.toString());
        }
        else {
          if(debug) {
            Logger2.debug(tag, "contentInfo.displayName: " + contentInfo.displayName);
            Logger2.debug(tag, "contentInfo.contentLength: " + contentInfo.contentLength);
            Logger2.debug(tag, "contentInfo.contentType: " + contentInfo.contentType);
          }
        }
      }
      return contentInfo;
    }
  }
}
