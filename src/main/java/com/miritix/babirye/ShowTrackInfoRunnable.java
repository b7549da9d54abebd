package com.miritix.babirye;

/**
 * Same as TrackInfoLoadedCallback with no looked-up info: artist, album, year and shoutcast are
 * left blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{

  final Audio544418 outer;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio544418 activity, AudioItem audioItem)
  {
    this.outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.enableAudioHome();
    outer.enableButtons();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.getPreviewBitmap();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
