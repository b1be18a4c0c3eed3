/*
 * Plays back a recording with play and pause buttons, a progress bar and position and duration
 * labels, all driven by a RecordPlayViewModel scoped to this fragment. Observers copy the duration
 * and position LiveData into two properties. Their setters redraw the progress bar and the m:ss
 * labels. The isPlaying value swaps which of the two buttons is visible.
 */
package io.brinenex.lark.view.recordinfo.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import databinding.FragmentRecordPlayBinding
import viewmodel.RecordPlayViewModel
import timber.log.Timber

class RecordPlayFragment : Fragment() {

    private val viewModel: RecordPlayViewModel by viewModels()

    /**
     * Kotlin initializers bypass custom setters, so neither 0 nor the default duration reaches the
     * views until the view model emits. Every later assignment touches binding and must happen
     * while the view exists.
     */
    private var playingPosition = 0
        set(value) {
            field = value
            onPlayingPositionChanged()
        }

    /**
     * Held in milliseconds, as the label code divides by 1000 before splitting the value into
     * minutes and seconds.
     */
    private var recordingDuration = 10 * 1000
        set(value) {
            field = value
            onRecordingDurationChanged()
        }

    private var _binding: FragmentRecordPlayBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRecordPlayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.isPlaying.observe(viewLifecycleOwner) { isPlaying ->
            isPlaying?.let {
                Timber.d("isPlaying changed to: $it")
                if (it) {
                    // INVISIBLE rather than GONE, so the hidden button still keeps its space in
                    // the layout.
                    binding.playButton.visibility = View.INVISIBLE
                    binding.pauseButton.visibility = View.VISIBLE
                } else {
                    binding.playButton.visibility = View.VISIBLE
                    binding.pauseButton.visibility = View.INVISIBLE
                }
            }
        }

        viewModel.duration.observe(viewLifecycleOwner) { duration ->
            duration?.let {
                // Assigning through the setter rescales the bar's max as well as the duration
                // label.
                recordingDuration = it
            }
        }

        viewModel.position.observe(viewLifecycleOwner) { position ->
            position?.let {
                playingPosition = it
            }
        }

        binding.playButton.setOnClickListener { viewModel.play() }

        binding.pauseButton.setOnClickListener { viewModel.pause() }

    }

    @SuppressLint("SetTextI18n")
    private fun onPlayingPositionChanged() {
        Timber.d("updatePlayingCurrentPosition() called, playingPosition = $playingPosition")
        // Progress and max share the millisecond unit, so the bar fills in proportion to elapsed
        // playback.
        binding.playProgress.progress = playingPosition

        // For example, 75,500 ms gives 75 s, so minutes 1 and seconds 15; integer division drops
        // the leftover 500 ms.
        val minutes = playingPosition / 1000 / 60
        val seconds = playingPosition / 1000 % 60
        // Seconds are padded to two digits, so 65,000 ms reads 1:05 rather than 1:5; minutes are
        // not padded.
        binding.playPosition.text =
                "$minutes:${ seconds.toString().padStart(2, '0') } "
    }

    @SuppressLint("SetTextI18n")
    private fun onRecordingDurationChanged() {
        Timber.d("updateRecordingDuration() called, recordingDuration = $recordingDuration")
        // ProgressBar clamps progress to max, so a position past this duration shows a full bar.
        binding.playProgress.max = recordingDuration

        val minutes = recordingDuration / 1000 / 60
        // The same split as the position label, so 600,000 ms shows 10:00.
        val seconds = recordingDuration / 1000 % 60
        binding.playMaxDuration.text =
                "$minutes:${ seconds.toString().padStart(2, '0') }"
    }

}
