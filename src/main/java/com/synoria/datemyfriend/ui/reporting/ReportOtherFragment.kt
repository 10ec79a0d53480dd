/*
 * Lets the user report another profile for an "other" reason by typing free text and sending it
 * from the toolbar menu. newInstance packs the account id, the reported profile id and the user
 * name into arguments, and onCreate unpacks them. Sending runs ApiClient.flagUser on an IO thread
 * and comes back to the main thread. There one AlertDialog builder is set up as either a success
 * dialog, which navigates back, or an error dialog. The pending request sits in a
 * CompositeDisposable that is cleared along with the view.
 */
package com.synoria.datemyfriend.ui.reporting

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.dismissKeyboard
import com.synoria.datemyfriend.common.extensions.goBack
import com.synoria.datemyfriend.common.extensions.showKeyboard
import com.synoria.datemyfriend.common.extensions.showMessage
import com.synoria.datemyfriend.models.profile.ReportType
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.profile.flagUser
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ReportOtherFragment : BaseFragment() {

    /**
     * These lateinit fields are filled in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException, so the toolbar title relies on onCreate having run.
     */
    private lateinit var accountId: String
    private lateinit var reportedProfileId: String
    private lateinit var userName: String
    private val disposables = CompositeDisposable()

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration(getString(R.string.reporting_title, userName), true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called, so the
        // send action never appears.
        setHasOptionsMenu(true)

        requireView().findViewById<EditText>(R.id.report_additional_info)
            .showKeyboard(activity!!)

        // Tapping anywhere on the surrounding layout hides the keyboard opened above.
        requireView().findViewById<LinearLayout>(R.id.report_layout).setOnClickListener {
            requireView().findViewById<EditText>(R.id.report_additional_info)
                .dismissKeyboard(activity!!)
        }
    }

    override fun onDestroyView() {
        // clear disposes an in-flight report so its callbacks do not build a dialog after the view
        // is gone; unlike dispose, it leaves the container usable if the view is recreated.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reporting_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_report_send -> {
                sendReport()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key yields the "" default, but if there are no arguments at all the safe call
        // gives null and !! throws NullPointerException.
        userName = arguments?.getString(PARAM_REPORTED_USERNAME, "")!!
        accountId = arguments?.getString(PARAM_ACCOUNT_ID, "")!!
        reportedProfileId = arguments?.getString(PARAM_REPORTED_PROFILE_ID, "")!!

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.report_other_fragment, container, false)
    }

    fun sendReport() {
        val additionalInfo: Editable? = requireView().findViewById<EditText>(R.id.report_additional_info).text
        // Null, empty or whitespace-only text such as "   " shows a hint and sends nothing.
        if (additionalInfo.isNullOrBlank()) {
            showMessage(R.string.no_additional_info)
            return
        }

        // The same builder goes to both outcomes, and whichever callback runs sets the dialog's
        // text and buttons.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setIcon(R.drawable.ic_launcher)

        disposables.add(ApiClient.flagUser(accountId, reportedProfileId, ReportType.OTHER, null, additionalInfo.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onReportSuccess(builder) },
                { onReportError(builder) }
            ))
    }

    private fun onReportSuccess(builder: AlertDialog.Builder) {
        builder.setMessage(getString(R.string.report_success_message))
            .setTitle(getString(R.string.report_success_title))
            .setPositiveButton(R.string.dialog_response_ok) { _, _ ->
                goBack()
            }
        // Cancelling with back or an outside tap also calls goBack, so dismissing the success
        // dialog either way leaves the screen.
        builder.setOnCancelListener {
            goBack()
        }
        builder.show()
    }

    private fun onReportError(builder: AlertDialog.Builder) {
        builder.setMessage(getString(R.string.report_error_message))
            .setTitle(getString(R.string.report_error_title))
            .setPositiveButton(R.string.dialog_response_ok) {_,_ ->
            }
        builder.show()
    }

    companion object {

        val TAG: String = "javaClass"
        /**
         * Bundle keys shared by newInstance and onCreate; both sides have to read and write
         * through these same constants.
         */
        val PARAM_REPORTED_PROFILE_ID = "reportedProfileId"
        val PARAM_ACCOUNT_ID = "accountId"
        val PARAM_REPORTED_USERNAME = "reportedUserName"

        fun newInstance(accountId: String, reportedProfileId: String, reportedUserName: String): ReportOtherFragment {
            val args = Bundle()
            args.putString(PARAM_REPORTED_PROFILE_ID, reportedProfileId)
            args.putString(PARAM_ACCOUNT_ID, accountId)
            args.putString(PARAM_REPORTED_USERNAME, reportedUserName)
            val fragment = ReportOtherFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
