/*
 * Shows the terms and conditions screen that Registration opens from its underlined terms link.
 * The agree and cancel buttons both just finish the activity, so neither choice is recorded and
 * the user lands back on the previous screen.
 */
package com.pelratro.mmc.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelratro.mmc.R;

public class TermsAndConditions extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.terms_and_conditions);

    Button agree = (Button) this.findViewById(R.id.agree);
    agree.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          TermsAndConditions.this.finish();
        }
      }
    );

    Button cancel = (Button) this.findViewById(R.id.cancel);
    cancel.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          TermsAndConditions.this.finish();
        }
      }
    );
  }
}
