/*
 * Passes the result of a metadata lookup for one audio item to the Audio544418 screen: metadata
 * opens the track-info dialog.
 */
package com.miritix.babirye;

final class MetadataListener implements MetadataTask.Listener
{

  final Audio544418 outer;
  final AudioItem item;

  MetadataListener(Audio544418 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    outer.showTrackInfoDialog(item, metadata);
  }

  @Override
  public final void onError(String msg, int errorCode)
  {
    // Only error codes -3 and -1 keep the message; any other error code leaves lastStatusHtml
    // unchanged.
    if ((errorCode == -3) ||
        (errorCode == -1))
    {
      outer.lastStatusHtml = msg;
    }
  }

}
