/*
 * Lets the user add a stream station to a container, or edit an existing one, through URL, name,
 * description and artwork fields. The static factories fill the arguments bundle with a device id,
 * an entity id (negative for a new station) and either a container or the current fields of an
 * existing track. setupView reads those arguments back, fills the inputs on first creation and
 * installs its own OK handler. That handler checks the URL and calls addStation, which builds the
 * item with buildStation and then either adds it to the container or updates the item with the
 * stored id.
 */
package app.dialogs;

import static app.ContentApplication.assertFail;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ContentApplication;
import app.dialog.AlertDialogFragment;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.DeviceRecord;
import app.media.ExtendedListing;
import app.media.Listing;
import app.media.Timed;
import app.media.TrackInfo;
import app.media2.DeviceLookup;
import app.media2.LocalMediaItem;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.streams.MyStreamsSource;
import app.util.Logger2;
import app.util.StringUtils;
import feedback.FeedbackBroadcastReceiver;

public class AddStationDialog extends AlertDialogFragment {

  private EditText stationUrlInput;
  private EditText stationNameInput;
  private EditText descriptionInput;
  private EditText artUrlInput;
  /**
   * Set in setupView from the "key_container" argument when it is a Timed. While it is null,
   * adding a new station only sends the "Oops [1]" error.
   */
  private Timed container;


  public AddStationDialog() {
  }


  /**
   * Only local devices are handled. For any other device assertFail is called and, if it returns,
   * item stays null, which leads to the "Oops [2]" error. An entity id of zero or more means edit:
   * updateItemId replaces that item. A missing argument or -1 means add to the container.
   */
  private void addStation(DeviceRecord device, Uri url, String stationName, String description, String artUrl) {
    LocalMediaItem item = null;
    if(device.isLocal()) {
      item = buildStation(device, url, stationName, description, artUrl);
    } else {
      assertFail();
    }

    if(item != null) {

      MediaLibraryProvider renderer = RendererRegistry.getRenderer(device);

      Bundle arg = getArguments();
      long itemId = -1;
      // A missing key falls back to -1, so an absent argument is treated as a new station.
      if(arg != null) itemId = arg.getLong("key_entity_local_id", -1);
      if (itemId < 0) {
        if(container != null) {
          renderer.addItemTo(container, item);
        } else {
          FeedbackBroadcastReceiver.sendError(ContentApplication.getAppContext(), "", "Oops [1]");
        }
      } else {
        renderer.updateItemId(itemId, item);
      }
    } else {
      FeedbackBroadcastReceiver.sendError(ContentApplication.getAppContext(), "", "Oops [2]");
    }
  }


  /**
   * Builds the item from the stream URL and overrides its title and subtitle only with non-empty
   * input, so blank fields keep what createItem set. An art URL that cannot be parsed is dropped
   * without notice, and a parsed one becomes both the small and the large artwork.
   */
  private LocalMediaItem buildStation(DeviceRecord device, Uri url, String stationName, String description, String artUrl) {
    LocalMediaItem item = null;
    if(device.isLocal()) {
      item = MyStreamsSource.createItem(url, null);
    } else {
      assertFail();
    }

    if(item != null) {
      if (!StringUtils.isNullOrEmpty(stationName)) item.setTitle(stationName);
      if (!StringUtils.isNullOrEmpty(description)) item.setSubtitle(description);

      if (!StringUtils.isNullOrEmpty(artUrl)) {
        String pref = "http://";
        if(!artUrl.contains("://")) artUrl = pref + artUrl;
        Uri uri = UriUtils.parseUri(artUrl);
        if(uri != null) {
          UriSpec u = new UriSpec(uri, true);
          item.setArtSmallUri(u);
          item.setArtLargeUri(u);
        }
      }
    }

    return item;
  }


  @Override
  public int getLayoutResId() {
    return R.layout.dialog_add_station;
  }




  @Override
  public void configureBuilder(AlertDialog.Builder b) {
    Bundle arg = getArguments();
    // The same entity-id rule as addStation picks the title: a missing argument or a negative id
    // means add, zero or more means edit.
    long entityId = arg != null ? arg.getLong("key_entity_local_id", -1) : -1;
    if(entityId < 0) {
      b.setTitle(R.string.add_station);
    } else {
      b.setTitle(R.string.edit_station);
    }

    // The null listener is replaced in setupView. The button's own click listener keeps the dialog
    // open when a check fails and returns early.
    b.setPositiveButton(R.string.ok, null);
    b.setNegativeButton(R.string.cancel, null);
  }


  @Override
  public void setupView(final AlertDialog dialog, View parentView, Bundle savedInstanceState) {


    // load container from arguments
    Bundle arg = getArguments();
    if(arg != null) {
      Listing media = MediaLibraryHelper.readArtwork(arg, "key_container");
      if(media instanceof Timed) container = (Timed)media;
    }


    // bind views
    stationUrlInput = (EditText)parentView.findViewById(R.id.station_url);
    stationNameInput = (EditText)parentView.findViewById(R.id.station_name);
    descriptionInput = (EditText)parentView.findViewById(R.id.station_description);
    artUrlInput = (EditText)parentView.findViewById(R.id.station_art_url);

    // pre-populate input controls, if available
    if(savedInstanceState == null && arg != null) {
      stationUrlInput.setText(arg.getString(KEY_STATION_URL));
      stationNameInput.setText(arg.getString("key_station_name"));
      descriptionInput.setText(arg.getString("key_desc"));
      artUrlInput.setText(arg.getString("key_art_url"));
    }


    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Context ctx = dialog.getContext();

        String station = stationUrlInput.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(station)) {
          Toast.makeText(ctx, R.string.station_url_required, Toast.LENGTH_LONG).show();
          return;
        }

        // default to http:// when no scheme is given
        String pref = "http://";
        if(!station.contains("://")) station = pref + station;
        Uri u = UriUtils.parseUri(station);
        if(u == null) {
          Toast.makeText(ctx, "Invalid URL", Toast.LENGTH_LONG).show();
          return;
        }


        // Without a parsable "key_device_id" argument nothing is saved and the dialog stays open.
        DeviceLookup device = getArguments() == null ? null : DeviceLookup.parse(getArguments().getString("key_device_id"));
        if(device == null) {
          Toast.makeText(ctx, "Internal error. Missing device id", Toast.LENGTH_SHORT).show();
          return;
        }


        // Any exception from saving is logged and shown as a toast, and the dialog is still
        // dismissed below.
        try {
          addStation(device, u, stationNameInput.getText().toString(), descriptionInput.getText().toString(), artUrlInput.getText().toString());
        } catch(Exception ex) {
          Logger2.error("", "" + ex.toString());
          Toast.makeText(ctx, "Error adding station", Toast.LENGTH_LONG).show();
        }

        dismissAllowingStateLoss();

      }
    });
  }


  /**
   * ExtendedListing tracks store their getLastModified() value as the entity id, which later
   * selects edit mode. Other tracks get -1, so OK adds the station instead of editing it.
   */
  public static AddStationDialog newInstanceForItem(TrackInfo track) {
    Bundle args = new Bundle();
    args.putString("key_device_id", track.getParent().toString());
    if(track instanceof ExtendedListing) {
      args.putLong("key_entity_local_id", ((ExtendedListing)track).getLastModified());
    } else {
      args.putLong("key_entity_local_id", -1);
    }


    String [] parts = track.getKey().split(":", 2);
    if(parts.length == 2 && parts[1] != null) {
      args.putString(KEY_STATION_URL, parts[1]);
    } else {
      assertFail();
    }


    args.putString("key_station_name", track.getTitle());
    args.putString("key_desc", track.getDescription());

    // The art URL is stored only when the track has a cover with a URI.
    Uri artUrl = track.getCover() == null ? null : track.getCover().getUri();
    if(artUrl != null) args.putString("key_art_url", artUrl.toString());

    AddStationDialog dlg = new AddStationDialog();
    dlg.setArguments(args);
    return dlg;
  }


  /**
   * Always opens in add mode. The container is written with putArtwork under "key_container" and
   * read back with readArtwork in setupView.
   */
  public static AddStationDialog newInstanceForContainer(Timed media) {
    Bundle args = new Bundle();
    args.putString("key_device_id", media.getParent().toString());
    args.putLong("key_entity_local_id", -1);
    MediaLibraryHelper.putArtwork(media, args, "key_container");
    AddStationDialog dlg = new AddStationDialog();
    dlg.setArguments(args);
    return dlg;
  }


  private static final String KEY_STATION_URL = "key_station_url";

}
