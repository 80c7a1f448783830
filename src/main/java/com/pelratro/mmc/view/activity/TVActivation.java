/*
 * Shows the TV activation screen and, on each onStart, schedules a one-shot timer task 1600 ms
 * later that runs the file scanner and closes the activity; the OK button closes it sooner.
 */
package com.pelratro.mmc.view.activity;

import android.os.Bundle;
import android.view.View;

import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;

import java.util.Timer;
import java.util.TimerTask;

public class TVActivation extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tv_activation);
  }

  @Override
  public void onStart() {
    super.onStart();

    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        FileScanner.getInstance().scan();

        TVActivation.this.finish();
      }
    };

    Timer timer = new Timer();
    // A new Timer is created on each start, so the scan runs on that timer's own thread.
    timer.schedule(timerTask, 1600);
  }

  public void ok(View v) {
    this.finish();
  }
}
