package com.miritix.babirye;

/**
 * Implements a <code>Runnable</code> for showing information about a specific track. Same as
 * TrackInfoLoadedCallback with no looked-up info: artist, album, year and shoutcast are left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Audio544418 outer;

    final Audio607887                  activity;
    final AudioItem                           item;

  ShowTrackInfoRunnable(Audio544418 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.activity = null;
    item = audioItem;
  }

    ShowTrackInfoRunnable(final Audio607887 activity, final AudioItem item) {
        super();
        this.outer = null;
        this.activity = activity;
        this.item = item;
    }

  /** Does the Audio544418 part: the instance was made with that screen. */
  private void runOuter()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoUi();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        if (this.outer != null) {
            runOuter();
            return;
        }
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are filled.
        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item; the other fields are blanked.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoUi();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
