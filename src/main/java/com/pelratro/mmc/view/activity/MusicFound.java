/*
 * Walks a new user through five pages while music scanning, matching and uploading report their
 * progress through local broadcasts. On the first resume, the logo slides up after one second.
 * When that animation ends, a repeating timer posts to the handler, which shows the next page
 * until the last page is reached. A match or upload success swaps the progress bar on page 5 for
 * the Next button. "noFilesWereFound" and "hideMessages" close the screen and broadcast
 * "musicFoundFinished", and so does Next. Media that must be uploaded starts an upload at once,
 * except on a carrier network, where a connection-type popup is shown instead.
 */
package com.pelratro.mmc.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.MustUploadMedia;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.view.dialog.ConnectionTypePopup;
import com.pelratro.mmc.view.widget.ViewRevealAnimator;

import java.util.Timer;
import java.util.TimerTask;

public class MusicFound extends BaseActivity {
	
	private RelativeLayout page1;
	private RelativeLayout page2;
	private RelativeLayout page3;
	private RelativeLayout page4;
	private RelativeLayout page5;
	/**
	 * Repeating page timer. It stays null until the logo animation ends, so every cancel checks
	 * for null first.
	 */
	private Timer timer;
	/**
	 * Ensures the intro animation and page timer start only on this instance's first resume, not
	 * on every return to the foreground.
	 */
	private boolean page1HasBeenDisplayed;
	private ViewRevealAnimator main;
	private Button next;
	private ProgressBar progress;
	private ConnectionTypePopup connectionTypePopup;
	
	
	/**
	 * The timer thread cannot touch views, so it posts empty messages here and showNext runs on
	 * the handler's thread. The isShown check skips advancing while the layout is not visible.
	 */
	public Handler handler = new Handler () {
		@Override
		public void  handleMessage(Message msg) {
			if  (main.isShown())
				main.showNext();
		}
	};
	
	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate (savedInstanceState);
		// NoMusicFound.ok sends this "finish" action.
		LocalBroadcastManager.getInstance (this).registerReceiver (receiver, new IntentFilter("com.pelratro.mmc.finish"));
		setContentView(R.layout.music_found);
		main = (ViewRevealAnimator) this.findViewById(R.id.mainLayout);
		// Stop auto-advancing the pages once the last one is reached.
		main.setPageListener (new ViewRevealAnimator.PageListener () {
			@Override
			public void lastPageReached () {
				if (timer != null)
					timer.cancel ();
			}
		});
		page1 = (RelativeLayout) main.findViewById (R.id.page_1);
		page2 = (RelativeLayout) main.findViewById (R.id.page_2);
		page3 = (RelativeLayout) main.findViewById (R.id.page_3);
		page4 = (RelativeLayout) main.findViewById (R.id.page_4);
		page5 = (RelativeLayout) main.findViewById (R.id.page_5);
		
		// Both views sit on page 5 and are shown or hidden by the success receivers below.
		next = (Button)page5.findViewById(R.id.next);
		progress= (ProgressBar)page5.findViewById(R.id.progress);
		
		Drawable drawable = progress.getIndeterminateDrawable();
		if (drawable != null)
		{
			drawable.setColorFilter(0xFF066DC1, PorterDuff.Mode.SRC_IN);
		}
		
		// Next closes the screen, logs the import start, tells listeners that this screen is done,
		// and sets "resumeScanAndMatch" to "1".
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MusicFound.this.finish();
				Tracker tracker = MyMusicCloud.getInstance().getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Registration").setAction("StartNewUserImport").setLabel("GooglePlay").build());
				LocalBroadcastManager.getInstance (MyMusicCloud.getInstance ()).sendBroadcast(new Intent ("com.pelratro.mmc.musicFoundFinished"));
				MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "1");
			}
		});		
		
		LocalBroadcastManager.getInstance (this).registerReceiver (hideMessages, new IntentFilter("com.pelratro.mmc.hideMessages"));
		LocalBroadcastManager.getInstance (this).registerReceiver (noFilesWereFound, new IntentFilter("com.pelratro.mmc.noFilesWereFound"));
		LocalBroadcastManager.getInstance (this).registerReceiver (matchedSuccessfully, new IntentFilter("com.pelratro.mmc.matchedSuccessfully"));
		LocalBroadcastManager.getInstance (this).registerReceiver (uploadedSuccessfully, new IntentFilter("com.pelratro.mmc.uploadedSuccessfully"));
		LocalBroadcastManager.getInstance (this).registerReceiver (foundMediaThatMustBeUploaded, new IntentFilter("com.pelratro.mmc.foundMediaThatMustBeUploaded"));
	}
	
	private BroadcastReceiver foundMediaThatMustBeUploaded = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// On a carrier network the upload waits for the popup. One popup instance is
					// reused and is shown again only when it is not already showing.
					if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())){
						if (connectionTypePopup == null) {
							connectionTypePopup = new ConnectionTypePopup(MusicFound.this);
							connectionTypePopup.show();
						} else {
							if (!connectionTypePopup.isShowing()) connectionTypePopup.show();
						}
					} else {
						// Otherwise, all Audio matching the MustUploadMedia filter is passed to
						// the scanner for upload.
						FileScanner.getInstance().upload(GenericDAO.getInstance().getAll(Audio.class, new MustUploadMedia(), true, false));
					}					
				}
			});
			
		}
	};
	
	/**
	 * Matching and uploading end in the same state: progress hidden and Next shown.
	 */
	private BroadcastReceiver matchedSuccessfully = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicFound.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					next.setVisibility(View.VISIBLE);
				}
			});
			
		}
	};
	
	private BroadcastReceiver uploadedSuccessfully = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicFound.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					next.setVisibility(View.VISIBLE);
				}
			});
				
		}
	};
	
	/**
	 * Closes and signals "musicFoundFinished" like Next, but without the analytics event or the
	 * "resumeScanAndMatch" key.
	 */
	private BroadcastReceiver noFilesWereFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicFound.this.finish();
			LocalBroadcastManager.getInstance (MyMusicCloud.getInstance ()).sendBroadcast(new Intent ("com.pelratro.mmc.musicFoundFinished"));	
		}
	};	
	
	/**
	 * Handled exactly like noFilesWereFound.
	 */
	private BroadcastReceiver hideMessages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicFound.this.finish();
			LocalBroadcastManager.getInstance (MyMusicCloud.getInstance ()).sendBroadcast(new Intent ("com.pelratro.mmc.musicFoundFinished"));	
		}
	};
		
	/**
	 * Unregisters the five receivers registered in onCreate and stops the page timer.
	 */
	@Override 
	public void onDestroy() {
		super.onDestroy();	
		// Cancelling here stops pending page advances from posting to a destroyed activity.
		if (timer != null)
			timer.cancel ();
		LocalBroadcastManager.getInstance (this).unregisterReceiver (hideMessages);
		LocalBroadcastManager.getInstance (this).unregisterReceiver (noFilesWereFound);
		LocalBroadcastManager.getInstance (this).unregisterReceiver (matchedSuccessfully);
		LocalBroadcastManager.getInstance (this).unregisterReceiver (uploadedSuccessfully);
		LocalBroadcastManager.getInstance (this).unregisterReceiver (foundMediaThatMustBeUploaded);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored, so the screen can only close through Next or one of the closing
		// broadcasts.
		return;
	}

	@Override
	public void onResume() {
		super.onResume ();
		if(!page1HasBeenDisplayed) {
			page1HasBeenDisplayed = true;
			Timer delayTimer = new Timer();
			delayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					MusicFound.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							ImageView logo = (ImageView) page1.findViewById(R.id.logo);
							// Moves the logo so its top lands 150 px from the top of its parent.
							// For example, a top of 400 gives a translationY of -250.
							ObjectAnimator anim = ObjectAnimator.ofFloat (logo, "translationY", -logo.getTop() + 150);
							anim.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) { }
								@Override
								public void onAnimationRepeat(Animator animation) { }
								@Override
								public void onAnimationCancel(Animator animation) { }
								@Override
								public void onAnimationEnd(Animator animation) {
									timer = new Timer ();
									// The first page advance comes 2000 ms after the animation
									// ends, then one every 4000 ms, until lastPageReached or
									// onDestroy cancels the timer.
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											handler.obtainMessage().sendToTarget(); // send empty message to delegate in handler method
										}
									}, 2000, 4000);
								}
							});
							anim.start();
						}
					});
				}
			}, 1000);
		}
	}
}
