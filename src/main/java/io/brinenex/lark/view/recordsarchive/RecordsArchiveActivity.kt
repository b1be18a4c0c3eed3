/*
 * Hosts the records archive screen from an inflated view binding and closes itself when the close
 * button is tapped.
 */
package io.brinenex.lark.view.recordsarchive

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityRecordsArchiveBinding

class RecordsArchiveActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws.
     */
    private lateinit var binding: ActivityRecordsArchiveBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecordsArchiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.closeButton.setOnClickListener { closeScreen() }
    }

    private fun closeScreen() {
        finish()
    }
}
