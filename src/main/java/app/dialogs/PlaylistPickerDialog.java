/*
 * Shows a list of playlist choices for a pending item and its tracks: a "new playlist" row, then,
 * if the renderer has any, an "existing playlists" header followed by the playlists. The item, its
 * tracks and a flag live in static fields that setSource fills before the dialog is shown.
 * setupView uses them to build the header and the list, and loadChoices fills the list from the
 * renderer. Tapping the first row hands everything to AddToPlaylistDialog, tapping a playlist row
 * calls addItemsToPlaylist with the checkbox state, and either tap dismisses the dialog.
 */
package app.dialogs;

import static app.ContentApplication.assertFail;
import static app.ContentApplication.checkAssertion;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.http.UriSpec;
import app.image.GlideHelper;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.Timed;
import app.media2.ListEntry;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.util.DrawableUtils;
import app.util.Logger2;
import mediaicons.MediaIcons;

public class PlaylistPickerDialog extends BasePlaylistDialog {

	/**
	 * These static fields are shared by all instances, so setSource asserts that the previous
	 * source was cleared. Here only onCancel clears currentItem and currentTracks, and it leaves
	 * allowSelection unchanged.
	 */
	private static Listing currentItem;
	private static List currentTracks;
	private static boolean allowSelection;

	private PlaylistAdapter adapter;
	private CheckBox checkBox;

	public PlaylistPickerDialog() {
	}

	@Override
	public int getLayoutResId() {
		return R.layout.dialog_playlist_picker;
	}
	
	/**
	 * Must be called before the dialog is shown, because setupView fails its assertion when
	 * currentItem is null.
	 */
	public void setSource(Listing item, List tracks, boolean remove) {
		checkAssertion(currentItem == null);
		checkAssertion(currentTracks == null);
		currentItem = item;
		currentTracks = tracks;
		allowSelection = remove;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		currentItem = null;
		currentTracks = null;
	}

	@Override
	public void setupView(final AlertDialog dialog, View parentView, Bundle savedInstanceState) {

		parentView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		if (currentItem == null) {
			assertFail();
			return;
		}

		final MediaLibraryProvider renderer = RendererRegistry.getRenderer(currentItem.getParent());

		if (currentItem == null) {
			assertFail();
			return;
		}

		final ImageView art = (ImageView) parentView.findViewById(R.id.header_art);
		// Prefers the item's image, then its cover, and falls back to a gray-tinted icon for the
		// item's type.
		final UriSpec uri = currentItem.getImage() != null ? currentItem.getImage() : currentItem.getCover();
		if (uri != null) {
			GlideHelper.loadUri(getContext(), uri.getUri(), art);
		} else {
			art.setImageResource(MediaIcons.iconTypeFor(currentItem));
			DrawableUtils.tintImageDrawableRes(art, android.R.color.darker_gray);
		}
		TextView title = (TextView) parentView.findViewById(R.id.header_title);
		title.setText(currentItem.getTitle());

		// setup view
		ListView list = (ListView) parentView.findViewById(R.id.playlist_list);

		adapter = new PlaylistAdapter(new ArrayList());
		list.setAdapter(adapter);

		// checkBox is read at click time, after it has been bound below. The header row at
		// position 1 never gets a tag, so tapping it only dismisses the dialog.
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (position == 0) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				AddToPlaylistDialog dlg = new AddToPlaylistDialog();

				dlg.setPending(currentItem, currentTracks, checkBox.isChecked(), allowSelection);
				dlg.show(fm, "newplaylist");
			} else {
				Object obj = view.getTag();
				if (obj instanceof Timed) {
					Browsable target = (Browsable) obj;
					boolean removeDups = checkBox.isChecked();
					addItemsToPlaylist(renderer, target, currentItem, currentTracks, removeDups, allowSelection);
				}
			}

			dismissDialog();
		});

		checkBox = (CheckBox) parentView.findViewById(R.id.playlist_checkbox);
		// The saved checkbox state is restored only when the box is visible. Each click stores the
		// new state through saveCheckboxState.
		boolean visible = shouldShowCheckbox(renderer, currentItem);
		checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (checkBox.getVisibility() == View.VISIBLE) {
			checkBox.setChecked(isCheckboxChecked());
		}

		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBox != null) {
					saveCheckboxState(checkBox.isChecked());
				}
			}
		});

		loadChoices();
	}

	/**
	 * The first entry is always the "new playlist" placeholder. The header and the renderer's
	 * playlists follow only when getTopItems returns at least one item. The list is replaced with
	 * clear and addAll rather than by a new adapter.
	 */
	private void loadChoices() {

		if (currentItem == null) {
			assertFail();
			return;
		}

		Context ctx = getContext();
		if (ctx == null) {
			Logger2.error("", "");
			assertFail();
			return;
		}

		DeviceRecord device = currentItem.getParent();
		MediaLibraryProvider renderer = RendererRegistry.getRenderer(device);
		// With no renderer the adapter stays empty and only a toast explains it.
		if (renderer == null) {
			Toast.makeText(ctx, "MediaLibrary=null (2)", Toast.LENGTH_LONG).show();
			return;
		}

		List choices = new ArrayList();

		// add new playlist
		choices.add(new ListEntry(device, Browsable.BrowseType.NONE, "?", ctx.getString(R.string.new_playlist)));

		// add existing playlist
		List items = renderer.getTopItems(60);
		if (items.size() > 0) {
			choices.add(new ListEntry(device, Browsable.BrowseType.NONE, "?", ctx.getString(R.string.existing_playlists)));
			choices.addAll(items);
		}

		adapter.clear();
		adapter.addAll(choices);

	}

	//////// ITEM ADAPTER

	public class PlaylistAdapter extends ArrayAdapter {
		private static final int ITEM_TYPE_BASIC = 0;
		private static final int ITEM_TYPE_PLAYLIST = 1;


		public PlaylistAdapter(List objects) {
			super(getActivity().getApplicationContext(), 0, objects);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 1, the "existing playlists" header, uses the header layout. Position 0
			// and every playlist row use the playlist layout, and the two view types keep recycled
			// views on a matching layout.
			if (position == 1) {
				return ITEM_TYPE_BASIC;
			} else {
				return ITEM_TYPE_PLAYLIST;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Listing media = (Listing) getItem(position);

			View view = convertView;
			if (view == null) {
				if (getItemViewType(position) == ITEM_TYPE_BASIC) {
					view = getActivity().getLayoutInflater().inflate(R.layout.item_playlist_header, parent, false);
				} else {
					view = getActivity().getLayoutInflater().inflate(R.layout.item_playlist, parent, false);
				}
			}

			if (media == null) {
				assertFail();
				return view;
			}

			TextView title = (TextView) view.findViewById(R.id.item_title);
			ImageView art = (ImageView) view.findViewById(R.id.item_art);

			// clear is called before the static icon is set, because a recycled view may come from
			// a playlist row that loaded artwork.
			if (position == 0) {
				if (art != null) {
					GlideHelper.clear(art);
					art.setImageResource(R.drawable.ic_playlist_add);
					DrawableUtils.tintImageDrawableRes(art, android.R.color.darker_gray);
				}

				title.setSingleLine();
			} else if (position > 1) {

				if (art != null) {
					if (media.getImage() == null) {
						GlideHelper.clear(art);
						art.setImageResource(R.drawable.ic_playlist);
						DrawableUtils.tintImageDrawableRes(art, android.R.color.darker_gray);
					} else {
						GlideHelper.loadUri(getContext(), media.getImage().getUri(), art);
					}
				} else {
					assertFail();
				}

				// Only playlist rows get a tag, and that tag is what the click listener checks
				// before adding tracks.
				view.setTag(media);
			}

			title.setText(media.getTitle());
			return view;
		}
	}
}
