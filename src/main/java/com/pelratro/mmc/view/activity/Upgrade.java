/*
 * Sets up the paid-upgrade screen on top of BillingActivity. It binds the upgrade button, price
 * and promo-code views into inherited fields and sets the inherited flags for a plain upgrade: no
 * free album, no trial, no main page afterwards. It shows how many tracks the user has backed up
 * and an underlined promo-code prompt, then starts a PromotionLoader.
 */
package com.pelratro.mmc.view.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;

public class Upgrade extends BillingActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upgrade);

    upgradeBtn = (Button) this.findViewById(R.id.upgradeBtn);
    price = (TextView) this.findViewById(R.id.price);
    promoCode = (TextView) this.findViewById(R.id.promo_code);

    isFreeAlbum = false;
    isTrial = false;
    showMainPage = false;
    packageName = "Unlimited Package";

    User user = MyMusicCloud.getInstance().getLoggedUser();

    TextView tracksStored = (TextView) this.findViewById(R.id.tracks_stored);
    // The track count is formatted into the tracks_backed_up string, e.g. 120 total tracks fills
    // its placeholder with "120".
    tracksStored.setText(String.format(Utils.getString(R.string.tracks_backed_up), String.valueOf(user.getTotalTracks())));

    String text = this.getResources().getString(R.string.have_promo_code) ;

    SpannableString content = new SpannableString(text);
    content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    promoCode.setText(content);

    // The running loader is kept in the inherited task field.
    task = new PromotionLoader(true).execute();
  }
}
