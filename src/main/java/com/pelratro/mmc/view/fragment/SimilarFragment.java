/*
 * Shows a list of artists or albums similar to the current artist or album held by the
 * MyMusicCloud singleton. onCreate picks the mode from the "isArtist" argument, and each handler
 * then branches on whether the artist or the album field is set. The first time the page becomes
 * visible while online, setUserVisibleHint starts a loader task. notifyUI wraps the singleton's
 * similar list in an adapter once that list is non-null, and later calls only refresh it. A tap
 * makes the item current and opens its screen. A long press fills the host activity's context menu
 * and shows its dialog.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.view.adapter.CustomAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import java.util.ArrayList;

public class SimilarFragment extends BaseFragment {

  /**
   * onCreate assigns at most one of artist and album, so the other stays null and decides the
   * branch in every handler.
   */
  private Artist artist;
  private Album album;
  private ListView similarList;
  /**
   * Stays null until notifyUI builds it; setUserVisibleHint reads null as "not loaded yet", so a
   * second load is not started.
   */
  private CustomAdapter similarAdapter;
  private TextView similarUnavailable;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments bundle must be set. A missing flag reads as false, which selects album mode.
    if (getArguments().getBoolean("com.pelratro.mmc.isArtist")) {
      artist = MyMusicCloud.getInstance().getCurrentArtist();
    } else {
      album = MyMusicCloud.getInstance().getCurrentAlbum();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    // Inflated without a parent; the fragment framework attaches the returned view.
    View view = inflater.inflate(R.layout.similar_fragment, null);
    similarUnavailable = (TextView) view.findViewById(R.id.similarUnavailable);
    similarList = (ListView) view.findViewById(R.id.similarList);
    similarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // The tapped item is stored as the current artist or album before the next activity is
        // started.
        if (artist != null) {
          MyMusicCloud.getInstance().setCurrentArtist(
              (Artist) similarAdapter.getItem(position));
          startActivity(new Intent(getActivity(), AlbumsByArtist.class));
        } else if (album != null) {
          MyMusicCloud.getInstance().setCurrentAlbum(
              (Album) similarAdapter.getItem(position));
          startActivity(new Intent(getActivity(), TracksByAlbum.class));
        }

      }
    });
    similarList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          int position, long id) {
        ((BaseFragmentActivity) getActivity()).selectedIndex =
            position;
        // The host activity must be a BaseFragmentActivity. The selected index is stored on it,
        // and the item is read back through the list's own adapter.
        Model object = (Model)
            similarList.getAdapter().getItem(
                ((BaseFragmentActivity) getActivity()).selectedIndex);
        ((BaseFragmentActivity) getActivity()).contextMenuItems =
            new ArrayList<ContextMenuItem>();
        ((BaseFragmentActivity) getActivity()).contextMenuItems
            .add(new ContextMenuItem(R.drawable.context_menu_play_selector,
                getResources().getString(R.string.play)));
        ((BaseFragmentActivity) getActivity()).contextMenuItems
            .add(new ContextMenuItem(R.drawable.context_menu_add_queue_selector,
                getResources().getString(R.string.add_queue)));
        // Offline, the menu holds only Play and Add to queue. Online it gets four more entries,
        // for example an online, downloadable, not downloaded item: play, queue, playlist, smart
        // playlist, download, delete from account, six in all.
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
          ((BaseFragmentActivity) getActivity()).contextMenuItems
          .add(new ContextMenuItem(
              R.drawable.context_menu_add_playlist_selector,
              getResources().getString(R.string.add_to_playlist)));
          ((BaseFragmentActivity) getActivity()).contextMenuItems
              .add(new ContextMenuItem(
                  R.drawable.context_menu_smart_playlist_selector, getResources()
                      .getString(R.string.create_smart_playlist)));
          // Exactly one download-state entry is added: delete from device if the item is
          // downloadable and already downloaded, download if it is downloadable but not
          // downloaded, otherwise a blocked entry.
          if (GenericDAO.getInstance().isModelDownloadable(object)) {
            if (GenericDAO.getInstance().isModelDownloaded(object)) {
              ((BaseFragmentActivity) getActivity())
                  .contextMenuItems.add(new ContextMenuItem(
                      R.drawable.context_menu_remove_selector,
                      getResources().getString(
                          R.string.delete_from_device)));
            } else {
              ((BaseFragmentActivity) getActivity())
                  .contextMenuItems.add(new ContextMenuItem(
                      R.drawable.context_menu_download_selector,
                      getResources().getString(
                          R.string.download_to_device)));
            }
          } else {
            ((BaseFragmentActivity) getActivity())
                .contextMenuItems.add(new ContextMenuItem(
                    R.drawable.context_menu_blocked_selector,
                    getResources()
                        .getString(R.string.download_is_blocked)));
          }
          ((BaseFragmentActivity) getActivity())
              .contextMenuItems.add(new ContextMenuItem(
                  R.drawable.context_menu_delete_selector,
                  getResources().getString(R.string.delete_from_account)));
        }
        ((BaseFragmentActivity) getActivity()).menuAdapter =
            new ContextMenuAdapter(getActivity(),
                ((BaseFragmentActivity) getActivity())
                .contextMenuItems);
        ((BaseFragmentActivity) getActivity()).options.setAdapter(((BaseFragmentActivity) getActivity()).menuAdapter);
        ((BaseFragmentActivity) getActivity()).dialog.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
      }
    });
    // Offline, the list is hidden and the message shown instead; setUserVisibleHint also skips
    // loading offline, so no adapter is ever set here.
    if (MyMusicCloud.getInstance().isOfflineMode()) {
      similarList.setVisibility(View.GONE);
      similarUnavailable.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Loads only when the page is shown, the app is online and no adapter exists yet. The running
    // task is kept in the inherited task field.
    if (isVisibleToUser
        && !MyMusicCloud.getInstance().isOfflineMode()
        && similarAdapter == null) {
      if (artist != null) {
        task = new SimilarArtistsLoader(this, artist).execute();
      } else if (album != null) {
        task = new SimilarAlbumsLoader(this, album).execute();
      }
    }
  }

  @Override
  public void notifyUI(boolean similar) {
    // If an adapter already wraps a non-null similar list for the current mode, the list is simply
    // told to redraw.
    if (similarAdapter != null
        && ((artist != null && MyMusicCloud.getInstance().getSimilarArtists() != null) || (album != null && MyMusicCloud
            .getInstance().getSimilarAlbums() != null))) {
      similarAdapter.notifyDataSetChanged();
    } else if (getActivity() != null) {
      if (artist != null && MyMusicCloud.getInstance().getSimilarArtists() != null) {
        // The adapter wraps the singleton's list of similar artists; setArtist marks it as holding
        // artists.
        similarAdapter = new CustomAdapter(getActivity(), MyMusicCloud.getInstance().getSimilarArtists());
        similarAdapter.setArtist(true);
        similarList.setAdapter(similarAdapter);
      } else if (album != null && MyMusicCloud.getInstance().getSimilarAlbums() != null) {
        similarAdapter = new CustomAdapter(getActivity(), MyMusicCloud.getInstance().getSimilarAlbums());
        similarAdapter.setAlbum(true);
        similarList.setAdapter(similarAdapter);

      }
    }

  }

  /**
   * Casts the row at position; in album mode this cast throws ClassCastException.
   */
  public Artist getArtist(int position) {
    return (Artist) similarList.getAdapter().getItem(position);
  }

  /**
   * Casts the row at position; in artist mode this cast throws ClassCastException.
   */
  public Album getAlbum(int position) {
    return (Album) similarList.getAdapter().getItem(position);
  }

}
