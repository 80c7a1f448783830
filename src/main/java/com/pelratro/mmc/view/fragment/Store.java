/*
 * Store landing page with two tiles, New releases and Top 25. Tapping a tile opens its activity
 * when online, or shows an alert when offline. Each tile's cover is fetched from a catalog URL
 * sized to the cover view's width. The inflated layout is wrapped in a FrameLayout that fills its
 * parent.
 */
package com.pelratro.mmc.view.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.util.Utils;

public class Store extends Fragment {

  @SuppressWarnings("deprecation")
  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // FILL_PARENT is the deprecated name for MATCH_PARENT, which is why the deprecation warning is
    // suppressed.
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
    FrameLayout layout = new FrameLayout(getActivity());
    layout.setLayoutParams(params);
    // Inflated without a parent, which the InflateParams suppression covers. The view is added to
    // the frame at the end.
    View view = inflater.inflate(R.layout.music_store, null);
    view.findViewById(R.id.newReleases).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Offline mode is checked at click time, so a mode change after the view was built is
        // still honoured.
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
          startActivity(new Intent(getActivity(), NewReleases.class));
        } else {
          Utils.showAlert(
              getActivity(),
              getResources().getString(
                  R.string.cant_use_the_store_message));
        }
      }
    });
    view.findViewById(R.id.top25).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
          startActivity(new Intent(getActivity(), Top25.class));
        } else {
          Utils.showAlert(
              getActivity(),
              getResources().getString(
                  R.string.cant_use_the_store_message));
        }
      }
    });
    ImageView newReleases = (ImageView) view.findViewById(R.id.newReleasesCover);
    ImageView top25 = (ImageView) view.findViewById(R.id.top25Cover);
    // Uses the width set in the layout params, not a measured width, since the view has not been
    // measured yet. The value is sent as both width and height, e.g. 150 gives "&w=150&h=150".
    int coverWidth = newReleases.getLayoutParams().width;
    String width = String.valueOf(coverWidth);
    String newReleasesUrl =
        "https://www.catalog.example/TMusic/NewReleasesAlbumCover/?mediaProvider=7DUS"
            .concat("&w=").concat(width).concat("&h=")
            .concat(width);
    String top25Url =
        "https://www.catalog.example/TMusic/Top25AlbumCover/?mediaProvider=7DUS"
            .concat("&w=").concat(width).concat("&h=")
            .concat(width);
    // Online, the current time is appended so every load uses a new URL. With NO_CACHE, Picasso
    // then fetches fresh covers instead of reusing a cached one; offline, the URL stays fixed.
    if (!MyMusicCloud.getInstance().isOfflineMode()) {
      newReleasesUrl = newReleasesUrl.concat("&time=").concat(String.valueOf(System.currentTimeMillis()));
      top25Url = top25Url.concat("&time=").concat(String.valueOf(System.currentTimeMillis()));
    }
    // album_cover is shown while the image loads and again if the load fails.
    MyMusicCloud.getImageLoader()
        .load(newReleasesUrl)
        .error(R.drawable.album_cover).placeholder(R.drawable.album_cover)
        .networkPolicy(NetworkPolicy.NO_CACHE).into(newReleases);
    MyMusicCloud.getImageLoader().load(top25Url)
        .error(R.drawable.album_cover).placeholder(R.drawable.album_cover)
        .networkPolicy(NetworkPolicy.NO_CACHE).into(top25);

    layout.addView(view);
    return layout;
  }

  public static Store newInstance() {
    Store fragment = new Store();
    return fragment;
  }

}
