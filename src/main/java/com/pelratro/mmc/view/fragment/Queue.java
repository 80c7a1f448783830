/*
 * Activity that shows the play queue in a drag-sort list. Tapping a row plays that position,
 * dragging a handle reorders songs, and flinging a row removes it. A reorder moves the queue's
 * current position so it keeps pointing at the same song, and each reorder or clear is saved
 * through MediaManager.saveQueue. Player callbacks refresh the adapter on the UI thread.
 * bypassStreamListener is set in onCreate and cleared in onPause and onStop.
 */
package com.pelratro.mmc.view.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.view.adapter.QueueAdapter;

public class Queue extends BaseFragmentActivity {

	private QueueAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set true only here and set false again on pause and stop; its effect lies in
		// BaseFragmentActivity.
		bypassStreamListener = true;
		setContentView(R.layout.queue);
		// Registers this activity with SongPlayer as a player listener.
		SongPlayer.getInstance().addPlayerListener(this);
		getSupportActionBar().setTitle(R.string.queue);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
		// The adapter is built over queue.getAudios(). Later edits go through the queue and are
		// followed by notifyDataSetChanged.
		adapter = new QueueAdapter(Queue.this, queue.getAudios());
		DragSortListView list = (DragSortListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// Scrolls so the current song is the first visible row.
		list.setSelectionFromTop(queue.getCurrentPosition(), 0);

		final DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        // A drag starts on touch-down on the handle, and a fling removes the row.
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);

        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        list.setDragEnabled(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Finishes the activity before playback starts at the tapped offset.
				finish();
				MediaManager.getInstance().playOffset(position);
			}
		});

		list.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				if (from != to) {
					com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
					// Keeps the current song selected. With current at 3: moving 3 to 0 gives 0,
					// moving 1 to 5 gives 2, and moving 6 to 2 gives 4. Moves entirely above or
					// below 3 leave it unchanged.
					if (from == queue.getCurrentPosition()) {
						queue.setCurrentPosition(to);
					} else if ((from < queue.getCurrentPosition()) && (to >= queue.getCurrentPosition())) {
						queue.setCurrentPosition(queue.getCurrentPosition() - 1);
					} else if ((from > queue.getCurrentPosition()) && (to <= queue.getCurrentPosition())) {
						queue.setCurrentPosition(queue.getCurrentPosition() + 1);
					}
					// The song is read at from before it is removed, because removal shifts later
					// indices.
					Audio audio = (Audio) queue.getAudios().get(from);
					// The queue lock keeps a background save from writing the songs meanwhile.
					synchronized(queue){
						// Removing and then inserting at to leaves the song at final index to. The
						// lock keeps both steps together.
						queue.remove(audio);
						queue.addAudioAt(audio, to);
					}
					adapter.notifyDataSetChanged();
					// Saved after every completed drop.
					MediaManager.getInstance().saveQueue(true);
				}
			}
		});

		list.setRemoveListener(new DragSortListView.RemoveListener() {

			@Override
			public void remove(int which) {
				MediaManager.getInstance().removeFromQueue(which);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.queue, menu);
		boolean unlimitedUser = MyMusicCloud.getInstance().getLoggedUser().isUnlimited();
		if(unlimitedUser) {
			// Unlimited users get no upgrade entry.
			menu.findItem(R.id.upgrade).setVisible(false);
		}
		// Chromecast
		initChromecastMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clearQueue) {
			com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
			// An empty queue is left as it is, and no save happens.
			if (queue.getAudios().isEmpty()) {
				return true;
			} else {
				// Playback stops and the position is reset to -1 before the list is emptied, so no
				// current index points into a cleared list.
				SongPlayer.getInstance().stop();
				queue.setCurrentPosition(-1);
				synchronized(queue){
					queue.getAudios().clear();
				}
				adapter.notifyDataSetChanged();
				MediaManager.getInstance().saveQueue(true);
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Callbacks may come from a non-UI thread, so adapter updates are posted with runOnUiThread.
	 * The null check covers callbacks that arrive before onCreate has built the adapter.
	 */
	public void downloadStarted() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void started() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void loadMiniPlayer() {}

	@Override
	public void notifyUI(boolean similar) {
		// Unlike the player callbacks, this one updates the adapter directly, so callers must
		// already be on the UI thread.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		bypassStreamListener = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		bypassStreamListener = false;
	}
}
