package media.library;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ContentApplication;
import app.cursor2.ContentPaths;
import app.media.Browsable;
import app.media.Item2;
import app.media.Listing;
import app.media.TrackInfo;
import app.util.Logger2;

/**
 * Collects file paths and passes them to a MediaScannerConnection that is opened on demand and
 * closed once the scans of a drained queue have completed.
 */
public class MediaScanQueue {

   private static final String TAG = Logger2.tagFor(MediaScanQueue.class);

   private final ConcurrentLinkedQueue pendingPaths = new ConcurrentLinkedQueue<String>();

   private volatile MediaScannerConnection scanner;

   private int scansInProgress;

   // Public methods

   public void onItemAdded(Listing item) {
      if (item instanceof TrackInfo) {
         TrackInfo track = (TrackInfo) item;
         queueContainerFiles(track);
      }
      else if (item instanceof Browsable) {
         Browsable browsable = (Browsable) item;
         if (browsable.getBrowseType() == Browsable.BrowseType.CONTAINER_CHILDREN) {
            onContainerChildren(browsable);
         }
      }
   }

   public void queueContainerFiles(TrackInfo trackInfo) {
      CopyOnWriteArrayList children = trackInfo.getChildren();
      if (children == null) return;
      for (Object child : children) {
         Item2 item = (Item2) child;
         // Only the first child whose artwork URI resolves to a file path is queued; the loop
         // stops after it.
         Uri uri = item.getArtwork().getUri();
         String filePath = ContentPaths.getPath(ContentApplication.getAppContext(), uri);
         if (filePath != null) {
            enqueue(filePath);
            break;
         }
      }
   }

   // Private methods

   private synchronized void connect() {
      // No connection is opened while the queue is empty.
      if (pendingPaths.isEmpty()) return;
      // Only one connection exists at a time. Paths added while it is connecting wait in the queue
      // and are picked up by scanPending.
      if (scanner == null) {
         MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
               // Scanning starts only once the service reports that it is connected.
               scanPending();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
               scanCompleted();
            }
         };

         scanner = new MediaScannerConnection(ContentApplication.getAppContext(), client);
         scanner.connect();
      }
   }

   private void enqueue(String filePath) {
      pendingPaths.add(filePath);
      connect();
   }

   private void onContainerChildren(Browsable browsable) {

   }

   private synchronized void scanPending() {
      String path;
      int count = 0;
      // Drains until peek returns null, so paths added during the loop are also scanned. A lost
      // connection stops it; the paths left wait in the queue for the next connection.
      while ((path = (String) pendingPaths.peek()) != null) {
         if (scanner == null || !scanner.isConnected()) break;
         pendingPaths.remove(path);
         scanPath(path);
         count++;
      }
      // The scans run after this returns, so the connection is closed by the last
      // onScanCompleted; it is closed here only when no scan was issued.
      scansInProgress += count;
      if (scansInProgress == 0) {
         if (scanner != null) scanner.disconnect();
         scanner = null;
      }

      // count is the number of paths taken from the queue, not a count of completed scans.
      String message = "Scanned " + count + " files";
      ContentApplication.setUserLevel(message, 1008);
   }

   private synchronized void scanCompleted() {
      if (--scansInProgress > 0) return;
      // The connection is closed and cleared, and paths queued meanwhile open a fresh one.
      if (scanner != null) scanner.disconnect();
      scanner = null;
      connect();
   }

   private void scanPath(String filePath) {
      // With no open connection the path is dropped, not requeued.
      if (scanner == null) return;
      if (!scanner.isConnected()) {
         // Connection was lost; drop it.
         scanner = null;
         return;
      }
      scanner.scanFile(filePath, null);
   }

}
