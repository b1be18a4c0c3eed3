/*
 * Hosts the subscription screen from its layout binding; the close button only finishes the
 * activity.
 */
package io.brinenex.lark.view.subscription

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivitySubscriptionBinding

class SubscriptionActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySubscriptionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Closing sets no result before finishing.
        binding.closeButton.setOnClickListener {
            finish()
        }
    }
}
