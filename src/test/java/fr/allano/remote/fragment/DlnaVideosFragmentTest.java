/*
 * Unit-tests how DlnaVideosFragment.findPlayableUrl picks one resource URL from a VideoItem,
 * without creating any view. A resource with a known profile and no conversion wins; failing that,
 * one marked as not converted; failing that, any resource whose video type is listed. The type
 * rule comes first: a resource with a type not on the list is never chosen, and an item with none
 * of the listed types gives null.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.VideoItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaVideosFragmentTest {

    private final DlnaVideosFragment fragment = new DlnaVideosFragment();

    @Test
    public void playableUrlPrefersAKnownProfileWithoutConversionThenUnconvertedThenAnyListedVideo() {
        Res converted = res("converted", "video/mp4:DLNA.ORG_PN=AVC_MP4_MP_HD_720p_AAC;DLNA.ORG_CI=1");
        Res plain = res("plain", "video/mp4:*");
        Res unknownProfile = res("unknown-profile", "video/x-matroska:DLNA.ORG_CI=0");
        Res known = res("known", "video/mp4:DLNA.ORG_PN=AVC_MP4_MP_HD_720p_AAC;DLNA.ORG_CI=0");

        // The known profile with CI=0 beats both the converted resource and the unknown profile.
        assertEquals("known", fragment.findPlayableUrl(item(converted, unknownProfile, known)));
        // With no known profile, the unknown profile with CI=0 beats the plain and converted
        // resources.
        assertEquals("unknown-profile", fragment.findPlayableUrl(item(plain, unknownProfile, converted)));
        // With no CI=0 resource, the plain listed video is taken ahead of the converted one.
        assertEquals("plain", fragment.findPlayableUrl(item(plain, converted)));
    }

    @Test
    public void onlyListedVideoMimeTypesArePlayable() {
        assertNull(fragment.findPlayableUrl(item(res("song", "audio/mpeg:*"), res("odd", "video/x-unlisted:*"))));
    }

    private static Res res(String url, String formatAndInfo) {
        // Each resource gets the http-get protocol with any network, followed by the given content
        // format and extra info; its value is the URL.
        return new Res(new ProtocolInfo("http-get:*:" + formatAndInfo), null, url);
    }

    private static VideoItem item(Res... resources) {
        return new VideoItem("1", "0", "Film", "", resources);
    }
}
