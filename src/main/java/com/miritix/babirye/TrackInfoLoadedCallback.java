package com.miritix.babirye;

/**
 * Fills the activity's track-info fields from the item and the looked-up info, then swaps dialog 3
 * for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{

  final Audio544418 outer;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio544418 activity, AudioItem audioItem)
  {
    this.outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.enableAudioHome();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.getPreviewBitmap();
    outer.showingTrackInfo = true;
    outer.enableButtons();
    outer.showDialog(2);
  }

}
