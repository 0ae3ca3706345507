/*
 * Shows the message-readout settings screen and keeps its switches in line with runtime
 * permissions, installed apps and notification-listener access. onCreate and onCreateView register
 * permission requests for the master readout switch and the SMS switch. onSharedPreferenceChanged
 * then sends each switch change to a permission request, a text-to-speech reconfiguration or
 * nothing. The engine and language lists are filled once the hosting activity supplies
 * MessageReadoutSettings, and the language list is filled again on each TTS config-response
 * broadcast while resumed. On every resume and every preference change, per-app switches are
 * cleared if they need notification access the app lacks.
 */
package com.britetix.assist.ui.settings.tts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.britetix.assist.diagnostics.Logg
import com.britetix.assist.permissions.FragmentPermissionRequestHandler
import com.britetix.assist.permissions.PermissionRequestHandler
import com.britetix.assist.tts.LocalizedTtsStrings
import com.britetix.assist.tts.notifications.service.configuration.ITtsServiceController
import com.britetix.assist.tts.notifications.service.configuration.ITtsServiceController.Category
import com.britetix.assist.tts.notifications.service.configuration.TtsServiceControllerFactory
import com.britetix.assist.tts.service.TextToSpeechIntents
import com.britetix.assist.tts.service.TextToSpeechService
import com.britetix.assist.ui.Router
import com.britetix.assist.ui.compat.SwitchPreferenceCompat
import com.britetix.assist.ui.settings.SettingsFragmentBase
import com.britetix.assist.ui.settings.SettingsFragmentClient
import com.lanvobex.jabraassist.R
import com.lanvobex.jabraassist.utils.Preferences
import java.util.ArrayList
import java.util.HashSet

/**
 * The per-app switches are driven by ttsServices, the controllers built in onCreatePreferences,
 * each carrying a package name, a category and the resource ids of its switch.
 */
class MessageReadoutSettingsFragment : SettingsFragmentBase() {
    /**
     * Null until the activity hands settings to the callback in onActivityCreated; the broadcast
     * receiver skips its refresh while this is null.
     */
    private var messageReadoutSettings: MessageReadoutSettings? = null
    /**
     * Set in onAttach and cleared in onDetach, so the settings request in onActivityCreated is
     * silently skipped when no client is attached.
     */
    private var fragmentClient: MessageReadoutSettingsFragmentClient? = null
    private val ttsBroadcastReceiver = TTSBroadcastReceiver()
    private var globalMessageReadoutEnabledSwitch: SwitchPreferenceCompat? = null
    private var ttsServices: List<ITtsServiceController>? = null
    private var permissionRequestHandler: PermissionRequestHandler? = null
    /**
     * Gates only the spoken sample in reconfigureTTS, not the preferences themselves.
     */
    private var readoutsEnabled: Boolean = true


    /**
     * Permission requests are keyed by the same preference key as their switch, so result
     * callbacks can find and flip the matching switch through setFeature.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Master readout request: a grant turns the switch on and enables the dependent screens,
        // and a denial turns both off and shows which permissions were refused.
        permissionRequestHandler!!
            .add(getString(R.string.device_settings_message_readouts), object : PermissionRequestHandler.PermissionRequest
        ("android.permission.READ_PHONE_STATE"){
            override fun onGranted(preferenceKey: String) {
                setFeature(preferenceKey,true)
                updateEnabledState(true)
            }

            override fun onDenied(preferenceKey: String) {
                setFeature(preferenceKey,false)
                updateEnabledState(false)

                // Lists the permissions stored for this request, so the dialog names exactly those
                // refused.
                PermissionRequestHandler.PermissionDeniedDialog.create(activity, *permissionRequestHandler!!.getRequest(preferenceKey).permissions).show()
            }

            override fun onShowRationale(preferenceKey: String, permissions: Array<out String>) {
                // Cleared before the rationale is shown, so the switch stays off unless the later
                // request is granted.
                setFeature(preferenceKey,false)

                val builder = AlertDialog.Builder(activity)
                builder.setMessage(R.string.message_readout_permission_rationale)
                builder.setPositiveButton(R.string.grant_permission, { _, _ ->
                   permissionRequestHandler!!.requestPermissions(permissions,preferenceKey)
                })
                builder.create().show()
            }
        }).add(getString(R.string.tts_services_sms), object : PermissionRequestHandler.PermissionRequest
        ("android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS"){
            override fun onGranted(preferenceKey: String) {
                setFeature(preferenceKey,true)
            }

            override fun onDenied(preferenceKey: String) {
                setFeature(preferenceKey,false)

                PermissionRequestHandler.PermissionDeniedDialog.create(activity, *permissionRequestHandler!!.getRequest(preferenceKey).permissions).show()
            }

            override fun onShowRationale(preferenceKey: String, permissions: Array<out String>) {
                setFeature(preferenceKey,false)

                val builder = AlertDialog.Builder(activity)
                builder.setMessage(R.string.readout_text_messages_permission_rationale)
                builder.setPositiveButton(R.string.grant_permission, { _, _ ->
                    requestPermissions(permissions,permissionRequestHandler!!.getRequestCode(preferenceKey))
                })
                builder.create().show()
            }
        })

        return view
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // The check and the cast use different interface types, so attaching to an activity that
        // passes the check but lacks MessageReadoutSettingsFragmentClient fails at the cast.
        if (activity !is SettingsFragmentClient) {
            throw ClassCastException(activity.toString() + " does not implement the "
                    + MessageReadoutSettingsFragmentClient::class.java.toString() + " interface as required.")
        }

        fragmentClient = activity as MessageReadoutSettingsFragmentClient
    }

    override fun onDetach() {
        fragmentClient = null
        super.onDetach()
    }

    /**
     * Writes the stored value first and then the on-screen switch. The cast throws if the key does
     * not name a SwitchPreferenceCompat on this screen.
     */
    fun setFeature(preferenceKey: String, enabled: Boolean) {
        Preferences.setEnabled(preferenceKey, enabled)
        val containsSwitch = findPreference(preferenceKey) as SwitchPreferenceCompat
        containsSwitch.isChecked = enabled
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The callback may run later; it keeps the settings so that the broadcast receiver can
        // refresh languages from the same object.
        fragmentClient?.awaitMessageReadoutSettings {
            messageReadoutSettings = it
            populateEnginesList(it)
            populateLanguagesList(it)
        }
    }

    override fun onCreatePreferences() {
        // Built before the XML is loaded; every later pass over per-app switches dereferences this
        // list, so it must be assigned first.
        ttsServices = TtsServiceControllerFactory().createAllTtsServiceControllers()
        // This sets default preference settings from XML
        addPreferencesFromResource(R.xml.message_readout_preferences)

        globalMessageReadoutEnabledSwitch = findPreference(getString(R.string.device_settings_message_readouts)) as SwitchPreferenceCompat
        // Dependent preferences start enabled or disabled to match the master switch as loaded
        // from storage.
        updateEnabledState(globalMessageReadoutEnabledSwitch!!.isChecked)
        wireOnClickListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setPreferenceDefaultsIfNeeded writes the key. readoutsEnabled is
        // therefore false only when this fragment is created while the master key has never been
        // stored.
        if (!Preferences.hasKey(R.string.device_settings_message_readouts)){
            readoutsEnabled = false
        }

        permissionRequestHandler = FragmentPermissionRequestHandler(this)

        // Reads ttsServices, which onCreatePreferences assigns, so that step must already have
        // run.
        setPreferenceDefaultsIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so language refreshes from TTS config responses
        // only arrive while the screen is resumed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                ttsBroadcastReceiver, TextToSpeechIntents.ConfigResponse.createFilter())
        // Runs on every resume because notification access and permissions can be revoked in
        // system settings while the user is away.
        resetNotificationsDependentSwitches()
        resetPermissionDependentSwitches()

        showNotificationsAccessDialogIfNeeded()
    }

    private fun resetPermissionDependentSwitches() {
        val feature = getString(R.string.device_settings_message_readouts)
        resetSwitchIfPermissionIsDisabled(feature)

        val smsFeature = getString(R.string.tts_services_sms)
        resetSwitchIfPermissionIsDisabled(smsFeature)
    }

    /**
     * Only a switch that is currently on is turned off; a switch that is off or missing is left
     * untouched.
     */
    private fun resetSwitchIfPermissionIsDisabled(feature: String) {
        val switchPreference = findPreference(feature)
        if (switchPreference is SwitchPreferenceCompat && switchPreference.isChecked && !permissionRequestHandler!!.permissionsGrantedForFeature(feature)) {
            setFeature(feature, false)
        }
    }


    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(ttsBroadcastReceiver)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {

        // Branch keys are resolved with getString when each change arrives; a key matching none of
        // them falls to the else branch.
        when(key) {
            getString(R.string.device_settings_message_readouts) -> {
                val master = Preferences.isEnabled(key)

                if(master) {
                    // Turning the master on does not enable dependents directly; that happens only
                    // in onGranted, so a refusal leaves them disabled.
                    permissionRequestHandler!!.request(key)
                } else {
                    updateEnabledState(master)
                }

            }
            getString(R.string.tts_settings_details_engine) -> reconfigureTTS()
            getString(R.string.tts_settings_details_language) -> reconfigureTTS()
            getString(R.string.tts_settings_details_pitch) -> reconfigureTTS()
            getString(R.string.tts_settings_details_rate) -> reconfigureTTS()
            getString(R.string.tts_services_sms) -> {
                // Only turning SMS on asks for permissions; turning it off needs no further
                // action.
                if (Preferences.isEnabled(R.string.tts_services_sms, false)){
                    permissionRequestHandler!!.request(key)
                }
            }
            else -> if(!handlePreferenceChangeForApps(key)){
                if(Preferences.isEnabled(key)) {
                    permissionRequestHandler!!.request(key)
                }
            }
        }
        // Runs after every change, so switching on any per-app service prompts for notification
        // access if it is missing.
        showNotificationsAccessDialogIfNeeded()
    }

    /**
     * Returns true when the key belongs to one of the per-app service switches, false otherwise,
     * including for a null key.
     */
    private fun handlePreferenceChangeForApps(key: String?): Boolean {
        for (ttsService in ttsServices!!) {
            val preferenceUI = ttsService.preferenceUI
            val preference_key = getString(preferenceUI.preference_key)
            if (key == preference_key) {
                return true
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionRequestHandler!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The locale is refreshed from preferences before configuring the service, so the sample
     * sentence is read in the newly chosen language.
     */
    private fun reconfigureTTS() {
        LocalizedTtsStrings.refreshLocaleFromPreferences(resources)
        TextToSpeechService.configure(activity.applicationContext)
        val testString = LocalizedTtsStrings.getString(R.string.tts_settings_details_speech_sample)
        if(readoutsEnabled) {
            // The current time is passed with the sample text on each reconfiguration.
            TextToSpeechService.talk(activity.applicationContext, testString, System.currentTimeMillis())
        }
    }

    private fun wireOnClickListeners() {
        wireOnClickListenerToExternalBrowser(R.string.tts_settings_services_basic_faq, R.string.tts_settings_services_basic_faq_link_a)
        wireOnClickListenerToExternalBrowser(R.string.tts_settings_services_social_faq, R.string.tts_settings_services_social_faq_link_a)
    }

    /**
     * The URL is read once here and captured by the click listener; the listener returns true to
     * mark the click handled.
     */
    private fun wireOnClickListenerToExternalBrowser(idKey: Int, idUrl: Int) {
        val url = getString(idUrl)
        wireOnClickListener(idKey) { preference ->
            Router.open(activity, url)
            true
        }
    }

    /**
     * A key absent from the loaded XML is skipped silently.
     */
    private fun wireOnClickListener(idKey: Int, listener: Preference.OnPreferenceClickListener) {
        val key = getString(idKey)
        val preference = findPreference(key)
        if (preference != null) {
            preference.onPreferenceClickListener = listener
        }
    }

    /**
     * Email and calendar each configure at most one switch, chosen by
     * pickAnyServiceWithPriorityToSupported, while every social service configures its own switch.
     */
    fun updateEnabledState(enabled: Boolean) {
        trySetPreferenceState(R.string.tts_settings_details_screen, enabled)
        trySetPreferenceState(R.string.tts_settings_services_category, enabled)
        updateMailEnabledState()
        updateCalendarEnabledState()
        updateSocialServicesEnabledState()
    }

    /**
     * An EMAIL category with no controllers yields null, and nothing is configured.
     */
    private fun updateMailEnabledState() {
        var supportedService = pickAnyServiceWithPriorityToSupported(getTtsServicesInCategory(Category.EMAIL))
        if (supportedService != null) {
            val preferenceUI = supportedService.preferenceUI
            val enabled = isTtsServiceAppInstalled(supportedService!!)
            tryConfigurePreferenceSwitch(preferenceUI, enabled)
        }
    }

    /**
     * Returns the last installed service, or the first service if none is installed, or null for
     * an empty list. For [A not installed, B installed, C installed] it returns C; for [A, B] with
     * neither installed it returns A.
     */
    private fun pickAnyServiceWithPriorityToSupported(ttsServices: List<ITtsServiceController>): ITtsServiceController? {
        var item: ITtsServiceController? = null
        for (ttsService in ttsServices) {
            if (isTtsServiceAppInstalled(ttsService)) {
                item = ttsService
            } else if (item == null) {
                item = ttsService
            }
        }
        return item
    }

    /**
     * Keeps the order of ttsServices, which pickAnyServiceWithPriorityToSupported relies on when
     * choosing among candidates.
     */
    private fun getTtsServicesInCategory(category: Category): List<ITtsServiceController> {
        val supportedEmailApps = ArrayList<ITtsServiceController>(4)
        for (ttsService in ttsServices!!) {
            if (category == ttsService.serviceCategory) {
                supportedEmailApps.add(ttsService)
            }
        }
        return supportedEmailApps
    }

    private fun updateCalendarEnabledState() {
        var supportedService = pickAnyServiceWithPriorityToSupported(getTtsServicesInCategory(Category.CALENDAR))
        if (supportedService != null) {
            val preferenceUI = supportedService.preferenceUI
            val enabled = isTtsServiceAppInstalled(supportedService!!)
            tryConfigurePreferenceSwitch(preferenceUI, enabled)
        }
    }

    /**
     * Each social service's switch is enabled only if that service's own app is installed.
     */
    private fun updateSocialServicesEnabledState() {
        val socials = getTtsServicesInCategory(Category.SOCIAL)
        for (social in socials) {
            val preferenceUI = social.preferenceUI
            val enabled = isTtsServiceAppInstalled(social)
            tryConfigurePreferenceSwitch(preferenceUI, enabled)
        }
    }

    private fun tryConfigurePreferenceSwitch(preferenceUI: ITtsServiceController.PreferenceUI, enabled: Boolean) {
        tryConfigurePreferenceSwitch(preferenceUI.preference_key, enabled,
                preferenceUI.description_on, preferenceUI.description_off, preferenceUI.description_not_supported)
    }

    /**
     * An enabled switch shows separate on and off summaries. A disabled one is forced off and
     * shows the not-supported text in both states, so the user cannot leave an unavailable service
     * checked.
     */
    private fun tryConfigurePreferenceSwitch(idKey: Int, enabled: Boolean,
                                             descriptionIdSupportedON: Int, descriptionIdSupportedOff: Int, descriptionIdNotSupported: Int) {
        val key = getString(idKey)
        val preference = findPreference(key) as SwitchPreferenceCompat
        preference.isEnabled = enabled
        if (enabled) {
            preference.setSummaryOn(descriptionIdSupportedON)
            preference.setSummaryOff(descriptionIdSupportedOff)
        } else {
            preference.isChecked = false
            preference.setSummaryOn(descriptionIdNotSupported)
            preference.setSummaryOff(descriptionIdNotSupported)
        }
    }

    /**
     * Missing keys are skipped, unlike tryConfigurePreferenceSwitch, which casts unconditionally.
     */
    private fun trySetPreferenceState(idKey: Int, enabled: Boolean) {
        val key = getString(idKey)
        val preference = findPreference(key)
        if (preference != null) {
            preference.isEnabled = enabled
        }
    }

    private fun tryRemovePreferenceState(idParentKey: Int, idKey: Int) {
        val parentPreference = findPreference(getString(idParentKey)) as PreferenceGroup
        val key = getString(idKey)
        val preference = findPreference(key)
        if (preference != null) {
            parentPreference.removePreference(preference)
        }
    }

    /**
     * Entry names and ids are added in the same loop, so index i of the entries matches index i of
     * the values.
     */
    private fun populateEnginesList(messageReadoutSetting: MessageReadoutSettings) {
        val preference = findPreference(getString(R.string.tts_settings_details_engine))
        if (preference is ListPreference) {
            // Fall back to the default engine when none has been selected yet.
            val preferenceUnset = !TextUtils.isEmpty(preference.getValue())

            if (!preferenceUnset && messageReadoutSetting.defaultEngineId().hasValue()) {
                val defaultEngine = messageReadoutSetting.defaultEngineId().value()

                // Sets both the preference default and the stored value, so the list shows the
                // engine as chosen and later reads find it.
                preference.setDefaultValue(defaultEngine)
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                        getString(R.string.tts_settings_details_engine), defaultEngine).apply()
            }

            val names = ArrayList<CharSequence>()
            val ids = ArrayList<CharSequence>()
            for (engine in messageReadoutSetting.supplyEngines()) {
                names.add(engine.name())
                ids.add(engine.id())
            }

            preference.setEntries(names.toTypedArray())
            preference.setEntryValues(ids.toTypedArray())
        }
    }

    /**
     * Called both when the client supplies settings and on each TTS config-response broadcast, so
     * the list is rebuilt from scratch each time.
     */
    private fun populateLanguagesList(messageReadoutSetting: MessageReadoutSettings) {
        val preference = findPreference(getString(R.string.tts_settings_details_language))
        if (preference is ListPreference) {
            // Fall back to the default language when none has been selected yet.
            val preferenceUnset = !TextUtils.isEmpty(preference.getValue())

            if (!preferenceUnset && messageReadoutSetting.defaultLanguage().hasValue()) {
                val defaultLanguage = messageReadoutSetting.defaultLanguage()
                        .value().toString()

                preference.setDefaultValue(defaultLanguage)
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                        getString(R.string.tts_settings_details_language), defaultLanguage).apply()
            }

            val names = ArrayList<CharSequence>()
            val ids = ArrayList<CharSequence>()
            val localizedLanguages = localizedLanguages()

            // Keeps only languages whose language code appears in the locale_languages array. If
            // that array held just en, a supplied language with code en would be kept and one with
            // any other code dropped.
            for (language in messageReadoutSetting.supplyLanguages()) {
                if (localizedLanguages.contains(language.language)) {
                    names.add(language.displayName)
                    ids.add(language.toString())
                }
            }

            val namesArray = names.toTypedArray()
            val idsArray = ids.toTypedArray()

            // When no supplied language is kept, the list is disabled and its previous entries
            // stay as they were.
            if (names.size > 0) {
                preference.isEnabled = true
                preference.setEntries(namesArray)
                preference.setEntryValues(idsArray)
            } else {
                preference.isEnabled = false
            }
        }
    }

    /**
     * Reads stored values rather than the switches, treating a missing key as off; one switched-on
     * service is enough to return true.
     */
    private fun needsNotificationsAccess(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        for (ttsService in ttsServices!!) {
            val preferenceUI = ttsService.preferenceUI
            if (preferences.getBoolean(getString(preferenceUI.preference_key), false)) {
                return true
            }
        }

        return false
    }

    /**
     * When access is needed but not granted, every per-app switch is turned off, not only the
     * checked ones, both on screen and in storage.
     */
    private fun resetNotificationsDependentSwitches() {
        val needCapability: Boolean = needsNotificationsAccess()
        val haveCapability = hasNotificationListenerAccess(activity)
        if (needCapability && !haveCapability) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            for (ttsService in ttsServices!!) {
                // tryUncheckSwitchPreference unchecks the switch and returns its id, so both steps
                // fit in one expression.
                preferences.putBoolean(
                        getString(tryUncheckSwitchPreference(ttsService.preferenceUI.preference_key)), false)
            }
            // All false values are written in one apply after the loop.
            preferences.apply()
        }
    }

    /**
     * Writes false only for keys never stored, so existing user choices are kept.
     */
    private fun setPreferenceDefaultsIfNeeded() {
        if (!Preferences.hasKey(R.string.device_settings_message_readouts)) {
            Preferences.setEnabled(R.string.device_settings_message_readouts, false)
        }
        if (!Preferences.hasKey(R.string.tts_services_sms)) {
            Preferences.setEnabled(R.string.tts_services_sms, false)
        }
        for (ttsService in ttsServices!!) {
            val key = ttsService.preferenceUI.preference_key
            if (!Preferences.hasKey(key)) {
                Preferences.setEnabled(key, false)
            }
        }
    }

    /**
     * Throws if the id does not name a SwitchPreferenceCompat on this screen.
     */
    private fun tryUncheckSwitchPreference(id: Int): Int {
        val preference = findPreference(getString(id)) as SwitchPreferenceCompat
        preference.isChecked = false
        return id
    }

    private fun showNotificationsAccessDialogIfNeeded() {
        if (needsNotificationsAccess()) {
            // The callback runs resetNotificationsDependentSwitches, so switches that still need
            // missing access are cleared after the dialog.
            val dialog = NotificationAccessDialog.createUnlessNotificationAccessAllowed(activity, {
                resetNotificationsDependentSwitches()
            })
            // Nothing is shown when no dialog is returned.
            if (dialog.hasValue()) {
                dialog.value().show()
            }
        }
    }

    /**
     * An app counts as installed when the package manager can return its package info;
     * NameNotFoundException means it is absent.
     */
    private fun isTtsServiceAppInstalled(ttsService: ITtsServiceController): Boolean {
        val pm = activity.packageManager
        try {
            pm.getPackageInfo(ttsService.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return true
    }

    private inner class TTSBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Before any settings have arrived there is nothing to repopulate, so the broadcast
            // only logs.
            if (TextToSpeechIntents.ConfigResponse.isMatch(intent)) {
                Logg.d(TAG, "Received TTS ConfigResponse broadcast")
                messageReadoutSettings?.let { populateLanguagesList(it) }
            }
        }
    }

    /**
     * Builds a new set from the resource array on every call.
     */
    private fun localizedLanguages(): Set<String> {
        return HashSet(resources.getStringArray(R.array.locale_languages).toList())
    }

    companion object {
        private var TAG: String = MessageReadoutSettingsFragment::class.java.simpleName

        fun instance(): MessageReadoutSettingsFragment = MessageReadoutSettingsFragment()

        /**
         * Treats access as granted when the package name appears anywhere in the
         * enabled_notification_listeners secure setting; a null setting counts as no access.
         */
        private fun hasNotificationListenerAccess(context: Context): Boolean {

            val notificationListenersString = Settings.Secure.getString(
                    context.contentResolver,
                    "enabled_notification_listeners")

            val packageName = context.packageName

            return if (notificationListenersString != null && notificationListenersString.contains(packageName)) {
                true
            } else false
        }
    }

}
