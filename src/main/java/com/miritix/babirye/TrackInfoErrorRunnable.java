/*
 * Closes dialog 3 on the Audio544418 screen and shows a long toast saying the track info could not
 * be obtained.
 */
package com.miritix.babirye;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

  final Audio544418 outer;

  TrackInfoErrorRunnable(Audio544418 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }

}
