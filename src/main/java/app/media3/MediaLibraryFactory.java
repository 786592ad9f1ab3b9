/*
 * Picks a MediaLibraryProvider from the root DeviceRecord of a MediaSource by testing its kind in
 * order: media store, station, file system, my streams, empty. Test builds get a FakeMusicProvider
 * in place of the media store. A missing root or an unmatched kind triggers assertFail and falls
 * back to a MediaStoreProvider.
 */
package app.media3;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.storage.local.LocalFileProvider;
import app.stations.StationsSource;
import app.streams.MyStreamsSource;
import media.library.FakeMusicProvider;
import media.library.MediaStoreProvider;

public abstract class MediaLibraryFactory extends LibraryFactory{

    @Override
    public MediaLibraryProvider createLibrary(MediaSource mediaSource) {
        DeviceRecord rootItem = mediaSource.getRootItem();
        if (rootItem == null) {
            ContentApplication.assertFail();
            return new MediaStoreProvider(ContentApplication.getAppContext());
        }

        if(rootItem.isMediaStore()){
            if(ContentApplication.isTestBuild()){
                return new FakeMusicProvider(ContentApplication.getAppContext());
            }
            return new MediaStoreProvider(ContentApplication.getAppContext());
        }else if(rootItem.isStation()){
            return new StationsSource(ContentApplication.getAppContext());
        } else if(rootItem.isFileSystem()){
            // File-system roots pass the record itself, so the provider is built for that root.
            return LocalFileProvider.create(ContentApplication.getAppContext(), rootItem);
        } else if(rootItem.isMediaStore()) {
            return new MediaStoreProvider(ContentApplication.getAppContext());
        } else if(rootItem.isMyStreams()) {
            return new MyStreamsSource(ContentApplication.getAppContext());
        } else if(rootItem.isEmpty()) {
            return new EmptyMediaLibrary();
        }

        // Fallback for a root that matches none of the kinds.
        ContentApplication.assertFail();
        return new MediaStoreProvider(ContentApplication.getAppContext());
    }
}
