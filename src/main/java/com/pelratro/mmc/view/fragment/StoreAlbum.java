/*
 * Store screen for one album: title, artist, a buy button showing the amount, the cover, and a
 * track list filled by a StoreLoader. Tapping a track plays its preview, and the button buys the
 * album. When opened from a URI carrying an albumId, it sends a getAlbumAndTracks request instead,
 * stores the album in the singleton, closes itself and opens LoginProgress. Otherwise the album
 * details come from intent extras, such as those StoreAlbumsByArtist sets.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.StoreLoader;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.adapter.AlbumElement;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.widget.ImageLinearLayout;

public class StoreAlbum extends BaseFragmentActivity {

  private ImageLinearLayout cover;
  private String albumId;
  private StoreLoader loader;
  /**
   * Filled from the intent extras and handed to buyAlbum when the buy button is pressed.
   */
  private StoreElement album;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.store_album);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    album = new AlbumElement();
    boolean fromLink = false;
    Intent intent = getIntent();
    Uri data = intent.getData();
    // Both the URI and its albumId query parameter must be present for the link path.
    if (data != null && data.getQueryParameter("albumId") != null) {
      // Opened through a link with an album id: request the album and show the login progress screen
      AlbumElement album = new AlbumElement();
      // This local album shadows the field. It is a separate object that is stored as the current
      // album element.
      album.setId(data.getQueryParameter("albumId"));
      MyMusicCloud.getInstance().setCurrentAlbumElement(album);
      StoreRequest request =
          new StoreRequest("getAlbumAndTracks", null,
              1, album.getId());
      NetworkManager.getInstance().doRequest(request);
      // finish only marks this activity to close, so the following startActivity still runs and
      // LoginProgress replaces this screen.
      finish();
      startActivity(new Intent(this, LoginProgress.class));
    } else {
      final Button buy = (Button) findViewById(R.id.buy);
      buy.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          buyAlbum(album);
        }
      });

      list = (ListView) findViewById(R.id.list);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
          // The row position indexes the loader's element list. task holds the StoreLoader created
          // later in onCreate, before any click can arrive.
          StoreElement element =
              ((StoreLoader) task).getElements()
                  .get(position);
          playPreview(element, view);
        }
      });
      if (!fromLink) {
        String name = getIntent().getStringExtra("com.pelratro.mmc.album");
        String artist = getIntent().getStringExtra("com.pelratro.mmc.artist");
        // albumId is used for the buy element, the track request and the cover URL.
        albumId = getIntent().getStringExtra("com.pelratro.mmc.id");
        String price = getIntent().getStringExtra("com.pelratro.mmc.price");
        String amount = getIntent().getStringExtra("com.pelratro.mmc.amount");
        String currency = getIntent().getStringExtra("com.pelratro.mmc.currency");
        String alphaCurrency =
            getIntent().getStringExtra("com.pelratro.mmc.alphaCurrency");
        album.setId(albumId);
        album.setTitle(name);
        album.setSubtitle(artist);
        album.setPrice(price);
        album.setCurrency(currency);
        album.setAlphaCurrency(alphaCurrency);
        TextView nameText = (TextView) findViewById(R.id.albumTitle);
        nameText.setText(name);
        TextView artistText = (TextView) findViewById(R.id.artistTitle);
        artistText.setText(artist);
        buy.setText(amount);
        // The price extra must be present, or this call throws; a price of "0" disables buying.
        if (price.equals("0")) {
          buy.setEnabled(false);
        }
      } else {
        AlbumElement album =
            MyMusicCloud.getInstance().getCurrentAlbumElement();
        if (album.getTitle() != null && album.getSubtitle() != null
            && album.getAmount() != null) {
          TextView name = (TextView) findViewById(R.id.title);
          name.setText(album.getTitle());
          TextView artist = (TextView) findViewById(R.id.artist);
          artist.setText(album.getSubtitle());
          buy.setText(album.getAmount());
          if (!album.isAvailable()) {
            buy.setEnabled(false);
          }
        }
      }
      // getDimension returns pixels as a float, which is truncated to an int for the URL.
      int dimen =
          (int) getResources().getDimension(R.dimen.store_album_cover_size);
      // A logged-in user is required, since its id is part of the cover URL.
      User user = MyMusicCloud.getInstance().getLoggedUser();
      cover = (ImageLinearLayout) findViewById(R.id.albumCover);
      // The loader fills the list. It is kept in task so the item click handler can read its
      // elements.
      task =
          new StoreLoader(list, this, true, false, true, false, new StoreRequest(
              "getAlbumMedias",
              "https://www.catalog.example/TMusic/catalogJson", 1,
              albumId)).execute();
      // For example, album id A1, a size of 300 and user U9 give
      // ".../AlbumCover/A1/300_300_U9.png".
      MyMusicCloud
          .getImageLoader()
          .load("https://covers.catalog.example/mediaCovers/AlbumCover"
              .concat("/")
              .concat(albumId)
              .concat("/")
              .concat(String.valueOf(dimen))
              .concat("_")
              .concat(String.valueOf(dimen))
              .concat("_")
              .concat(user.getId())
              .concat(".png"))
          .error(R.drawable.album_cover)
          .placeholder(R.drawable.album_cover)
          .networkPolicy(NetworkPolicy.NO_CACHE).into(cover);
    }
  }

  // ActionBar menu
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Search opens StoreSearch; any other item, such as home-up, goes to the superclass.
      case R.id.search:
        startActivity(new Intent(StoreAlbum.this, StoreSearch.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }


}
