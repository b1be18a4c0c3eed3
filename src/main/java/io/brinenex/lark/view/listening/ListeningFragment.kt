/*
 * Runs the listening screen: button taps go to ListeningViewModel, and the fragment reacts to that
 * model's state and one-shot Boolean flags with animations, permission prompts, dialogs or a
 * RecordInfoActivity launch. Each flag is acted on only when it is true, and its handler writes it
 * back to false, so the value LiveData delivers again to a recreated view does not repeat the
 * action. Permission grants reach the model through onRequestPermissionsResult. The view binding
 * is valid only from onCreateView until onDestroyView.
 */
package io.brinenex.lark.view.listening

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import databinding.FragmentListeningBinding
import viewmodel.DrawerViewModel
import io.brinenex.lark.R
import io.brinenex.lark.view.recordinfo.RecordInfoActivity
import listening.ListeningState
import listening.ListeningViewModel

class ListeningFragment: Fragment() {
    /**
     * Holds a value only while the view exists; it is set in onCreateView and cleared in
     * onDestroyView.
     */
    private var _binding: FragmentListeningBinding? = null
    companion object {
        /**
         * onRequestPermissionsResult uses these codes to tell location results from microphone
         * results.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 2
        const val AUDIO_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Throws if it is read outside the view lifecycle. The observers are bound to
     * viewLifecycleOwner, so they stop before the binding is cleared.
     */
    private val binding get() = _binding!!

    /**
     * One instance belongs to this fragment. The DrawerViewModel below is shared with the host
     * activity, and the recording flag reaches the activity through it.
     */
    private val listeningViewModel: ListeningViewModel by viewModels()
    private val activityViewModel: DrawerViewModel by activityViewModels()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null state is ignored, so the screen keeps whatever it last showed.
        listeningViewModel.listeningState.observe(viewLifecycleOwner) { listeningState: ListeningState? ->
            if (listeningState != null) {
                updateListeningState(listeningState)
            }
        }

        // This pattern repeats for the flags below. A true value runs the handler, and the handler
        // resets the flag.
        listeningViewModel.microphonePermission.observe(viewLifecycleOwner) { doRequest: Boolean? ->
            if(doRequest!=null && doRequest) {
                triggerMicrophonePermissionRequest()
            }
        }

        listeningViewModel.locationPermission.observe(viewLifecycleOwner) { doRequest: Boolean? ->
            if(doRequest!=null && doRequest) {
                triggerLocationPermissionRequest()
            }
        }

        listeningViewModel.locationAlert.observe(viewLifecycleOwner) { showDialog: Boolean? ->
            if(showDialog!=null && showDialog) {
                showLocationAlert()
            }
        }

        listeningViewModel.microphoneAlert.observe(viewLifecycleOwner) { showDialog: Boolean? ->
            if(showDialog!=null && showDialog) {
                showMicrophoneAlert()
            }
        }

        listeningViewModel.recordInfoEvent.observe(viewLifecycleOwner) { showRecordInfo: Boolean? ->
            if(showRecordInfo!=null && showRecordInfo) {
                openRecordInfo()
            }
        }

        binding.listenButton.setOnClickListener {
            listeningViewModel.startListening()
        }

        binding.stopButton.setOnClickListener {
            listeningViewModel.stopListening()
        }

        // This runs on every view creation, but it animates only if the loading text is still
        // VISIBLE.
        fadeOutText(binding.loadingTextView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // Only the first result is checked. For the location request, the array lists
                // coarse first, so a grant of coarse alone counts as success even if fine was
                // denied.
                if((grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
                    listeningViewModel.onLocationGranted()
                }
            }
            AUDIO_PERMISSION_REQUEST_CODE -> {
                if((grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
                    listeningViewModel.onMicrophoneGranted()
                }
            }
        }
    }

    /**
     * Three paths exist. If the permission is already granted, the flag is simply cleared. If a
     * rationale is due, a dialog comes first. Otherwise the request is made at once. The flag is
     * cleared on every path, before any request is made.
     */
    private fun triggerMicrophonePermissionRequest() {
        context?.let {
            if ( ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
                // This is true when the user denied the permission before without choosing not to
                // be asked again, so the dialog explains the request before asking.
                if(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Microphone Permission")
                        .setMessage("We really need microphone access")
                        .setPositiveButton("Yes") { _, _ ->
                            listeningViewModel.microphonePermission.value = false
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST_CODE)
                        }
                        .setNegativeButton("No") { _,_ ->
                            listeningViewModel.microphonePermission.value = false
                        }
                        .show()
                } else {
                    listeningViewModel.microphonePermission.value = false
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST_CODE)
                }
            } else {
                listeningViewModel.microphonePermission.value = false
            }
        }
    }

    private fun triggerLocationPermissionRequest() {
        context?.let {
            // The prompt appears only when neither coarse nor fine location is granted. If either
            // one is held, the flag is just cleared.
            if ( (ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
                if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Location Permission")
                        .setMessage("To improve the quality of identification turn on location permission")
                        .setPositiveButton("Yes") { _, _ ->
                            listeningViewModel.locationPermission.value = false
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
                        }
                        .setNegativeButton("No") { _,_ ->
                            listeningViewModel.locationPermission.value = false
                        }
                        .show()
                } else {
                    listeningViewModel.locationPermission.value = false
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
                }
            } else {
                listeningViewModel.locationPermission.value = false
            }
        }
    }

    /**
     * Only READY and RECORDING change the screen. The text helpers and the stop-button checks make
     * a repeated state harmless, but the pulse animation restarts on every call.
     */
    private fun updateListeningState(listeningState: ListeningState ) {
        when (listeningState) {
            ListeningState.READY -> {
                fadeOutText(binding.listeningTextView)
                fadeInText(binding.tapToListenTextView)
                val pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulsation)
                binding.pulseView.startAnimation(pulseAnimation)
                // The stop button fades only when its visibility actually changes, so a READY
                // state at startup leaves a hidden button alone.
                if(binding.stopButton.visibility == View.VISIBLE) {
                    val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                    binding.stopButton.startAnimation(fadeOut)
                    binding.stopButton.visibility = View.INVISIBLE
                }
                // This tells the activity-level model that recording ended, which the host
                // activity can use for its own UI.
                activityViewModel.setRecording(false)
            }
            ListeningState.RECORDING -> {
                fadeOutText(binding.tapToListenTextView)
                fadeInText(binding.listeningTextView)
                val pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_fadeout_loop)
                binding.pulseView.startAnimation(pulseAnimation)
                if(binding.stopButton.visibility == View.INVISIBLE) {
                    val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                    binding.stopButton.startAnimation(fadeIn)
                    binding.stopButton.visibility = View.VISIBLE
                }
                activityViewModel.setRecording(true)
            }
            else -> {
            }
        }
    }

    /**
     * The visibility guard stops an already hidden view from replaying the slide-out.
     */
    private fun fadeOutText(textView: TextView) {
        if(textView.visibility == View.VISIBLE) {
            textView.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.slide_out_up)
            )
            textView.visibility = View.INVISIBLE
        }
    }

    /**
     * This mirrors fadeOutText. It animates only from INVISIBLE, so a GONE view stays hidden.
     */
    private fun fadeInText(textView: TextView) {
        if(textView.visibility == View.INVISIBLE) {
            textView.startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.slide_in_from_below)
            )
            textView.visibility = View.VISIBLE
        }
    }

    private fun showMicrophoneAlert() {
        AlertDialog.Builder(requireContext())
            .setTitle("Microphone permission")
            .setMessage("We can't listen without microphone\n please grant permission")
            .setPositiveButton("OK") { _: DialogInterface, _: Int ->
                listeningViewModel.microphonePermission.value = true
                listeningViewModel.microphoneAlert.value = false
            }
            .show()
    }

    private fun showLocationAlert() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.location_alert_title)
            .setMessage(R.string.location_alert_message)
            .setPositiveButton("OK") { _: DialogInterface, _: Int ->
                listeningViewModel.locationAlert.value = false
            }
            .show()
    }

    private fun openRecordInfo() {
        startActivity(
            Intent(
                context,
                RecordInfoActivity::class.java
            )
        )
        // The reset stops the activity from opening again when LiveData delivers the value again
        // after this fragment's view is recreated.
        listeningViewModel.recordInfoEvent.value = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentListeningBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference stops the fragment from keeping the destroyed view hierarchy
        // reachable while the fragment itself lives on.
        _binding = null
    }
}
