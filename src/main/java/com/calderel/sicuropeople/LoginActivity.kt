/*
 * Lets the user sign in and then hands off to other screens. If preferences already mark the user
 * as logged in, onCreate passes the SOS, check-in and message extras straight on to MainActivity.
 * Otherwise it shows the form and registers itself as an observer of a LoginModel held by a
 * headless worker fragment. A login click runs the assignment check, unless the account is one of
 * two exempt logins, and then executes the model with the socket client. The model's onStarted,
 * onFailed and onSucceeded callbacks drive the loading state, the error dialog and the move to
 * InfoActivity.
 */
package com.calderel.sicuropeople

import dialogs.ErrorDialog
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.databinding.LoginBinding
import app.util.AppConstants
import app.util.LocationUtils
import app.util.PrefsStore
import com.calderel.intelyseyou.R
import login.LoginModel
import login.LoginWorkerFragment
import net.obderia.SendObserver
import net.obderia.SocketClient
import base.BaseActivity
import assignment.AssignmentChecker
import debug.DebugTrace
import java.util.Locale

class LoginActivity : BaseActivity(), SendObserver<LoginModel> {

    private var sosRequested = false
    private var checkInRequested = false
    /**
     * An empty string means there is no message, so nothing is passed on to MainActivity.
     */
    private var extraMessage = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(R.style.AppThemeNoTitle)
        val bundleExtras = this.intent.extras
        if (bundleExtras != null) {
            sosRequested = bundleExtras.getBoolean(AppConstants.sosExtra, false)
            checkInRequested = bundleExtras.getBoolean(AppConstants.checkInExtra, false)
            extraMessage = bundleExtras.getString(AppConstants.messageExtra,"")
        }
        val isLoggedIn = PrefsStore.getBoolean(applicationContext, AppConstants.loggedInKey, false)

        // This branch calls finish() and starts MainActivity, but onCreate still goes on to
        // inflate the layout and attach the model below.
        if(isLoggedIn){
            // run the main activity if it has been authenticated
            this.finish()
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            val mainIntent = Intent(this, MainActivity::class.java)
            if(sosRequested){
                mainIntent.putExtra(AppConstants.sosExtra, true)
            }
            if(checkInRequested){
                mainIntent.putExtra(AppConstants.checkInExtra, true)
            }
            if(extraMessage.isNotEmpty()){
                mainIntent.putExtra(AppConstants.messageExtra, extraMessage)
            }
            startActivity(mainIntent)
        }
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        //for privacy policy
        binding.privacyButton.setOnClickListener {
            openPrivacyPolicy(it)
        }
        binding.termsButton.setOnClickListener {
            openTerms(it)
        }
        wialonClient = SocketClient(this)
        binding.loginButton.setOnClickListener {
            onLoginClick(it)
        }
        // A worker fragment already registered under the tag is reused, so a recreated activity
        // observes the same model instead of creating and adding a second fragment.
        val fragment = this.supportFragmentManager.findFragmentByTag(TAG_WORKER_FRAGMENT)
        loginModel = (if (fragment is LoginWorkerFragment) fragment else {
            val workerFragment = LoginWorkerFragment()
            supportFragmentManager.beginTransaction().add(workerFragment, TAG_WORKER_FRAGMENT).commit()
            workerFragment
        })?.model
        loginModel?.addObserver(this)
    }

    private fun onLoginClick(v: View?) {
        var login = binding.emailInput.text.toString()
        // The email is lowercased here, and onSucceeded lowercases it again when it saves it, so
        // the stored login and the one sent always match.
        login = login.lowercase(Locale.getDefault())
        val password = binding.passwordInput.text.toString()
        loginWithCredentials(login, password)
    }


    private fun loginWithCredentials(login: String, password: String) {
        updateLoadingState(true)
        // These two logins skip AssignmentChecker and go straight to the model. Every other login
        // must come back as unassigned first.
        if (login == "validation@accounts.example" || login == "validation2@accounts.example") {
            // only allowed to pass check assignment for these accounts
            DebugTrace.log("Login - Exempted Accounts Used")
            wialonClient.setCredentials(login, password)
            loginModel!!.execute(wialonClient)
        } else {
            // If the callback reports the device as assigned, the login is never executed. The
            // form is unlocked again and the user sees a dialog instead.
            AssignmentChecker.checkAssignment(this, login) { isAssigned: Boolean ->
                if (!isAssigned) {
                    wialonClient.setCredentials(login, password)
                    loginModel!!.execute(wialonClient)
                } else {
                    updateLoadingState(false)
                    DebugTrace.log("Device is already assigned to another user.")
                    AlertDialog.Builder(this).setPositiveButton(R.string.dialog_ok) { _: DialogInterface?, _: Int -> }.setTitle(this.getString(R.string.app_name)).setMessage("Device is already assigned to another user. Please contact Support for assistance.").show()
                }
            }
        }
    }



    private fun openTerms(view: View) {
        val url = getString(R.string.terms)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    private fun openPrivacyPolicy(view: View) {
        val url = getString(R.string.privacy)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Locks the inputs while a request is running so the credentials cannot change mid-login.
     * onSucceeded reads them back from these same fields.
     */
    private fun updateLoadingState(isLoading: Boolean) {
        binding.emailInput.isEnabled = !isLoading
        binding.passwordInput.isEnabled = !isLoading
        binding.loginButton.isEnabled = !isLoading
        if (!isLoading){
            binding.loginButton.setText(R.string.login)
        }else{
            // The button label is cleared while loading so only the progress circle shows. The
            // label is restored when loading ends.
            binding.loginButton.setText("")
        }
        binding.progressCircle.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
        if (isLoading) {
            binding.progressCircle.startAnimation()
        }
    }


    /**
     * The observer is always removed. The model is cancelled only when the activity is finishing,
     * so a configuration change leaves the login running for the new instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        loginModel!!.removeObserver(this)
        if (isFinishing) loginModel!!.cancel()
    }

    override fun onStarted(model: LoginModel) {
        updateLoadingState(true)
    }

    override fun onFailed(model: LoginModel) {
        DebugTrace.log("User Logged In Failed")
        updateLoadingState(false)
        ErrorDialog(this, this.getString(R.string.sign_in_error)).show()
        // The socket is disconnected after both failure and success, so every attempt opens a
        // fresh connection through execute.
        wialonClient.disconnect()
    }

    override fun onSucceeded(model: LoginModel) {
        DebugTrace.log("User logged in")
        this.finish()
        // Saves the lowercased email and the password as typed before opening InfoActivity.
        PrefsStore.putString(applicationContext, AppConstants.logInKey, binding.emailInput.text.toString().lowercase(Locale.getDefault()))
        PrefsStore.putString(applicationContext, AppConstants.passwordKey, binding.passwordInput.text.toString())
        startActivity(Intent(this, InfoActivity::class.java))
        wialonClient.disconnect()
    }

    private lateinit var wialonClient: SocketClient
    private var loginModel: LoginModel? = null
    private lateinit var binding: LoginBinding

    override fun onStart() {
        super.onStart()
        // Disables the login button when the Play Services check fails. A later call to
        // updateLoadingState(false) would enable it again.
        if (!LocationUtils.checkPlayServices(this)) {
            binding.loginButton.isEnabled = false
        }
    }

    companion object {
        private const val TAG_WORKER_FRAGMENT = "TAG_WORKER"
    }
}
