/*
 * Displays the agreement layout and gives its text view a scrolling movement method, so text
 * longer than the view can be scrolled by touch.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

public class AgreementActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);

    TextView textView = (TextView) findViewById(R.id.agreementText);
    textView.setMovementMethod(new ScrollingMovementMethod());
  }
}
