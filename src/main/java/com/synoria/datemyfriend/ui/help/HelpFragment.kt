/*
 * Shows one help section as a web page inside a MultiStateView. newInstance stores the section's
 * value string in the arguments. onCreate reads that string back as the URL and derives the
 * section from it. onViewCreated then loads the URL into the WebView, shows load errors as toasts
 * and passes the section's title to the HelpScreenListener.
 */
package com.synoria.datemyfriend.ui.help

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.help.HelpSection
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView

class HelpFragment : Fragment() {

    private lateinit var sectionURL: String
    lateinit var helpSection: HelpSection
    /**
     * Set only by newInstance and not stored in the arguments bundle, so after the system
     * recreates the fragment it is null and no title is sent.
     */
    var helpScreenListener: HelpScreenListener? = null

    /**
     * Uses the same string resources as getTitle. The when has no else branch, so a new
     * HelpSection member needs a branch both here and in getTitle.
     */
    fun buildLocalToolbarConfiguration(): ToolbarConfiguration {

        var localTitle = when (helpSection) {
            HelpSection.ABOUT_US -> getString(R.string.help_section_about_us)
            HelpSection.FAQS -> getString(R.string.help_section_faqs)
            HelpSection.TERMS_AND_CONDITIONS -> getString(R.string.help_section_terms_and_conditions)
            HelpSection.PRIVACY_POLICY -> getString(R.string.help_section_privacy_policy)
        }
        return ToolbarConfiguration(localTitle, true)
    }

    fun getTitle(): String {
        return when (helpSection) {
            HelpSection.ABOUT_US -> getString(R.string.help_section_about_us)
            HelpSection.FAQS -> getString(R.string.help_section_faqs)
            HelpSection.TERMS_AND_CONDITIONS -> getString(R.string.help_section_terms_and_conditions)
            HelpSection.PRIVACY_POLICY -> getString(R.string.help_section_privacy_policy)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments or this key are missing. newInstance always sets both.
        sectionURL = arguments?.getString(PARAM_SECTION_URL)!!
        // The section is rebuilt from the string that newInstance wrote from section.value.
        helpSection = HelpSection.fromString(sectionURL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.helpscreen_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Switches straight to the content state; load failures surface only through the toasts
        // below.
        requireView().findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_CONTENT)

        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show()
            }

            // Passes the newer callback's error code, description and URL to the older overload,
            // so both callbacks end in the same toast.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.errorCode, rerr.description.toString(),
                        req.url.toString())
            }
        }

        requireView().findViewById<WebView>(R.id.webview).loadUrl(sectionURL)
        // Sent after the load starts, and only when a listener was attached.
        helpScreenListener?.showTitle(getTitle())
    }

    companion object {
        val TAG = HelpFragment::class.java.simpleName
        val PARAM_SECTION_URL = "sectionURL"

        /**
         * The listener is assigned directly on the new instance, while the section travels as its
         * value string under PARAM_SECTION_URL.
         */
        fun newInstance(section: HelpSection, helpScreenListener: HelpScreenListener): HelpFragment {
            val bundle = Bundle()
            val helpScreenFragment = HelpFragment()
            helpScreenFragment.helpScreenListener = helpScreenListener
            bundle.putString(PARAM_SECTION_URL, section.value)
            helpScreenFragment.arguments = bundle
            return helpScreenFragment
        }
    }
}
