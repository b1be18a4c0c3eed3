package io.brinenex.lark.activities.answer

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import io.brinenex.lark.R
import io.brinenex.lark.view.wiki.WikiActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
}
