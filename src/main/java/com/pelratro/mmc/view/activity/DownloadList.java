/*
 * Lists the audios that PendingDownloadFilter returns in a drag-sort list. Flinging an item
 * cancels its download, deletes its file and saves it as not downloaded, and the stop menu item
 * cancels every listed download. The list is loaded in onCreate, loaded again when the local
 * "downloadedOrDeleted" broadcast arrives, and loaded again after stop. The receiver is registered
 * in onCreate and unregistered in onDestroy. The audios list and the adapter are shared by the
 * receiver, the remove listener and the menu handler, and are only written on the UI thread.
 */
package com.pelratro.mmc.view.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.PendingDownloadFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.view.adapter.CustomAdapter;
import com.pelratro.mmc.view.fragment.BaseFragmentActivity;

import java.util.List;

public class DownloadList extends BaseFragmentActivity {

	/**
	 * Holds the rows the adapter shows; the remove listener looks items up by position here, so it
	 * must stay in step with the adapter. Each reload replaces it whole.
	 */
	private List<ListModel> audios;

	private CustomAdapter adapter;

	/* -----------------------------------------------------------------------------------------------------------------------------------------
	 * Lifecycle
	 * ----------------------------------------------------------------------------------------------------------------------------------------- */

	private BroadcastReceiver downloadedOrDeletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread() {

				@Override
				public void run() {
					// The query runs on a worker thread; the list is replaced and the adapter
					// notified on the UI thread, where the list view reads them.
					final List<ListModel> found = GenericDAO.getInstance().search(Audio.class, new PendingDownloadFilter(), true);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							audios = found;
							adapter.setElements(audios);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listens for the whole life of the screen, until onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadedOrDeletedReceiver, new IntentFilter("com.pelratro.mmc.downloadedOrDeleted"));

		setContentView(R.layout.download_list);
		this.getSupportActionBar().setTitle(R.string.manage_downloads);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The first load runs on the UI thread, with the same query the receiver uses.
		audios = GenericDAO.getInstance().search(Audio.class, new PendingDownloadFilter(), true);

		DragSortListView downloadList = (DragSortListView)findViewById(R.id.list);
		adapter = new CustomAdapter(this, audios);
		adapter.setSubtitle(true);
		downloadList.setAdapter(adapter);
		// Drags start on touch-down on the drag handle, and an item is removed by a fling or by
		// tapping its click_remove view. The controller serves as both float view manager and
		// touch listener.
		DragSortController controller = new DragSortController(downloadList);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);

		downloadList.setFloatViewManager(controller);
		downloadList.setOnTouchListener(controller);
		downloadList.setDragEnabled(true);
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		downloadList.setRemoveListener(new DragSortListView.RemoveListener() {

			@Override
			public void remove(int which) {
				// Positions at or past the end of the current list are ignored.
				if (which < audios.size()) {
					Audio audio = (Audio)audios.get(which);

					// Remove download
					DownloadManager downloadManager = (DownloadManager)MyMusicCloud.getInstance().getSystemService(DOWNLOAD_SERVICE);
					// The download is cancelled by its stored enqueue id and the local file
					// deleted. The id is then reset to 0 and downloaded set to false and saved,
					// before the row is dropped from the list.
					downloadManager.remove(audio.getEnqueueId());

					FileUtils.deleteFile(audio);

					// Update audio
					audio.setEnqueueId(0);
					audio.setDownloaded(false);
					GenericDAO.getInstance().save(audio);

					audios.remove(which);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadedOrDeletedReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.download, menu);
		this.initChromecastMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.stop) {
			DownloadManager downloadManager = (DownloadManager)MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

			// Each listed download is cancelled and its enqueue id cleared and saved. The
			// downloaded flag and the files stay as they are.
			for (ListModel model : audios) {
				Audio audio = (Audio)model;

				downloadManager.remove(audio.getEnqueueId());
				audio.setEnqueueId(0);

				GenericDAO.getInstance().save(audio);
			}

			// A fresh query afterwards shows whatever the filter still returns.
			audios = GenericDAO.getInstance().search(Audio.class, new PendingDownloadFilter(), true);
			adapter.setElements(audios);
			adapter.notifyDataSetChanged();
		} else {
			// Any other item goes to the superclass.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
