/*
 * Passes a loaded ShoutcastInfo for the item to the activity's onTrackInfoLoaded. On error it
 * keeps the message in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev872461.app1010509;

final class TrackInfoLoadCallback implements ShoutcastInfoTask.Listener {
    final Audio570558 activity;
    final AudioItem item;
    TrackInfoLoadCallback(Audio570558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo list) {
        this.activity.onTrackInfoLoaded(this.item, list);
    }
    public final void onError(String s, int code) {
        if (code == -3 || code == -1)
            this.activity.lastBadHtml = s;
    }
}
