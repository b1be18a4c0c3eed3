/*
 * Provides the record editing screen, which closes when its close button is pressed. The button
 * finishes the activity, so the user goes back to the screen that started it.
 */
package io.brinenex.lark.view.recordinfoedit

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import io.brinenex.lark.R

class EditRecordInfoActivity : AppCompatActivity() {

    private fun closeEditor() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_record_info)

        findViewById<ImageButton>(R.id.editActivityCloseButton).setOnClickListener {
            closeEditor()
        }
    }
}
