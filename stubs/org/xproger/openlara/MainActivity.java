// Stand-in for the game's own activity, which the setup screen starts; the game engine itself is not part of this project.
package org.xproger.openlara;

import android.app.Activity;

public class MainActivity extends Activity {
}
