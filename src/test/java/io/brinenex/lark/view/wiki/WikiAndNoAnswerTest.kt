/*
 * Robolectric tests of two screens. NoAnswerActivity closes when its try-again button is pressed.
 * WikiActivity loads the URL from its "EXTRA" string extra into its WebView, keeps followed links
 * inside that view, shows the page title and closes on its back button.
 */
package io.brinenex.lark.view.wiki

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import io.brinenex.lark.R
import io.brinenex.lark.activities.no_answer.NoAnswerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WikiAndNoAnswerTest {
    private val url = "https://en.wikipedia.org/wiki/Alauda_arvensis"
    private fun wiki() = Robolectric.buildActivity(WikiActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WikiActivity::class.java).putExtra("EXTRA", url)).setup().get()

    @Test fun noAnswerScreenClosesOnTryAgain() {
        val activity = Robolectric.buildActivity(NoAnswerActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tryAgainButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun wikiScreenLoadsTheGivenPage() {
        assertEquals(url, shadowOf(wiki().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test fun wikiLinksStayInsideTitleFollowsPageBackCloses() {
        val activity = wiki()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val link = "https://en.wikipedia.org/wiki/Lark"
        // The page-load callbacks run first, so the WebView has a page and a title before the link
        // is followed.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        // The title view shows whatever title the WebView reports.
        assertEquals(webView.title, activity.findViewById<TextView>(R.id.textPageTitle).text.toString())
        activity.findViewById<View>(R.id.imageButtonBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
