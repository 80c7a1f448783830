/*
 * Trial variant of the billing screen: only the upgrade button is bound, the flags mark a trial
 * that shows the main page afterwards, and PromotionLoader starts with false, unlike the other two
 * upgrade screens.
 */
package com.pelratro.mmc.view.activity;

import android.os.Bundle;
import android.widget.Button;

import com.pelratro.mmc.R;

public class UpgradeTrial extends BillingActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upgrade_trial);

    upgradeBtn = (Button) this.findViewById(R.id.upgradeBtn);

    isFreeAlbum = false;
    isTrial = true;
    showMainPage = true;
    packageName = "Unlimited Package (Trial)";

    task = new PromotionLoader(false).execute();
  }
}
