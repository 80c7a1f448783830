/*
 * Handles incoming deep-link URIs without showing a layout. It takes the action from the first
 * path segment and checks the stored user. It then picks the next screen, starts it and finishes
 * itself. Some actions store their second segment on MyMusicCloud for the next screen.
 */
package com.pelratro.mmc.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.view.fragment.Account;

public class UrlSchemeListener extends Activity {

  private static final String UPGRADE_ACTION = "upgrade";
  private static final String TRIAL_ACTION = "freeTrial";
  private static final String ALBUM_ACTION = "album";
  private static final String ALBUM_OFFER_ACTION = "albumOffer";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Class<?> nextActivity;

    Uri data = this.getIntent().getData();
    String schemeSpecificPart = data.getSchemeSpecificPart();
    // E.g. a scheme-specific part "//album/42" loses its leading slashes and splits into ["album",
    // "42"]; an empty part gives [""], so the action is empty and the user goes to LoginProgress.
    String[] parts = schemeSpecificPart.replaceAll("^//", "").split("/");

    String action = "";
    if (parts.length > 0) {
      action = parts[0];
    }

    User user = (User)(GenericDAO.getInstance().getUniqueResult(User.class, true));
    MyMusicCloud application = MyMusicCloud.getInstance();

    // A user counts as logged in only when one is stored and it is authenticated.
    boolean isUserLoggedIn = user != null && user.isAuthenticated();

    // For each matched action, unlimited users go to Account instead of an upgrade screen.
    if (UPGRADE_ACTION.equals(action) && isUserLoggedIn) {
      if (user.isUnlimited()) {
        nextActivity = Account.class;
      } else {
        nextActivity = Upgrade.class;
      }
    } else if (ALBUM_ACTION.equals(action) || (ALBUM_OFFER_ACTION.equals(action) && isUserLoggedIn)) {
      if (ALBUM_ACTION.equals(action) && parts.length >= 2) {
        application.setFreeContentId(parts[1]);
      }
      
      if (user.isUnlimited()) {
        nextActivity = Account.class;
      } else {
        nextActivity = UpgradeWithFreeAlbum.class;
      }
    } else if (TRIAL_ACTION.equals(action) && isUserLoggedIn) {
      if (parts.length >= 2) {
        application.setTrialName(parts[1]);
      }

      if (user.isUnlimited()) {
        nextActivity = Account.class;
      } else {
        nextActivity = UpgradeTrial.class;
      }
    } else {
      // Unknown actions, and known ones whose login requirement fails, all go to LoginProgress.
      nextActivity = LoginProgress.class;
    }

    Intent intent = new Intent(UrlSchemeListener.this, nextActivity);
    startActivity(intent);

    this.finish();
  }
}
