/*
 * Parses three bodies with ShoutcastInfo.parse: an offline page whose figures give status 0, peak
 * 40 and an empty song title; a page with no figures; and a list whose third field isn't a number.
 * The last two give null.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What no screen reaches: a stream's status page that is offline or holds no figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    @Test
    public void anOfflineStatusPageIsParsedAndOneWithoutFiguresGivesNone() {
        ShoutcastInfo offline = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>0,0,40,100,0,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals(40, offline.peakListeners);
        assertEquals("", offline.getSongTitle());

        assertNull(ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
        assertNull(ShoutcastInfo.parse("1,1,many,100,1,128,Song"));
    }
}
