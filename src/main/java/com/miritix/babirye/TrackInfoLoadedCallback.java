/*
 * Serves either of two screens: each constructor sets one of outer and activity and leaves the
 * other null, and onTrackInfo chooses its path from which one is set. The Audio607887 fields for
 * artist, album, year, shoutcast and description are named differently from the Audio544418 ones.
 */
package com.miritix.babirye;

/**
 * Implements a callback for track info loaded. Fills the activity's track-info fields from the
 * item and the looked-up info, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio544418 outer;

    final Audio607887                  activity;
    final AudioItem                           item;

  /**
   * Leaving activity null makes onTrackInfo take the Audio544418 path.
   */
  TrackInfoLoadedCallback(Audio544418 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.activity = null;
    item = audioItem;
  }

    TrackInfoLoadedCallback(final Audio607887 activity, final AudioItem item) {
        super();
        this.outer = null;
        this.activity = activity;
        this.item = item;
    }

  /** Does the Audio544418 part: the instance was made with that screen. */
  private void onOuterTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null lookup blanks artist, album and year instead of copying them; shoutcast is blanked in
    // both cases.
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
    outer.updateTrackInfoUi();
    outer.showingTrackInfo = true;
    // The dialog is prepared only after the fields are filled and the UI is refreshed, just before
    // dialog 2 is shown.
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Returning here keeps the code below from running, since activity is null for this
        // instance.
        if (this.outer != null) {
            onOuterTrackInfo(info);
            return;
        }
        // Only reached when outer is null, so activity was set by the second constructor.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;

        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;

        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoUi();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
