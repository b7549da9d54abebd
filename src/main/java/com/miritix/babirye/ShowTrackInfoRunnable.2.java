package com.miritix.babirye;

/** Implements a <code>Runnable</code> for showing information about a specific track. */

final class ShowTrackInfoRunnable implements Runnable {

    final Audio607887                  activity;
    final AudioItem                           item;

    ShowTrackInfoRunnable(final Audio607887 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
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
