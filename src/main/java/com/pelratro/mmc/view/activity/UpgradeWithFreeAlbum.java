/*
 * Runs the upgrade screen for the free-album offer on top of BillingActivity. When MyMusicCloud
 * holds a free content id, it shows the specific-album layout: the cover is loaded by URL and
 * AlbumLoader fills in the album title. Otherwise it shows the generic free-album layout. Either
 * way it sets the inherited billing flags for a free-album, non-trial package that shows the main
 * page, then starts a PromotionLoader.
 */
package com.pelratro.mmc.view.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.AlbumLoader;
import com.pelratro.mmc.util.Utils;

public class UpgradeWithFreeAlbum extends BillingActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content id can come from an album deep link handled by UrlSchemeListener.
    if (MyMusicCloud.getInstance().getFreeContentId() != null) {
      setContentView(R.layout.upgrade_free_specific_album);

      int imageSize = 720;

      User user = MyMusicCloud.getInstance().getLoggedUser();

      // Get Elements (Cover and Audios)
      ImageView cover = (ImageView) this.findViewById(R.id.cover);

      // The URL is built from the cover base path, the content id, the size twice and the user id;
      // e.g. id "A1" and user "U7" end in "/A1/720_720_U7.png". NO_CACHE skips the disk cache, and
      // the default cover is shown while loading and on error.
      MyMusicCloud.getImageLoader().load(
        "https://media.example/mediaCovers/AlbumCover".concat("/")
          .concat(MyMusicCloud.getInstance().getFreeContentId()).concat("/")
          .concat(String.valueOf(imageSize)).concat("_").concat(String.valueOf(imageSize)).concat("_")
          .concat(user.getId()).concat(".png")
      )
      .error(R.drawable.album_cover)
      .placeholder(R.drawable.album_cover)
      .networkPolicy(NetworkPolicy.NO_CACHE)
      .into(cover);

      // On success the title is read from MyMusicCloud's current album element, which AlbumLoader
      // is expected to have set, and is formatted into both the name and price texts.
      AlbumLoader albumLoaderTask = new AlbumLoader(this, MyMusicCloud.getInstance().getFreeContentId(), new AlbumLoader.LoaderListener() {

          @Override
          public void onSuccess () {
            String name = MyMusicCloud.getInstance().getCurrentAlbumElement().getTitle();

            TextView albumName = (TextView) UpgradeWithFreeAlbum.this.findViewById(R.id.album_name);
            albumName.setText(String.format(Utils.getString(R.string.album_promotion_2), name));

            TextView albumPrice = (TextView) UpgradeWithFreeAlbum.this.findViewById(R.id.album_price);
            albumPrice.setText(String.format(Utils.getString(R.string.album_promotion_8), name));
          }
        }
      );

      albumLoaderTask.execute();
    } else {
      setContentView(R.layout.upgrade_free_album);
    }

    isFreeAlbum = true;
    isTrial = false;
    showMainPage = true;
    packageName = "Unlimited Package (Free Album)";

    // Looked up after either setContentView, so both layouts must contain upgradeBtn.
    upgradeBtn = (Button) this.findViewById(R.id.upgradeBtn);

    task = new PromotionLoader(true).execute();
  }
}
