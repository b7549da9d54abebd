package com.miritix.babirye;

/** Implements a callback for track info loaded. */

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio607887                  activity;
    final AudioItem                           item;

    TrackInfoLoadedCallback(final Audio607887 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;

        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;

        } else {
            // A null info still shows the dialog, with empty artist, album and year rather than
            // values from an earlier track.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoUi();
        // The flag is set before prepareTrackInfoDialog and showDialog(2) run.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
