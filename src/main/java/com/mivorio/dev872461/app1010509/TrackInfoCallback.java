/*
 * Passes ShoutcastInfoTask results to the owning Audio570562 together with the item; for error
 * codes -1 and -3 only, the message is stored in the owner's lastBadHtml.
 */
package com.mivorio.dev872461.app1010509;

final class TrackInfoCallback
        implements
        ShoutcastInfoTask.Listener {
    final Audio570562 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio570562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        this.owner.onShoutcastInfoLoaded(this.item, result);
    }

    public final void onError(final String message, final int code) {
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = message;
    }
}
