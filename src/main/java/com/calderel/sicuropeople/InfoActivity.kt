package com.calderel.sicuropeople

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.databinding.InfoBinding
import app.util.AppConstants
import app.util.PrefsStore
import base.BaseActivity
import com.calderel.intelyseyou.R
import debug.DebugTrace

/**
 * Shown once after sign-in: what the app does, the privacy policy and terms; agreeing completes
 * the sign-in and opens the main screen.
 */
class InfoActivity : BaseActivity() {

    private lateinit var binding: InfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.privacyButton.setOnClickListener { openUrl(R.string.privacy) }
        binding.termsButton.setOnClickListener { openUrl(R.string.terms) }
        binding.agreeButton.setOnClickListener { onAgreeClick(it) }
    }

    private fun openUrl(urlId: Int) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlId))))
    }

    private fun onAgreeClick(v: View) {
        DebugTrace.log("Terms accepted")
        PrefsStore.putBoolean(applicationContext, AppConstants.loggedInKey, true)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
