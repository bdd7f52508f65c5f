/*
 * Reports the current display rotation. When the application config holds a rotation mapping, the
 * rotation is remapped through it.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.lanravex.android.arc.RemoteControlApplication;

public class RotationHelper {
  public static int getOrientationIndex(Context context) {
    RemoteControlApplication application = (RemoteControlApplication) context.getApplicationContext();
    int[] rotationMapping = application.getConfig().getRotationMapping();
    
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = wm.getDefaultDisplay().getRotation();

    // The mapping is indexed 0 to 3 for 0, 90, 180 and 270 degrees, so it needs at least four
    // entries. Without a mapping, the raw Surface rotation constant is returned.
    if (rotationMapping != null) {
      switch (rotation) {
        case Surface.ROTATION_90:
          return rotationMapping[1];
        case Surface.ROTATION_180:
          return rotationMapping[2];
        case Surface.ROTATION_270:
          return rotationMapping[3];
        case Surface.ROTATION_0:
        default:
          return rotationMapping[0];
      }
    }

    return rotation;
  }
}
