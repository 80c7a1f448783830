package com.pelratro.mmc.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.NotDynamicPlaylistFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.player.PlayerListener;
import com.pelratro.mmc.player.ProgressDownloadListener;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.AddToPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.dialog.NamePopup;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.listener.OnBackListener;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.listener.UINotifier;
import com.pelratro.mmc.view.util.StoreHelper;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all the UI fragments.
 */
public abstract class BaseFragment extends Fragment implements
		ProgressDownloadListener, PlayerListener, UINotifier {

	/**
	 * Refreshes the visible rows when a purchase broadcast arrives, so bought items redraw in
	 * their new state.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The list is set only by subclasses that create one, and its adapter may not be
			// attached yet; if either is null the refresh is skipped.
			if(list != null) {
				if(list.getAdapter() != null) {
					((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	};
	
	protected StoreHelper helper;
	protected NamePopup popup;
	protected List<StoreElement> elements;
	protected boolean showing;
	protected boolean refresh;
	protected AsyncTask task;
	protected View menu;
	protected int selectedIndex;
	protected ListView list;
	protected ProgressPopup progress;
	protected List<ContextMenuItem> contextMenuItems;
	protected ContextMenuAdapter menuAdapter;
	protected Dialog dialog;
	protected ListView options;
	protected StoreRequest request;
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The similar flag defaults to false when the sender omits the extra.
			boolean similar = intent.getBooleanExtra("com.pelratro.mmc.similar", false);
			notifyUI(similar);
		}
	};
	
	/**
	 * Both paginated-sync broadcasts trigger a plain refresh with similar set to false.
	 */
	private BroadcastReceiver paginatedSync = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyUI(false);
		}
	};
	
	private BroadcastReceiver paginatedSyncQueue = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyUI(false);
		}
	};

	/**
	 * Default constructor. It will implicitly register the current instance as a
	 * PlayerListener.
	 */
	public BaseFragment() {
		// Registering here makes every instance a PlayerListener before any lifecycle callback
		// runs, including instances the framework recreates.
		SongPlayer.getInstance().addPlayerListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The helper needs the activity, which exists only once the fragment is attached, so
		// buyTrack, buyAlbum and the preview methods rely on this step having run.
		helper = new StoreHelper(getActivity());
		
		//registers the purchase receiver against the current activity
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				purchaseReceiver, new IntentFilter("com.pelratro.mmc.purchase"));
		
		// These receivers go through the local broadcast manager, so only broadcasts sent
		// in-process through it reach them.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				downloadReceiver, new IntentFilter("com.pelratro.mmc.downloadedOrDeleted"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				paginatedSync, new IntentFilter("com.pelratro.mmc.paginatedSync"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				paginatedSyncQueue, new IntentFilter("com.pelratro.mmc.paginatedSyncQueue"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//loads the context menu
		menu = inflater.inflate(R.layout.listview_context_menu, null);
		// Only the menu's ListView is kept, so items can be supplied later through an adapter; the
		// dialog has no title and closes on an outside tap.
		options = (ListView) menu.findViewById(R.id.listview_context_menu);
		dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(menu);

		// A plain Fragment returns a null view here, so subclasses that show UI override this and
		// inflate their own layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Adds a list of elements to a new/existing playlist. The user will be
	 * asked for the target playlist.
	 *
	 * @param audios Elements to add to the playlist.
	 */
	public void addToPlaylist(final List<ListModel> audios) 
	{
		@SuppressWarnings("unchecked")
		final List<ListModel> playlists = GenericDAO.getInstance().search(Playlist.class, new NotDynamicPlaylistFilter(), false);
		
		List<String> names = new ArrayList<String>();
		
		for (ListModel playlist : playlists)
		{
			names.add(playlist.getName());
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getResources().getString(R.string.add_to_playlist));
		// The clicked index is a position in names, which is built in the same order as playlists,
		// so it indexes playlists directly.
		alertDialogBuilder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				final Playlist p = (Playlist)playlists.get(item);
				p.setSize(p.getAudios().size() + audios.size());
				
				AddToPlaylistRequest request = new AddToPlaylistRequest(p, audios);
				NetworkManager.getInstance().doRequest(request);
				
				// Offsets go on from the playlist's last entry, so 3 audios added to 2 entries get 2,
				// 3 and 4. An empty list skips the loop.
				int i = p.getAudios().size();				
				for(Model model : audios)
				{
					// Every element must be an Audio; any other ListModel throws
					// ClassCastException here.
					Audio audio = ((Audio)model);
					audio.setOffset(i++);
					p.addAudio(audio);
				}
				
				GenericDAO.getInstance().save(p);
				Utils.showToast(MyMusicCloud.getInstance().getResources().getString(R.string.songs_added_successfully_message));
			}
		});
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.new_playlist), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(final DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				// The popup field is reassigned on each click, so the callback reads the name from
				// the popup that was just shown.
				popup = new NamePopup(getActivity(), new OnClickListener() {
					
					@Override
					public void onClick() {
						popup.dismiss();
						
						//Creates the playlist and saves it
						Playlist playlist = new Playlist();
						playlist.setName(popup.getName());
						playlist.setSize(audios.size());
						// A new playlist numbers its offsets from 0, so 3 audios get 0, 1 and 2.
						int i = 0;
						for(Model model : audios)
						{
							Audio audio = ((Audio)model);
							audio.setOffset(i++);
							playlist.addAudio(audio);
						}
						
						// The built playlist is handed to CreateNewPlaylistLoader to be created
						// and saved.
						CreateNewPlaylistLoader loader = new CreateNewPlaylistLoader(getActivity(), playlist, false);
						loader.execute();
					}
				});
				popup.show();
			}
		});		
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * Initiates the buy process (for a single track).
	 *
	 * @param v Button clicked.
	 */
	public void buyTrack(View v)
	{
		helper.buyTrack(v);
	}
	
	/**
	 * Initiates the buy process (for a entire album).
	 *
	 * @param v Button clicked.
	 */
	public void buyAlbum(View v)
	{	
		helper.buyAlbum(v);
	}
	
	/**
	 * Starts a track preview.
	 *
	 * @param element Element to play.
	 */
	public void playPreview(StoreElement element, View v) {
		helper.playPreview(element, v);
	}
	
	/**
	 * Stops a track preview.
	 *
	 * @param element Element to stop.
	 */
	public void stopPreview(StoreElement element, View v)
	{
		helper.stopPreview(element, v);
	}

	@Override
	public void start()
	{
		// The progress dialog is built on the UI thread because these player callbacks are not
		// required to arrive on it.
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				progress = new ProgressPopup(getActivity(), R.string.downloading_message, true, false, new OnBackListener() {
					
					@Override
					public void onBack() {
						// Backing out kills the player's current request and resets the preview UI
						// as if the preview had ended.
						SongPlayer.getInstance().getRequest().kill();
						previewFinished();
					}
				});
				progress.show();				
			}
		});
	}

	@Override
	public void valueChanged(int value)
	{
		// progress exists only after start() has run on the UI thread, so any earlier updates are
		// ignored.
		if(progress != null) {
			progress.setProgress(value);
		}
	}

	@Override
	public void stop()
	{
		if(progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void finished()
	{
		if(progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void finishedPlaying()
	{
		
	}

	public void downloadStarted()
	{

	}

	public void downloadStopped() 
	{

	}

	@Override
	public void started() {

	}

	@Override
	public void previewStarted() {
		
	}

	@Override
	public void paused() {
		
	}

	@Override
	public void stopped() {
		
	}

	@Override
	public void previewStopped() {
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Playback is stopped and the preview row reset only when the player reports type 2; for
		// any other type the player keeps going.
		if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.PREVIEW) {
			SongPlayer.getInstance().stop();

			// The reset shows the buy button again and hides the arrow. It is skipped when no
			// preview was started through the helper.
			if(helper != null && helper.getPreview() != null) {
				helper.getPreview().setPlaying(false);
				helper.getBuy().setVisibility(View.VISIBLE);
				helper.getArrow().setVisibility(View.GONE);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				purchaseReceiver);
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				downloadReceiver);
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				paginatedSync);
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				paginatedSyncQueue);
		
		// The constructor's registration ends with the fragment.
		SongPlayer.getInstance().removeListener(this);
		
		if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.PREVIEW) {
			SongPlayer.getInstance().stop();
			if(helper != null && helper.getPreview() != null) {
				helper.getPreview().setPlaying(false);
				helper.getBuy().setVisibility(View.VISIBLE);
				helper.getArrow().setVisibility(View.GONE);
			}
		}
		
		// Cancels, with interruption, any loader a subclass stored in task, such as BioLoader.
		if(task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Called every time a preview has finished playing. It resets the
	 * UI accordingly.
	 */
	@Override
	public void previewFinished() {
		if(helper != null && helper.getPreview() != null) {
			helper.getPreview().setPlaying(false);
			helper.getBuy().setVisibility(View.VISIBLE);
			helper.getArrow().setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a list of all the elements managed by this fragment.
	 *
	 * @return Elements managed by this fragment.
	 */
	public List<StoreElement> getElements() {
		return elements;
	}

	/**
	 * Sets a list of elements for the current fragment.
	 *
	 * @param elements List of elements to watch by this fragment.
	 */
	public void setElements(List<StoreElement> elements) {
		this.elements = elements;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
		// Becoming visible triggers a refresh; hiding does not.
		if (showing) {
			notifyUI(false);
		}
	}

	/**
	 * Returns true if the fragment needs to refresh its data/UI, false otherwise.
	 *
	 * @return True if a refresh is needed, false otherwise.
	 */
	public boolean isRefresh() {
		return refresh;
	}

	/**
	 * Changes the status of the property to indicate that a refresh is needed.
	 *
	 * @param refresh True if a refresh in the data/UI is needed, false otherwise.
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
}
