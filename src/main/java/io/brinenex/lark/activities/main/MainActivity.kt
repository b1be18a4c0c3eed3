/*
 * Runs the app's main screen, where one tap records about ten seconds of audio, tags it with time
 * and location, and uploads it for identification. A button tap checks permissions and the usage
 * pause, then starts location updates and the recorder and posts a timed stop. That stop ends
 * recording and updates, uploads on a background thread, and on the UI thread opens the answer
 * screen, the no-answer screen or an error dialog. Screen state, the audio file, the last
 * location, the premium status and the pending stop live in the companion object, so a recreated
 * activity resumes a listening already under way.
 */
package io.brinenex.lark.activities.main

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.navigation.NavigationView
import io.brinenex.lark.R
import io.brinenex.lark.activities.answer.AnswerActivity
import io.brinenex.lark.activities.main.geofence.GeofenceFilter
import io.brinenex.lark.activities.no_answer.NoAnswerActivity
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.model.additional_data.Device
import io.brinenex.lark.model.additional_data.MobileApp
import io.brinenex.lark.model.additional_data.User
import io.brinenex.lark.model.answer.ResponseFromBackend
import io.brinenex.lark.model.field_data.FieldRecording
import io.brinenex.lark.view.subscription.SubscriptionActivity
import app.billing.viewmodel.BillingViewModel
import app.recording.AudioRecorder
import app.upload.BackendUploader
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback
    , NavigationView.OnNavigationItemSelectedListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var billingViewModel: BillingViewModel
    private lateinit var animatorAlpha: ObjectAnimator
    private lateinit var animatorScaleX: ObjectAnimator
    private lateinit var animatorScaleY: ObjectAnimator
    private lateinit var animatorSet: AnimatorSet

    // Keeps the companion's premiumStatus in step with the billing LiveData. Null emissions are
    // ignored, so the last known status stays in place until a real value arrives.
    private object PremiumStatusObserver : Observer<BillingState?> {
        override fun onChanged(newPremiumStatus: BillingState?) {
            if (newPremiumStatus != null) {
                Log.d("Lark.MainActivity",
                        "Change premiumStatus to $newPremiumStatus")
                premiumStatus = newPremiumStatus
            }
        }
    }

    private class LocationUpdateCallback : LocationCallback () {
        /**
         * Each location in the batch overwrites currentLocation in turn, so the last one in the
         * list is what the next upload uses.
         */
        override fun onLocationResult(locationResult : LocationResult?) {
            if (locationResult != null) {
                for (loc in locationResult.locations) {
                    Log.i("Lark.MainActivity", "new location = $loc")
                    currentLocation = loc
                }
            }

        }
    }

    // Assigned in onCreate before any call to startLocationUpdates or stopLocationUpdates. The
    // same instance must be passed to both so that removal cancels the request that was made.
    private lateinit var locationCallback : LocationCallback

    // Switches to SENDING, builds the recording and uploads it off the UI thread. Every path that
    // reaches the response or the null-file check ends in READY. The outer try covers only the
    // code that runs before doAsync returns; the upload itself runs later on another thread.
    private fun sendRecording() {
        changeState(MainState.SENDING)

        val recording = FieldRecording(currentAudioFile)
        // Time and, if a fix exists, coordinates are set now, when listening has just stopped.
        // Without a fix the recording is sent with no coordinates rather than waiting for one.
        recording.initCurrentDateTime()
        val preciseLocation = currentLocation
        if (preciseLocation != null) {
            recording.initCoordinates(preciseLocation)
        } else {
            Log.i("Lark.MainActivity", "currentLocation = null")
        }

        try {
            if (currentAudioFile != null) {
                val user = User()
                val device = Device(this)
                val mobileApp = MobileApp()

                // Upload in the background, handle the response on the UI thread
                doAsync {
                    val uploader = BackendUploader()
                    // The raw response string is kept: it is parsed below, and when there is an
                    // answer it is passed unparsed to the answer screen.
                    val response = uploader.uploadRecording(recording, user, device, mobileApp)

                    uiThread {
                        vibrate()

                        val objectMapper = ObjectMapper()
                        objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
                        try {
                            // Only the "Error" and "OK" results are acted on; any other value just
                            // shows a toast. A body that fails to parse lands in the IOException
                            // catch below.
                            val jsonResponse : ResponseFromBackend
                                    = objectMapper.readValue(response, ResponseFromBackend::class.java)

                            // We received JSON
                            if (jsonResponse.result == "Error") {
                                Log.i("Lark.MainActivity", "Got error from backend -> show error")
                                val answerDialogBuilder = AlertDialog.Builder(this@MainActivity)
                                answerDialogBuilder.setTitle(jsonResponse.result)
                                answerDialogBuilder.setMessage(jsonResponse.message)
                                // READY is also set just after this block, so the button's
                                // callback only repeats that state.
                                answerDialogBuilder.setPositiveButton("OK") { _, _ ->
                                    changeState(MainState.READY)
                                }
                                val dialog = answerDialogBuilder.create()
                                dialog.show()
                            }
                            else if (jsonResponse.result == "OK") {
                                // For example, answerSize 3 opens the answer screen with the full
                                // JSON, and answerSize 0 opens the no-answer screen.
                                if (jsonResponse.answerSize > 0) {
                                    openAnswer(response)
                                }
                                else {
                                    showNoAnswer()
                                }
                            }
                            else {
                                Log.w("Lark.MainActivity", "Unrecognizable response: $jsonResponse")
                                Toast.makeText(this@MainActivity, "Unrecognizable response", Toast.LENGTH_SHORT).show()
                            }
                        }
                        catch(e: IOException) {
                            e.printStackTrace()
                            Log.w("Lark.MainActivity", "I/O Error: $e")
                            Toast.makeText(this@MainActivity, "I/O Error", Toast.LENGTH_SHORT).show()
                        }

                        // The audio file is deleted whatever the parse result, once the response
                        // has been handled.
                        currentAudioFile!!.delete()
                        changeState(MainState.READY)
                    }
                }
            } else {
                Log.e("Lark.MainActivity", "Unable to send file: currentAudioFile == null")
                Toast.makeText(this@MainActivity, "No record to send", Toast.LENGTH_SHORT).show()
                changeState(MainState.READY)
            }
        }
        catch (e: IOException) {
            Log.e("Lark.MainActivity", "Exception:$e")
            Toast.makeText(this@MainActivity, "Unknown error", Toast.LENGTH_SHORT).show()
            changeState(MainState.READY)
        }
    }

    // Every selection closes the drawer afterwards, including ids not matched here. Returning true
    // marks the item as handled.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.subscription -> {
                openSubscriptionScreen()
            }
            R.id.share -> {
                shareApp()
            }
            R.id.contactDeveloper -> {
                sendFeedbackEmail()
            }
            R.id.about -> {
                showAboutDialog()
            }
        }

        val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        val emailIntent = Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@songbird.example", null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Songbird app")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")

        try {
            startActivity(Intent.createChooser(emailIntent, "Sending email..."))
        } catch (e: NullPointerException) {
            Log.e("Lark.MainActivity", "Unable to send email: $e")
            Toast.makeText(this, "Unable to send email", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareApp() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.songbird")
        intent.type = "text/plain"
        try {
            startActivity(Intent.createChooser(intent, "Sharing app..."))
        } catch (e: NullPointerException) {
            Log.e("Lark.MainActivity", "Unable to share app: $e")
            Toast.makeText(this, "Unable to share app", Toast.LENGTH_SHORT).show()
        }
    }

    // State held in the companion outlives any single activity instance. A new instance after
    // rotation reads it to restore the UI and to re-post the timed stop. The handler is shared, so
    // clearing it with a null token drops every pending stop posted by any instance.
    companion object {
        private var currentState = MainState.LOADING
        private var premiumStatus: BillingState? = null
        private var recorder : AudioRecorder? = null
        private var currentAudioFile : File? = null
        private var currentLocation: Location? = null
        private val handler = Handler()
        /**
         * Absolute time on the SystemClock.uptimeMillis clock, the base that Handler.postAtTime
         * uses. It is 0 until the first recording starts.
         */
        private var stopListeningAt = 0L
    }

    private fun showAboutDialog() {
        val mobileApp = MobileApp()
        alert {
            title = getString(R.string.about_dialog_title)
            message = getString(R.string.about_dialog_content, mobileApp.versionName)
            positiveButton(android.R.string.ok) {}
        }.show()
    }

    private fun showGeographicAlert() {
        alert {
            title = getString(R.string.location_alert_title)
            message = getString(R.string.location_alert_message)
            positiveButton(android.R.string.ok) {}
        }.show()
    }

    private fun startLocationUpdates() {
        // Without the location permission nothing is asked for, and the recording has no place.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return
        // Asks for a fix every 3 seconds and accepts one as often as every second, at high
        // accuracy, during the ten-second listen. A null looper means callbacks arrive on the
        // calling thread's looper, here the UI thread.
        fusedLocationClient.requestLocationUpdates(LocationRequest.create()?.apply {
                        interval = TimeUnit.SECONDS.toMillis(3)
                        fastestInterval = TimeUnit.SECONDS.toMillis(1)
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }, locationCallback, null)
    }

    private fun showSoundAnimation() {
        val soundRound : ImageView = findViewById(R.id.soundRound)
        soundRound.visibility = View.VISIBLE
        // The set repeats without end, so it runs until hideSoundAnimation cancels it.
        animatorSet.start()
    }

    // The state changes before the file exists. createAudioFile must run before the recorder is
    // built, because the recorder takes the new file's path.
    private fun startRecording() {
        changeState(MainState.RECORDING)
        createAudioFile()
        recorder = AudioRecorder(currentAudioFile?.absolutePath, cacheDir.absolutePath)
        recorder?.startRecording()
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun hideSoundAnimation() {
        val soundRound: ImageView = findViewById(R.id.soundRound)
        soundRound.visibility = View.INVISIBLE
        animatorSet.cancel()
    }

    private fun stopRecording() {
        // Hiding the cancel button here also covers the timed stop, not only the cancel path.
        recorder?.stopRecording()
        val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
        buttonCancel.visibility = View.INVISIBLE
    }


    private fun vibrate() {
        val v : Vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (v.hasVibrator()) {
            // VibrationEffect exists from API 26 on; older devices take the deprecated
            // duration-only call. Both vibrate for 100 ms.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(100)
            }
        }
    }

    // Stores the new state and sets the whole screen to match it. The drawer is unlocked only in
    // READY, the cancel button is visible only in RECORDING, and the progress bar is visible only
    // in SENDING. Only RECORDING touches the animation, by starting it. Stopping it is left to
    // hideSoundAnimation, so callers leaving RECORDING must call it themselves.
    private fun changeState(newState: MainState) {
        Log.d("Lark.MainActivity", "changeCurrentState called: $currentState -> $newState")
        currentState = newState
        when (newState) {
            MainState.LOADING -> {
                val mainText = findViewById<TextView>(R.id.textViewCurrentState)
                mainText.text = getString(R.string.loading)
                val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                val mainButtonHamburger = findViewById<ImageButton>(R.id.imageButtonMenu)
                mainButtonHamburger.visibility = View.INVISIBLE
                val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
                buttonCancel.visibility = View.INVISIBLE
                val progressBar = findViewById<ProgressBar>(R.id.progressBarOnIdentifying)
                progressBar.visibility = View.INVISIBLE
            }
            MainState.READY -> {
                val mainText = findViewById<TextView>(R.id.textViewCurrentState)
                mainText.text = getString(R.string.tap_to_listen)
                val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                val mainButtonHamburger = findViewById<ImageButton>(R.id.imageButtonMenu)
                mainButtonHamburger.visibility = View.VISIBLE
                val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
                buttonCancel.visibility = View.INVISIBLE
                val progressBar = findViewById<ProgressBar>(R.id.progressBarOnIdentifying)
                progressBar.visibility = View.INVISIBLE
            }
            MainState.RECORDING -> {
                val mainText = findViewById<TextView>(R.id.textViewCurrentState)
                mainText.text = getString(R.string.listening)
                val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                val mainButtonHamburger = findViewById<ImageButton>(R.id.imageButtonMenu)
                mainButtonHamburger.visibility = View.INVISIBLE
                val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
                buttonCancel.visibility = View.VISIBLE
                val progressBar = findViewById<ProgressBar>(R.id.progressBarOnIdentifying)
                progressBar.visibility = View.INVISIBLE
                showSoundAnimation()
            }
            MainState.SENDING -> {
                val mainText = findViewById<TextView>(R.id.textViewCurrentState)
                mainText.text = getString(R.string.identifying)
                val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                val mainButtonHamburger = findViewById<ImageButton>(R.id.imageButtonMenu)
                mainButtonHamburger.visibility = View.INVISIBLE
                val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
                buttonCancel.visibility = View.INVISIBLE
                val progressBar = findViewById<ProgressBar>(R.id.progressBarOnIdentifying)
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    // pauseTill is substituted into the dialog message's format string as given. "Subscribe" opens
    // the subscription screen and "wait" just closes the dialog.
    private fun askForSubscription(pauseTill : String?) {
        Log.d("Lark.MainActivity", "askForSubscription called, pause = $pauseTill")
        alert {
            title = getString(R.string.ask_for_subscription_dialog_title)
            message = String.format(getString(R.string.ask_for_subscription_dialog_message), pauseTill)
            positiveButton(getString(R.string.subscribe)) {
                openSubscriptionScreen()
            }
            negativeButton(getString(R.string.wait)) {
            }
        }.show()
    }

    private fun requestLocationPermission() {
        // Counts as granted only when both coarse and fine location are held. Otherwise only fine
        // location is requested.
        when {
            ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                Log.i("Lark.MainActivity", "Location permission has already been granted")
            }
            else -> {
                Log.i("Lark.MainActivity", "Location permission not granted")
                // Both branches send the same request with request code 2, which tells its result
                // apart from the microphone request, code 1. The rationale check only changes what
                // is logged.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    Log.i("Lark.MainActivity", "Showing permission explanation")

                    Log.i("Lark.MainActivity", "Requesting microphone permission")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    2
                    )
                }
                else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        2
                    )

                    Log.i("Lark.MainActivity", "Requesting location permission")
                }
            }
        }
    }

    private fun requestMicrophonePermission() {
        when {
            ContextCompat.checkSelfPermission(
                    this, Manifest.permission.RECORD_AUDIO
            )
                    == PackageManager.PERMISSION_GRANTED -> {
                Log.i("Lark.MainActivity", "Microphone permission has already been granted")
            }

            else -> {
                Log.i("Lark.MainActivity", "Microphone permission not granted")
                // As with location, both branches make the same request with code 1; the rationale
                // check changes only the logging.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.RECORD_AUDIO)
                ) {
                    Log.i("Lark.MainActivity", "Showing permission explanation")

                    Log.i("Lark.MainActivity", "Requesting microphone permission")
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.RECORD_AUDIO),
                                    1
                    )
                }
                else {
                    ActivityCompat.requestPermissions(
                            this, arrayOf(Manifest.permission.RECORD_AUDIO),
                                            1
                    )
                    Log.i("Lark.MainActivity", "Requesting microphone permission")
                }
            }
        }
    }

    private fun setupAnimations() {
        val soundRound : ImageView = findViewById(R.id.soundRound)
        // Each animator runs from the view's current value to its target. Together they fade the
        // ring to transparent while growing it to twice its size, and restart from the start
        // values on each repeat.
        animatorAlpha = ObjectAnimator.ofFloat(soundRound, "alpha", 0.0f)

        animatorAlpha.repeatCount = ObjectAnimator.INFINITE
        animatorAlpha.repeatMode = ObjectAnimator.RESTART

        animatorScaleX = ObjectAnimator.ofFloat(soundRound, "scaleX", 2.0f)
        animatorScaleX.repeatCount = ObjectAnimator.INFINITE
        animatorScaleX.repeatMode = ObjectAnimator.RESTART

        animatorScaleY = ObjectAnimator.ofFloat(soundRound, "scaleY", 2.0f)
        animatorScaleY.repeatCount = ObjectAnimator.INFINITE
        animatorScaleY.repeatMode = ObjectAnimator.RESTART

        animatorSet = AnimatorSet()
        animatorSet.playTogether(animatorAlpha, animatorScaleX, animatorScaleY)
        // The duration set on the AnimatorSet applies to every child, so each pulse lasts 750 ms.
        animatorSet.duration = 750

    }

    private fun createAudioFile() {
        // A random UUID name gives each recording its own file in the cache directory, so a new
        // recording never reuses an older file's name.
        val filename = UUID.randomUUID().toString()
        Log.d("Lark.MainActivity", "File path: /$filename.wav")

        // File(cacheDir, "/") resolves to the cache directory itself, and it is created if
        // missing. Only the path of the audio file is chosen here.
        val f = File(cacheDir, "/")
        if (!f.exists()) f.mkdirs()

        currentAudioFile = File(cacheDir, "$filename.wav")
    }

    private fun showNoAnswer() {
        startActivity(Intent(this, NoAnswerActivity::class.java))
    }

    private fun openSubscriptionScreen() {
        startActivity(Intent(this, SubscriptionActivity::class.java))
    }

    // Location updates start first, so a fresh fix can arrive during recording. The stop time is
    // saved in the companion so that a recreated activity can post the same stop again.
    private fun resetRecording() {
        this.startLocationUpdates()
        this.startRecording()
        // Stop listening and send the recording after about ten seconds
        stopListeningAt = SystemClock.uptimeMillis() + 10100
        // For example, with an uptime of 50,000 ms the stop fires at 60,100 ms. postAtTime uses
        // uptime, so time the device spends in deep sleep does not count toward it.
        handler.postAtTime({this.stopListeningAndSend()}, stopListeningAt)
    }

    // The recorder is stopped before sendRecording reads the file. Updates stop before the upload,
    // so the coordinates are taken from the last fix received while listening. The use is counted
    // with the premium status known at that moment and flushed at once.
    private fun stopListeningAndSend() {
        this.stopRecording()
        this.hideSoundAnimation()
        this.stopLocationUpdates()
        this.sendRecording()
        UsageCounter.instance.count(premiumStatus)
        UsageCounter.instance.flush()
    }

    private fun openAnswer(answer: String) {
        val intent = Intent(this@MainActivity, AnswerActivity::class.java)
        // The raw backend JSON goes under the "EXTRA" key; AnswerActivity must read that key.
        intent.putExtra("EXTRA", answer)
        startActivity(intent)
    }

    // The microphone check comes before any state logic. Without it, tapping only shows the alert,
    // whose OK button asks for the permission; recording never starts from that tap.
    private fun onMainButtonClicked() {
        Log.d("onCreate", "currentState: $currentState")
        when {
            ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED -> {
                    Log.i("Lark.MainActivity", "No microphone permission granted")
                    alert("We can't listen without microphone\n please grant permission", "Microphone permission") {
                        positiveButton(android.R.string.ok) { requestMicrophonePermission() }
                    }.show()
            }
            else -> {
                when (currentState) {
                    MainState.READY -> {
                        Log.d("Lark.MainActivity", "currentState is $currentState => start recording after subscription test")
                        Log.d("Lark.MainActivity", "pressMainButton: premium status = $premiumStatus")
                        // The gate blocks only when the status is known, not premium and usage is
                        // paused. With a null status, before billing has reported, recording goes
                        // ahead.
                        if (premiumStatus != null &&
                                !premiumStatus!!.isPremium() &&
                                UsageCounter.instance.isUsagePaused()) {
                            Log.i("Lark.MainActivity", "usage paused")
                            askForSubscription(UsageCounter.instance.formatPauseTill())
                        } else {
                            resetRecording()
                        }
                    }
                    MainState.RECORDING -> {
                        Log.i("Lark.MainActivity", "currentState is $currentState => show message")
                        Toast.makeText(this, "Listening in progress\nUse the \"cancel\" button to stop", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Log.i("Lark.MainActivity", "currentState is $currentState => do nothing")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d("Lark.MainActivity", "currentState = $currentState")

        // Both permission requests run on every creation; each one returns early, with only a log,
        // when the permission is already held.
        requestLocationPermission()
        requestMicrophonePermission()

        // The usage counter is set up before any tap can reach count or isUsagePaused.
        UsageCounter.instance.init(this)
        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)
        billingViewModel.billingState.observe(this, PremiumStatusObserver)

        val mainButton = findViewById<ImageButton>(R.id.imageButtonMain)
        mainButton.setOnClickListener {
            onMainButtonClicked()
        }

        val navigationBar = findViewById<NavigationView>(R.id.nav_view)
        navigationBar.setNavigationItemSelectedListener(this)

        val mainButtonHamburger = findViewById<ImageButton>(R.id.imageButtonMenu)
        mainButtonHamburger.setOnClickListener {
            val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
            drawerLayout.openDrawer(GravityCompat.START)
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Seeds currentLocation from the last known fix, which may be null. The geofence alert is
        // checked only for that first fix, not for later updates.
        fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
            if (location != null) {
                Log.i("Lark.MainActivity", "lastLocation = $location")
                currentLocation = location

                if (GeofenceFilter.instance.shouldAlert(currentLocation)) {
                    this.showGeographicAlert()
                }
            } else {
                Log.i("Lark.MainActivity", "lastLocation = null")
            }
        }

        locationCallback = LocationUpdateCallback()

        val buttonCancel = findViewById<ImageButton>(R.id.imageButtonCancel)
        // Pending stops are cleared first, so the timed stop cannot send a recording that this
        // handler then deletes. The order then matches the timed stop, except that the file is
        // deleted instead of uploaded.
        buttonCancel.setOnClickListener {
            handler.removeCallbacksAndMessages(null)
            stopRecording()
            currentAudioFile?.delete()
            stopLocationUpdates()
            hideSoundAnimation()
            changeState(MainState.READY)
        }

        // Must run before the RECORDING branch below and before onRestoreInstanceState, which may
        // call showSoundAnimation and use animatorSet.
        setupAnimations()

        // LOADING is only the starting value. A first creation moves straight to READY, and later
        // instances keep whatever state the companion holds.
        if (currentState == MainState.LOADING) {
            changeState(MainState.READY)
        }
        // A listening that an earlier instance began goes on here, with its updates and timed stop.
        if (currentState == MainState.RECORDING) {
            // Any stop posted by the old instance is removed, and the same stop time is posted
            // again. If that time has already passed, the stop runs at once.
            handler.removeCallbacksAndMessages(null)
            startLocationUpdates()
            handler.postAtTime({ stopListeningAndSend() }, stopListeningAt)
        }
    }

    // When the activity is finishing rather than changing configuration, nothing here stops a
    // pending send or the location updates.
    override fun onDestroy() {
        // On rotation the timed stop and the location updates would call this destroyed instance;
        // the recreated one starts them again.
        if (isChangingConfigurations) {
            handler.removeCallbacksAndMessages(null)
            stopLocationUpdates()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Re-attaches the observer that onStop removes, so premium changes are only applied while
        // the activity is started.
        billingViewModel.billingState.observe(this, PremiumStatusObserver)
    }

    override fun onStop() {
        // Pending usage counts are written out before the activity leaves view.
        UsageCounter.instance.flush()
        super.onStop()
        // The observer is detached after the activity is stopped; onStart attaches it again.
        billingViewModel.billingState.removeObservers(this)
    }

    // Runs after onStart on recreation. The new views start with the layout's defaults, so the
    // stored state is applied again. For RECORDING this also restarts the pulse animation.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d("Lark.MainActivity", "onRestoreInstanceState called: current state = $currentState")

        when (currentState) {
            MainState.LOADING -> {
                Log.w("Lark.MainActivity", "Unexpected state")
            }
            MainState.READY -> changeState(MainState.READY)
            MainState.RECORDING -> changeState(MainState.RECORDING)
            MainState.SENDING -> changeState(MainState.SENDING)
        }
    }

    // An open drawer takes the back press first. Only with the drawer closed does back reach the
    // default handling.
    override fun onBackPressed() {
        val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        else {
            super.onBackPressed()
        }
    }
}
