/*
 * Store screen for one artist: the artist name from extras, the artist cover, and a list of that
 * artist's albums filled by a StoreLoader running a getArtistDetails request. Tapping an enabled
 * album row opens StoreAlbum. The row's id, title, artist, amount, price and currency go in under
 * the same extra keys StoreAlbum reads.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.StoreLoader;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.widget.ImageLinearLayout;

public class StoreAlbumsByArtist extends BaseFragmentActivity {

  private String artistId;
  private ImageLinearLayout cover;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.store_albums_by_artist);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The artist id extra feeds both the albums request and the cover URL.
    artistId = getIntent().getStringExtra("com.pelratro.mmc.id");
    String artist = getIntent().getStringExtra("com.pelratro.mmc.artist");
    TextView title = (TextView) findViewById(R.id.artistTitle);
    title.setText(artist);
    list = (ListView) findViewById(R.id.list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Disabled rows do nothing on tap.
        if (view.isEnabled()) {
          // The position indexes the element list of the StoreLoader held in task.
          StoreElement element =
              ((StoreLoader) task).getElements()
                  .get(position);
          if (view.isEnabled()) {
            Intent intent =
                new Intent(StoreAlbumsByArtist.this, StoreAlbum.class);
            // These keys match the ones StoreAlbum.onCreate reads. The price extra matters there,
            // since StoreAlbum compares it to "0" to disable buying.
            intent.putExtra("com.pelratro.mmc.id", element.getId());
            intent.putExtra("com.pelratro.mmc.album", element.getTitle());
            intent.putExtra("com.pelratro.mmc.artist", element.getSubtitle());
            intent.putExtra("com.pelratro.mmc.amount", element.getAmount());
            intent.putExtra("com.pelratro.mmc.price", element.getPrice());
            intent.putExtra("com.pelratro.mmc.currency", element.getCurrency());
            intent.putExtra("com.pelratro.mmc.alphaCurrency",
                element.getAlphaCurrency());
            startActivity(intent);
          }
        }
      }
    });
    // Pixel size from resources, truncated to an int for the URL.
    int dimen =
        (int) getResources().getDimension(R.dimen.store_album_cover_size);
    cover = (ImageLinearLayout) findViewById(R.id.artistCover);
    // Kept in task so the item click handler can look up rows by position.
    task =
        new StoreLoader(list, this, false, true, false, false, new StoreRequest(
            "getArtistDetails",
            "https://www.catalog.example/TMusic/rest/catalog/artistAlbums", 1,
            artistId)).execute();
    // A logged-in user is required. For example, artist id R7, a size of 300 and user U9 give
    // ".../ArtistCover/R7/300_300_U9.png".
    User user = MyMusicCloud.getInstance().getLoggedUser();
    MyMusicCloud
        .getImageLoader()
        .load("https://covers.catalog.example/mediaCovers/ArtistCover"
            .concat("/")
            .concat(artistId)
            .concat("/")
            .concat(String.valueOf(dimen))
            .concat("_")
            .concat(String.valueOf(dimen))
            .concat("_")
            .concat(user.getId())
            .concat(".png"))
        .error(R.drawable.album_cover).placeholder(R.drawable.album_cover)
        .networkPolicy(NetworkPolicy.NO_CACHE).into(cover);
  }

  // ActionBar menu
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Search opens StoreSearch; any other item goes to the superclass.
      case R.id.search:
        startActivity(new Intent(StoreAlbumsByArtist.this, StoreSearch.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
