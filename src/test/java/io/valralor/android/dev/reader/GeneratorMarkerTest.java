/*
 * Unit tests for GeneratorMarker.getHTMLmarker that build markers from compact JSON with Gson and
 * check the generated HTML. They cover hidden icon placement, centring of the play overlay,
 * escaping of click arguments, and which marker types get a click handler or produce no HTML.
 */
package io.valralor.android.dev.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

@RunWith(RobolectricTestRunner.class)
public class GeneratorMarkerTest {

    /**
     * Gson parses leniently here, so the unquoted keys and single-quoted values in these strings
     * are accepted.
     */
    private static EntityIssuePageMarker marker(String json) {
        return new Gson().fromJson(json, EntityIssuePageMarker.class);
    }

    @Test
    public void hiddenIconIsPlacedInsideTheMarkersBoxForTypesThatHaveOne() {
        String html = GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'audio',visible:0,left:100,top:50,width:200,height:60,"
                + "fileUrl:'a.mp3',hiddenIconLeft:120,hiddenIconTop:70,hiddenIconWidth:32,hiddenIconHeight:32}"));
        // The icon sits relative to the marker: 120 minus left 100 gives 20px, and 70 minus top 50
        // gives 20px, while the size is copied as is.
        assertTrue(html.contains("src=\"file:///android_asset/mark_i_audio.png\" style=\"left:20px;top:20px;width:32px;height:32px;\""));
        String banner = GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'banner',visible:0,link:'http://a',imageUrl:'b.png'}"));
        assertFalse(banner.contains("markerImg"));
    }

    @Test
    public void visibleVideoGetsACentredPlayOverlay() {
        String html = GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'video',visible:1,left:0,top:0,width:300,height:200,"
                + "service:'youtube',embed:'x',thumbnail:'t.png'}"));
        // The 80px overlay is centred: (300 - 80) / 2 = 110 and (200 - 80) / 2 = 60.
        assertTrue(html.contains("class=\"markerOverlay\" src=\"file:///android_asset/play.png\" style=\"left:110px;top:60px;width:80px;height:80px;\""));
    }

    @Test
    public void clicksCarryEscapedArgumentsAndOnlyClickableTypesGetOne() {
        String link = GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'link',visible:1,href:\"http://a/?q='x'&y\"}"));
        // The single quotes and the ampersand are written as \x27 and \x26, so they cannot end the
        // quoted JavaScript string or the HTML attribute.
        assertTrue(link.contains("onClick=\"WAI.url('http://a/?q=\\x27x\\x27\\x26y');\""));
        // Gallery clicks carry the two integers passed to getHTMLmarker, here 2 and 5.
        assertTrue(GeneratorMarker.getHTMLmarker(2, 5, marker("{type:'gallery',visible:0}")).contains("WAI.gallery(2,5);"));
        String box = GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'html_box',visible:1,html:'<p>hi</p>'}"));
        assertFalse(box.contains("onClick"));
        assertTrue(box.contains("<p>hi</p>"));
        assertEquals("", GeneratorMarker.getHTMLmarker(0, 0, marker("{type:'live_ads',visible:1}")));
    }
}
