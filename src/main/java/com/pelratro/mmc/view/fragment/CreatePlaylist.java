/*
 * Lets the user reorder and remove the tracks of the smart playlist held in MyMusicCloud, then
 * name it and save it. The adapter is built over the playlist's own audio list, so the drop and
 * remove listeners change that list in place and then tell the adapter to redraw. Saving opens a
 * name popup whose confirmation starts a CreateNewPlaylistLoader, which closes this screen once
 * the playlist is stored. CreateSmartPlaylistLoader opens this activity after its request
 * succeeds.
 */
package com.pelratro.mmc.view.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.SmartPlaylistAdapter;
import com.pelratro.mmc.view.dialog.NamePopup;
import com.pelratro.mmc.view.listener.OnClickListener;

import java.util.ArrayList;

public class CreatePlaylist extends BaseFragmentActivity {

	private SmartPlaylistAdapter	adapter;
	private Playlist				playlist;
	private NamePopup				popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playlist);
		playlist = MyMusicCloud.getInstance().getSmartPlaylist();
		getSupportActionBar().setTitle(R.string.create_playlist);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DragSortListView list = (DragSortListView) findViewById(R.id.list);
		// With no smart playlist the adapter gets an empty list, and saving then shows a toast
		// instead of the name popup.
		if (playlist != null) {
			adapter = new SmartPlaylistAdapter(this, playlist.getAudios());
		} else {
			adapter = new SmartPlaylistAdapter(this, new ArrayList<>());
		}
		list.setAdapter(adapter);
		DragSortController controller = new DragSortController(list);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// A drag starts as soon as the handle is touched, and flinging a row sideways removes it.
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);

		list.setFloatViewManager(controller);
		list.setOnTouchListener(controller);
		list.setDragEnabled(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		list.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// The move takes the item out and inserts it at the target index: with [A, B, C],
				// from 0 to 2 gives [B, C] and then [B, C, A].
				if (from != to) {
					Audio audio = (Audio) playlist.getAudios().get(from);
					playlist.getAudios().remove(audio);
					playlist.getAudios().add(to, audio);
					adapter.notifyDataSetChanged();
				}
			}
		});

		list.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// Removes by index from the same list the adapter shows, so the row and the saved
				// playlist stay in step.
				playlist.getAudios().remove(which);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.smart_playlist, menu);
		boolean unlimited = MyMusicCloud.getInstance().getLoggedUser().isUnlimited();
		// Unlimited users get no upgrade menu entry.
		if(unlimited) {
			menu.findItem(R.id.upgrade).setVisible(false);
		}
		initChromecastMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.save) {
			// The check is on the playlist object, not its size, so a playlist whose tracks were
			// all removed still reaches the name popup.
			if (playlist != null) {
				popup = new NamePopup(CreatePlaylist.this, new OnClickListener() {
					@Override
					public void onClick() {
						playlist.setName(popup.getName());
						// true marks this as a smart playlist, so the loader finishes this
						// activity after a successful save.
						new CreateNewPlaylistLoader(CreatePlaylist.this, playlist, true).execute();
					}
				});
				popup.show();
			} else {
				Utils.showToast(getResources().getString(R.string.cant_save_empty_playlist));
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void notifyUI(boolean similar) {
		adapter.notifyDataSetChanged();
	}
}
