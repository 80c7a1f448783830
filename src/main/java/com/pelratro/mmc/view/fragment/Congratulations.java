/*
 * Confirmation screen that shows the logged user's username, with no title or up button in the
 * action bar. Its button handler closes the screen, sends a local "upgrade" broadcast, and, when
 * the launching intent asked for it, returns to Main.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;

public class Congratulations extends BaseFragmentActivity {
	
	private boolean	showMainPage;
	private TextView				email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra defaults to false, so unless a caller sets it the handler only closes this
		// screen.
		showMainPage = getIntent().getBooleanExtra("com.pelratro.mmc.showMainPage", false);
		setContentView(R.layout.congratulations);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		email = (TextView) findViewById(R.id.email); 
		User user = MyMusicCloud.getInstance().getLoggedUser();
		email.setText(user.getUsername());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.credit_card_info, menu);
		initChromecastMenu(menu);
		return true;
	}
	
	/**
	 * Left empty so this screen shows no mini player.
	 */
	@Override
	public void loadMiniPlayer() {}
	
	/**
	 * Takes a View so it can serve as a click handler. finish is called first, so this screen is
	 * gone from the stack when Main comes back.
	 */
	public void takeMeToMyAccount(View v) {
		finish();
		Intent i = new Intent("com.pelratro.mmc.upgrade");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		if(showMainPage) {
			i = new Intent(this, Main.class);
			// CLEAR_TOP brings an existing Main forward and drops the activities above it rather
			// than stacking a second copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
}
