/*
 * Shows a fixed error layout as a full screen; the activity has no logic beyond inflating it.
 */
package fr.allano.remote.activity;

import android.app.Activity;
import android.os.Bundle;

import fr.allano.remote.R;

public class ErrorActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_error);
  }
}
