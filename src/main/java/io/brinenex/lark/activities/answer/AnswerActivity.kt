/*
 * Reads a backend reply from the intent, sets each species to the device language and lists the
 * answers with AnswerAdapter, with the activity itself as the adapter's click listener; a tap
 * starts WikiActivity with that species' wiki URL as its EXTRA.
 */
package io.brinenex.lark.activities.answer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import io.brinenex.lark.R
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.answer.ResponseFromBackend
import io.brinenex.lark.view.wiki.WikiActivity
import java.io.IOException
import java.util.Locale

/**
 * Shows the species of a backend reply, given as the JSON "EXTRA" string; a tap on one opens its
 * wiki page in the device language. Back closes the screen.
 */
class AnswerActivity : AppCompatActivity(), AnswerAdapter.OnItemClickListener {

    /**
     * Filled from the reply in onCreate and read by onItemClick, where adapter positions index
     * into it.
     */
    private lateinit var answers: ArrayList<AnswerElement>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer)
        findViewById<ImageButton>(R.id.imageButtonBack).setOnClickListener { finish() }

        val reply = try {
            // A missing extra is read as an empty string, which Jackson rejects with an exception
            // that is an IOException, so the screen closes.
            ObjectMapper().readValue(intent.getStringExtra("EXTRA") ?: "", ResponseFromBackend::class.java)
        } catch (e: IOException) {
            Log.e("Lark.AnswerActivity", "Unreadable reply: $e")
            finish()
            return
        }
        answers = reply.answer
        val language = Locale.getDefault().language
        // Each species gets the language code of the default locale, as "en" for English, before
        // the adapter receives the list.
        for (answer in answers) answer.species.setCurrentLanguage(language)

        val adapter = AnswerAdapter(answers)
        adapter.setOnItemClickListener(this)
        val list = findViewById<RecyclerView>(R.id.recyclerViewAnswers)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onItemClick(position: Int, view: View) {
        // NO_POSITION (-1) arrives when the tapped row is no longer bound to an item, and indexing
        // with it would throw.
        if (position == RecyclerView.NO_POSITION) return
        val intent = Intent(this, WikiActivity::class.java)
        intent.putExtra("EXTRA", answers[position].species.wikiUrl)
        startActivity(intent)
    }
}
