// Stand-in for Unity's game screen, which is not rebuilt here: an empty Activity.
package jp.co.cymero.bustafellows;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
