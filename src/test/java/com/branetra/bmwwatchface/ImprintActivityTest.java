/*
 * Builds ImprintActivity through its full lifecycle and checks that the WebView's last loadData
 * call passed HTML with the Imprint heading and that the support action bar title reads Imprint.
 */
package com.branetra.bmwwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImprintActivityTest {

    @Test
    public void theImprintHtmlIsShownInTheWebViewUnderAnActionBar() {
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
        // The WebView shadow records the last loadData call, so its MIME type and data can be read
        // without any rendering.
        ShadowWebView.LoadData loaded = shadowOf((WebView) imprint.findViewById(R.id.webview)).getLastLoadData();
        assertEquals("text/html", loaded.mimeType);
        assertTrue(loaded.data.contains("<h1>Imprint.</h1>"));
        assertEquals("Imprint", imprint.getSupportActionBar().getTitle().toString());
    }
}
