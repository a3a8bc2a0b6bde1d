// Stand-in for gomobile's org.golang.app.GoNativeActivity, which loads the Go main program.
// No registry serves it and the Go program is not here: a plain Activity lets MainActivity run.
package org.golang.app;

import android.app.Activity;

public class GoNativeActivity extends Activity {
}
