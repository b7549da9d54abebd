package com.miritix.babirye;

/** Receives the metadata and HTML loaded for a track. */

final class TrackMetadataListener implements MetadataTask.Listener {

    final Audio607887                  activity;


    final AudioItem                           item;

    TrackMetadataListener(final Audio607887 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // The metadata is shown for the item this listener was created with.
        this.activity.showTrackInfo(this.item, metadata);
    }

    /** {@inheritDoc} */
    @Override
    public final void onError(final String html, final int errorCode) {
        // only these result codes keep the received HTML
        if ((errorCode == -3)
            || (errorCode == -1)) {

            // Any other code leaves lastHtml unchanged.
            this.activity.lastHtml = html;
        }
    }
}
