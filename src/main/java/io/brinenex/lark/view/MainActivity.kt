/*
 * Hosts the main screen: it wires a navigation drawer to menu actions, reacts to two view models,
 * and runs in-app updates through the Play Core update manager. onCreate must run first because it
 * inflates the binding, creates the update manager and sets up observers and listeners that later
 * callbacks rely on. The drawer view model's lock flag controls the drawer and the menu button.
 * The latest billing state is cached in premiumStatus, which only the feedback email reads. A
 * flexible update registers installStateListener, which shows a restart snackbar once the download
 * finishes; onResume checks again each time to resume an update already in progress or show the
 * snackbar again.
 */
package io.brinenex.lark.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import databinding.MainBinding
import io.brinenex.lark.R
import io.brinenex.lark.model.userdata.MobileApp
import io.brinenex.lark.view.recordsarchive.RecordsArchiveActivity
import io.brinenex.lark.view.subscription.SubscriptionActivity
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import viewmodel.DrawerViewModel
import app.billing.viewmodel.BillingViewModel

/**
 * The activity is its own drawer listener: onCreate passes this to
 * setNavigationItemSelectedListener.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: MainBinding
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val drawerViewModel by viewModels<DrawerViewModel>()
    private val premiumViewModel by viewModels<BillingViewModel>()
    /**
     * Holds the latest non-null billing state; until the first one arrives it stays null, and the
     * feedback email then treats the user as not premium.
     */
    private var premiumStatus: BillingState? = null

    /**
     * Both update fields are assigned in onCreate, and onResume and onDestroy rely on that having
     * happened.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var appUpdateInfoTask: Task<AppUpdateInfo>

    companion object {
        private const val TAG = "MainActivity"

        // Separate request codes let onActivityResult tell the flexible flow's result from the
        // immediate flow's.
        private const val FLEXIBLE_APP_UPDATE_REQ_CODE = 11
        private const val IMMEDIATE_APP_UPDATE_REQ_CODE = 13
    }

    /**
     * Null emissions are skipped, so a null never overwrites the last known state.
     */
    private fun observePremiumStatus() {
        premiumViewModel.billingState.observe(this) {
            if (it != null) {
                Log.i(TAG, "premiumStatus = $it")
                premiumStatus = it
            }
        }
    }

    private fun openArchive() {
        val intent = Intent(this, RecordsArchiveActivity::class.java)
        startActivity(intent)
    }

    private fun openSubscription() {
        val intent = Intent(this, SubscriptionActivity::class.java)
        startActivity(intent)
    }

    /**
     * Kept in a field so the same instance that was registered can later be unregistered.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        onInstallStateChanged(state)
    }

    private fun onInstallStateChanged(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            // Multiplying before dividing keeps the Long division from truncating to zero:
            // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
            val downloaded = state.bytesDownloaded() * 100 / state.totalBytesToDownload()
            Log.d(TAG, "Downloaded = $downloaded%")
        }
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            showUpdateSnackbar()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNavigationButtonClicked(view: View) {
        binding.drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * The visibility checks make the fade run only on a real change, so a repeated value does not
     * animate again. Locking uses isInvisible rather than gone, so the button keeps its place in
     * the layout.
     */
    private fun applyDrawerLockMode(isDrawerLocked: Boolean) {
        Log.d(TAG, "onDrawerLockModeChanged() called; isDrawerLocked = $isDrawerLocked")
        if (isDrawerLocked) {
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (binding.contentLayout.menuButton.isVisible) {
                val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
                binding.contentLayout.menuButton.startAnimation(animation)
                binding.contentLayout.menuButton.isInvisible = true
            }
        } else {
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            if (binding.contentLayout.menuButton.isInvisible) {
                val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
                binding.contentLayout.menuButton.startAnimation(animation)
                binding.contentLayout.menuButton.isVisible = true
            }
        }
    }

    private fun showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar on screen until the user taps RESTART or it is
        // dismissed.
        val snackbar = Snackbar.make(binding.contentLayout.root, "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction("RESTART") {
            onUpdateSnackbarAction(it)
        }
        snackbar.setActionTextColor(ContextCompat.getColor(applicationContext, R.color.colorSecondary))
        snackbar.show()
        // The download is finished by now, so further install-state callbacks are no longer
        // needed. onResume can still show the snackbar again from the polled status.
        appUpdateManager.unregisterListener(installStateListener)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUpdateSnackbarAction(view: View) {
        // Triggers the completion of the update of the app for the flexible flow
        appUpdateManager.completeUpdate()
    }

    private fun sendFeedbackEmail() {
        val mobileApp = MobileApp()

        // check if premium or not
        val premiumMark = if (premiumStatus?.isPremium() == true) { "." } else { "" }
        val email = "support@feedback.example"
        // The subject carries the app version, and premiumMark adds a trailing mark only for
        // premium users.
        val subject = "Feedback from Fieldnote app (${mobileApp.versionName})$premiumMark"
        try {
            // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent
            // carries the recipient, subject and body extras.
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            selectorIntent.data = Uri.parse("mailto:")

            val intent = Intent(Intent.ACTION_SEND)

            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, "")
            intent.selector = selectorIntent
            startActivity(Intent.createChooser(intent, "Sending email..."))
        } catch (anfe: ActivityNotFoundException) {
            // Thrown when no activity can handle the chooser; the user sees a toast instead of a
            // crash.
            Log.e(TAG, "Unable to send email: $anfe")
            Toast.makeText(this, "Unable to send email", Toast.LENGTH_LONG).show()
        }
    }

    private fun shareApp() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=io.brinenex.lark",
            )
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, "Sharing app..."))
            // Logged as soon as the chooser starts without throwing, whether or not the user
            // finishes sharing.
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE) {}
        } catch (anfe: ActivityNotFoundException) {
            Log.e(TAG, "Unable to share the app: $anfe")
            Toast.makeText(this, "Unable to share the app", Toast.LENGTH_LONG).show()
        }
    }

    private fun showAboutDialog() {
        val mobileApp = MobileApp()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.about_dialog_title)
        builder.setMessage(getString(R.string.about_dialog_content, mobileApp.versionName))
        // The positive button dismisses the dialog on its own, so the handler has nothing to do.
        builder.setPositiveButton("OK") { _: DialogInterface, _: Int -> onAboutDialogOk() }
        builder.show()
    }

    private fun onAboutDialogOk() {
        // simply dismiss
    }

    private fun startFlexibleUpdate(appUpdateInfo: AppUpdateInfo) {
        // The listener is registered before the flow starts, so progress and the DOWNLOADED state
        // reach onInstallStateChanged.
        appUpdateManager.registerListener(installStateListener)
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.FLEXIBLE,
            this,
            FLEXIBLE_APP_UPDATE_REQ_CODE,
        )
    }

    private fun startImmediateUpdate(appUpdateInfo: AppUpdateInfo) {
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.IMMEDIATE,
            this,
            IMMEDIATE_APP_UPDATE_REQ_CODE,
        )
    }

    /**
     * Ids that match no branch still close the drawer, and true is always returned, which marks
     * the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.aboutTheApp -> showAboutDialog()
            R.id.archive -> openArchive()
            R.id.feedback -> sendFeedbackEmail()
            R.id.premium -> openSubscription()
            R.id.shareApp -> shareApp()
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Non-OK results are only logged; the update is not retried here, and the next onCreate check
     * decides again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FLEXIBLE_APP_UPDATE_REQ_CODE -> {
                if (resultCode != Activity.RESULT_OK) {
                    Log.e(TAG, "Update flow failed! Result code: $resultCode")
                }
            }
            IMMEDIATE_APP_UPDATE_REQ_CODE -> {
                if (resultCode != Activity.RESULT_OK) {
                    Log.e(TAG,"Update flow failed! Result code: $resultCode")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is set before the observers are attached because their callbacks, such as
        // applyDrawerLockMode, use it.
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Observe
        drawerViewModel.drawerLocked.observe(this) {
            if (it != null) {
                applyDrawerLockMode(it)
            }
        }
        observePremiumStatus()

        // listener
        binding.navigationView.setNavigationItemSelectedListener(this)
        binding.contentLayout.menuButton.setOnClickListener {
            onNavigationButtonClicked(it)
        }

        firebaseAnalytics = Firebase.analytics

        // The callback stays enabled: Back first closes an open drawer and only finishes the
        // activity when the drawer is already closed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    // if drawer is opened, close
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // close
                    finish()
                }
            }
        })

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Returns a task that you use to check for an update.
        appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // This runs asynchronously once Play returns update info. The flexible flow is chosen
        // whenever it is allowed; the immediate flow is used only when flexible is not allowed but
        // immediate is.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Request the update.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // Only start the flexible flow once the installed version is at least 7 days stale
                    val clientVersionStalenessDays = appUpdateInfo.clientVersionStalenessDays()
                    Log.d(TAG, "clientVersionStalenessDays() = $clientVersionStalenessDays")
                    // An unknown staleness (null) becomes -1 and never starts the flow. A value of
                    // 7 starts it, and 6 waits for a later launch.
                    if ((clientVersionStalenessDays ?: -1) >= 7) {
                        startFlexibleUpdate(appUpdateInfo)
                    }
                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    startImmediateUpdate(appUpdateInfo)
                }
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // An in-app update is already running.
            } else {
                // No update available.
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Returns a task that you use to check for an update.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checked on every resume so that an update interrupted while the app was in the
        // background, or downloaded meanwhile, is picked up again.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    IMMEDIATE_APP_UPDATE_REQ_CODE
                )
            }

            // This covers a flexible download that completed after the listener was unregistered
            // or while the activity was paused.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // If the update is downloaded but not installed,
                // notify the user to complete the update.
                showUpdateSnackbar()
            }
        }
    }

    override fun onDestroy() {
        // A download still running must not call back into this destroyed activity.
        appUpdateManager.unregisterListener(installStateListener)
        super.onDestroy()
    }
}
