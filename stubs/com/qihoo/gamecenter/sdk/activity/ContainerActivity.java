// Stand-in for the 360 game SDK's screen for sign-in, payment and the quit dialog: empty.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
