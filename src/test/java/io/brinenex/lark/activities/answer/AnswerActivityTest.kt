/*
 * Checks how AnswerActivity shows a backend reply. The reply JSON arrives in the "EXTRA" string
 * and each answer becomes a row. Tapping a row starts WikiActivity with an English Wikipedia URL,
 * the Latin name's space replaced by an underscore. The second test drives AnswerAdapter directly.
 * A view holder bound to one species and then rebound to another must end up with the second
 * species' image, not a late picture from the first bind.
 */
package io.brinenex.lark.activities.answer

import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.R
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.species.Species
import io.brinenex.lark.view.wiki.WikiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnswerActivityTest {
    @Test
    fun aTappedSpeciesOpensItsWikiPage() {
        val reply = """{"result":"OK","message":"","answer":[
            {"species":{"speciesNameLatin":"Turdus merula","speciesNameCommon":"Common blackbird"},"probability":0.9},
            {"species":{"speciesNameLatin":"Alauda arvensis","speciesNameCommon":"Eurasian skylark"},"probability":0.5}]}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), AnswerActivity::class.java).putExtra("EXTRA", reply)
        val activity = Robolectric.buildActivity(AnswerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewAnswers)
        assertEquals(2, list.childCount)
        list.getChildAt(1).performClick()
        val wiki = shadowOf(activity).nextStartedActivity
        assertEquals(WikiActivity::class.java.name, wiki.component?.className)
        assertEquals("https://en.wikipedia.org/wiki/Alauda_arvensis", wiki.getStringExtra("EXTRA"))
    }

    @Test
    fun aRecycledRowWithoutAPictureDropsThePictureItWasLoading() {
        // A real PNG from the app's resources, given as a file path, so loading the picture
        // succeeds.
        val picture = File("src/main/res/drawable/confidence_bar_3.png").absolutePath
        val adapter = AnswerAdapter(arrayListOf(
            AnswerElement(Species("Turdus merula", "Common blackbird", picture), 0.9),
            AnswerElement(Species("Alauda arvensis", "Eurasian skylark", null), 0.5)))
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // This holder keeps the blackbird, so its picture should arrive.
        val shown = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0) }
        val recycled = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(recycled, 0)
        // Rebinding to a species with no picture must show no_image and keep it after the
        // blackbird's load finishes.
        adapter.onBindViewHolder(recycled, 1) // scrolled on before the blackbird's picture came
        // The drawable shown while loading, noted so the loop can wait until the loaded picture
        // replaces it.
        val placeholder = shadowOf(shown.speciesImage.drawable).createdFromResId
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(shown.speciesImage.drawable).createdFromResId == placeholder) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotEquals(R.drawable.no_image, shadowOf(shown.speciesImage.drawable).createdFromResId)
        assertEquals(R.drawable.no_image, shadowOf(recycled.speciesImage.drawable).createdFromResId)
    }
}
