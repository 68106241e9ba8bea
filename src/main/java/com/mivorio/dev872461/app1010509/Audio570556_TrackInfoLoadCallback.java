/*
 * Links a ShoutcastInfoTask to the activity: a result goes to loadTrackInfo together with the
 * item, and some failures keep their message.
 */
package com.mivorio.dev872461.app1010509;

final class Audio570556_TrackInfoLoadCallback implements ShoutcastInfoTask.Listener {
    final Audio570556 activity;

    final AudioItem item;

    Audio570556_TrackInfoLoadCallback(Audio570556 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo result) {
            // The item is the one captured at construction, not whatever the activity holds now.
            activity.loadTrackInfo(item, result);
        }

        public void onFailed(String message, int code) {
            // Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
            if (code == -3 || code == -1) {
                // For any other code the message is dropped.
                activity.lastBadHtml = message;
            }
        }
}
