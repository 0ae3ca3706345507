/*
 * Shows a details screen for one headset model chosen by a numeric id in the launching intent,
 * with tiles for vibration, product registration, rating, firmware update, guides, manual,
 * settings and about pages. onCreate resolves the device, binds the tiles, sets their visibility
 * and text, then registers as a headset status listener. onResume refreshes the registration and
 * rating tiles and registers a connectivity receiver and a firmware update observer; onPause
 * unregisters both. The firmware tile is redrawn from firmwareUpdateAvailable, which the observer
 * sets, and from internet reachability, which the connectivity receiver re-checks, while
 * currentState records which of three firmware states applies. Losing the primary headset
 * connection closes the screen unless a dialog is showing, and results from the firmware update
 * screen become toasts, an error dialog or a finish that passes the completion code back.
 */
package com.britetix.assist.ui.device.details

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import com.britetix.assist.devices.BritetixDevice
import com.britetix.assist.devices.BritetixDevices
import com.britetix.assist.devices.PrefsHeadsetIdentityRepository
import com.britetix.assist.firmware.BritetixDeviceState
import com.britetix.assist.firmware.BritetixFirmware
import com.britetix.assist.rateproduct.RateProductNotification
import com.britetix.assist.rateproduct.RatedProductRepoImpl
import com.britetix.assist.registration.PreferenceProductRepository
import com.britetix.assist.ui.ActivityBase
import com.britetix.assist.ui.ProgressDialogFragment
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity
import com.britetix.assist.ui.guide.tips.DeviceTipsActivity
import com.britetix.assist.ui.pdf.DisplayPdfTaskController
import com.britetix.assist.ui.settings.device.DeviceSettingsActivity
import com.britetix.assist.ui.util.UrlUtils
import com.britetix.assist.util.IO
import com.britetix.assist.util.Maybe
import com.britetix.assist.util.TypedObserver
import com.britetix.assist.util.safeLet
import com.lanvobex.jabraassist.R
import com.lanvobex.jabraassist.service.modules.ServiceModule
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule
import com.lanvobex.jabraassist.utils.HeadsetStatus
import com.lanvobex.jabraassist.utils.Preferences
import com.lanvobex.lib.utils.DialogBuilder

/**
 * Implements the headset status listener to react to connection changes, and the progress dialog
 * client so the PDF controller can drive the download progress dialog.
 */
class DeviceDetailsActivity : ActivityBase(), HeadsetStatus.HeadsetStatusListener,
        ProgressDialogFragment.Client {

    /**
     * Repositories are created per activity instance; the registration repository is read by
     * address, the rating repository by the device's numeric id.
     */
    private val identityRepo = PrefsHeadsetIdentityRepository()
    private val ratedProductRepo = RatedProductRepoImpl()
    private val registeredProductRepository = PreferenceProductRepository()

    /**
     * Holds one of the three companion constants, and is 0 until onResume or updateFirmwareDetails
     * sets it. Once it is STATEINSTALLAVAILABLE, onResume leaves it unchanged, so only
     * updateFirmwareDetails can move it back to a check state.
     */
    private var currentState = 0
    private lateinit var firmwareUpdateTile : View
    private lateinit var firmwareUpdateText : TextView
    private lateinit var deviceVibraTile: View
    private lateinit var deviceVibraSwitch: SwitchCompat
    private lateinit var productRegistrationTile: View
    private lateinit var productRegistrationText: TextView
    private lateinit var rateProductTile: View
    private lateinit var rateProductText: TextView
    /**
     * Starts as NONE and is replaced in onCreate; tryObtainFromNumericId may give null, in which
     * case the device-dependent tile updates are skipped by their null checks.
     */
    private var device: BritetixDevices? = BritetixDevices.NONE
    private var pdfTaskController: DisplayPdfTaskController? = null
    private var firmwareUpdateObserver: TypedObserver<AvailableFirmwareUpdate>? = null
    /**
     * Set by the firmware observer and cleared when the primary connection drops. It decides the
     * firmware tile's text and background, and whether the tile stays clickable without internet.
     */
    private var firmwareUpdateAvailable: Boolean = false

    private var dialog: AlertDialog? = null

    /**
     * Registered in onResume and unregistered in onPause, so its registration follows the
     * resume/pause cycle.
     */
    private val connectivityReceiver = ConnectivityReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null)
            // A missing extra yields -1, which is handed to tryObtainFromNumericId like any other
            // id.
            device = BritetixDevices.tryObtainFromNumericId(intent.getIntExtra("device_id", -1))

        setContentView(R.layout.device_details_activity)

        deviceVibraTile = findTypedViewById(R.id.deviceVibraTile)
        deviceVibraSwitch = findTypedViewById(R.id.deviceVibraTileSwitch)
        productRegistrationTile = findTypedViewById(R.id.productRegistration)
        productRegistrationText = findTypedViewById(R.id.productRegistrationText)
        rateProductTile = findTypedViewById(R.id.productRating)
        rateProductText = findTypedViewById(R.id.productRatingText)
        firmwareUpdateTile = findTypedViewById(R.id.firmware_update_area)
        firmwareUpdateText = findTypedViewById(R.id.firmware_update_available)

        // The views must be bound before these calls, because these calls write into the lateinit
        // fields.
        setupVibraConfigTile()
        updateDeviceDetails()
        updateFirmwareDetails()

        pdfTaskController = DisplayPdfTaskController(this)

        // The observer is only created here. It starts receiving updates once onResume registers
        // it.
        firmwareUpdateObserver = createFirmwareUpdateObserver()

        // Unregistered in onDestroy, so the listener stays active for the activity's whole life,
        // including while paused.
        HeadsetStatus.getInstance().registerListener(this)
    }

    private fun setupVibraConfigTile() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Defaults to on when nothing has been stored yet.
        val isVibraOn = sharedPreferences.getBoolean(getString(R.string.device_settings_vibra), true)
        deviceVibraSwitch.isChecked = isVibraOn
        // Each toggle persists the new value and pushes the matching vibra state to the device
        // state holder, keeping the preference and the headset in step.
        deviceVibraSwitch.setOnCheckedChangeListener { _, b ->
            sharedPreferences.edit().putBoolean(getString(R.string.device_settings_vibra), b).apply()
            // 8001 turns vibra on, 8002 turns it off
            BritetixDeviceState.getInstance().updateVibra(if (b) BritetixDeviceState.DEVICE_STATE_VIBRA_ON else BritetixDeviceState.DEVICE_STATE_VIBRA_OFF)
        }

        // Tapping anywhere on the tile flips the switch through performClick, which fires the
        // listener above.
        deviceVibraTile.setOnClickListener { deviceVibraSwitch.performClick() }
    }

    private fun updateProductRegistrationTile() {
        // With no connected device address, the tile keeps its layout defaults.
        val deviceAddress = BritetixDevice.getCurrentlyConnectedDeviceAddress(null)
        deviceAddress?.let {
            val product = registeredProductRepository.getProduct(deviceAddress)
            // Registered products get the normal background; unregistered ones get the attention
            // background and a prompt text.
            productRegistrationTile.setBackgroundResource(if (product.isRegistered) R.drawable.tile_background else R.drawable.tile_background_attention)
            productRegistrationText.setText(if (product.isRegistered) R.string.reg_product_registered_tile_text else R.string.reg_product_registration_tile_text)
        }
    }

    /**
     * Update the tile area relating to rating product functionality
     */
    private fun updateRateProductTile() {
        // If the repository returns null for this id, the tile keeps its layout defaults.
        device?.let { device ->
            ratedProductRepo.getProduct(device.numericId())?.let {
                rateProductTile.setBackgroundResource(if (it.isRated) R.drawable.tile_background else R.drawable.tile_background_attention)
                rateProductText.setText(if (it.isRated) R.string.support_feedback_rate_product_again else R.string.support_feedback_rate_product)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerBroadcastReceiver in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
        unregisterReceiver(connectivityReceiver)
        firmwareUpdateObserver?.let({ FirmwareModule.instance().unregisterFirmwareUpdateObserver(it) })
    }

    override fun onResume() {
        super.onResume()
        // An install-available state survives resume. Otherwise the state is recomputed from the
        // automatic firmware check setting, which defaults to off.
        if (currentState != STATEINSTALLAVAILABLE) {
            currentState = if (Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false))
                STATE_AUTO_CHECK
            else
                STATE_MANUAL_CHECK
        }
        updateProductRegistrationTile()
        updateRateProductTile()
        registerBroadcastReceiver()
        firmwareUpdateObserver?.let({ FirmwareModule.instance().registerFirmwareUpdateObserver(it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        pdfTaskController?.stop()
        HeadsetStatus.getInstance().unregisterListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatch is on resultCode alone, not requestCode, so any launched activity returning one
        // of these codes gets the same handling.
        when (resultCode) {
            FirmwareUpdateActivity.FIRMWARE_UPGRADE_CANCELLED -> {
                //Nothing to do here
            }
            // All of these error codes share one general error toast.
            BritetixFirmware.FIRMWARE_ERROR_SEARCH_FAILED,
            BritetixFirmware.FIRMWARE_ERROR_DOWNLOAD_FAILED,
            BritetixFirmware.FIRMWARE_ERROR_CONNECTION_FAILED,
            BritetixFirmware.FIRMWARE_ERROR_REMOVAL_FAILED,
            BritetixFirmware.FIRMWARE_ERROR_TIMEOUT,
            BritetixFirmware.FIRMWARE_ERROR_VERIFICATION_FAILED,
            BritetixFirmware.FIRMWARE_ERROR_OTHER ->
                Toast.makeText(this, resources.getString(R.string.firmware_update_error_general), Toast.LENGTH_LONG).show()
            BritetixFirmware.FIRMWARE_ERROR_LOW_BATTERY ->
                Toast.makeText(this, getString(R.string.Assist_Helena_58), Toast.LENGTH_LONG).show()
            // A lost connection shows a dialog instead of a toast; the dialog's callbacks finish
            // the activity.
            BritetixFirmware.FIRMWARE_ERROR_LOST_CONNECTION -> {
                showErrorDialog()
            }
            // A completed upgrade forwards the same result code to this screen's caller and then
            // closes this screen.
            FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED -> {
                setResult(FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED)
                finish()
            }
        }
    }

    private fun showErrorDialog() {
        val onClickRunnable: Runnable = Runnable {
            finish()
        }
        // The same finishing runnable is passed in both callback positions. The dialog is kept in
        // the field so onReceive can tell whether it is still showing.
        dialog = DialogBuilder.createOkDialog(this, Maybe(null as Int?), R.string.firmware_update_error_general, onClickRunnable, onClickRunnable)
        dialog?.apply {
            this.show()
        }
    }

    override fun onReceive(type: Int, data: String?) {
        // The handling runs on the UI thread because it changes activity state and may finish the
        // activity.
        runOnUiThread(Runnable {
            // 1000 is the connection status message
            if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
                // Any data other than the exact string "connected", including null, counts as a
                // disconnect.
                if ("connected" != data) {
                    firmwareUpdateAvailable = false
                    // The screen stays open while the error dialog is up, leaving it to the
                    // dialog's runnable to finish the activity.
                    if ((dialog == null) || ((dialog != null) && !dialog!!.isShowing)) finish()
                }
            }
        })
    }

    /**
     * on Button Click update method
     * @param view
     */
    fun onFirmwareUpdate(view: View) {
        // device is passed as is, so a null device reaches the firmware update screen unchanged.
        FirmwareUpdateActivity.startFWUWithSearch(this, device)
    }

    fun openQuickStartGuide(view: View) {
        QuickStartGuideActivity.start(this)
    }

    fun openDeviceTips(view: View) {
        device?.let {
            DeviceTipsActivity.startForResult(this, it)
        }
    }

    fun openProductRegistration(view: View) {
        // Registration starts only when both the connected device address and the device are
        // non-null.
        safeLet<String, BritetixDevices, Unit>(BritetixDevice.getCurrentlyConnectedDeviceAddress(null), device, {
            deviceAddress, device ->
            ProductRegistrationActivity.start(this, deviceAddress, device.numericIdString())
        })
    }

    fun openProductRating(view: View) {
        device?.let { device ->
            val deviceID = if (device.device().isRealPid) Maybe(device.numericId()) else Maybe()
            val versionSW = Maybe(identityRepo.lastConnectedIdentityVersion)
            val headsetSerialNumber = Maybe(identityRepo.lastConnectedIdentitySerial)
            val headsetArticleNumber = Maybe(identityRepo.lastConnectedIdentitySku)
            val headsetVariantNumber = Maybe(identityRepo.lastConnectedIdentityVariantType)
            val productName = device.deviceName
            // The lookup uses the last connected identity's address, unlike the registration tile,
            // which uses the currently connected address. A null product counts as unregistered.
            val isProductRegistered = registeredProductRepository.getProduct(identityRepo.lastConnectedIdentityAddress)?.isRegistered ?: false

            // The feedback URL is built from the identity values gathered above and opened in a
            // browser.
            startActivity(UrlUtils.createBrowserIntent(UrlUtils.getBritetixProductFeedbackUrl(deviceID, versionSW, headsetSerialNumber, headsetArticleNumber, headsetVariantNumber, productName, isProductRegistered)))

            // We set the product as rated for the application and we dismiss the notification.
            ratedProductRepo.getProduct(device.numericId()).apply {
                // The product is marked rated as soon as the browser is launched, then saved, and
                // its rating notification is dismissed for this device id.
                isRated = true
                ratedProductRepo.saveProduct(this, device.numericId())
                RateProductNotification.dismissNotification(this@DeviceDetailsActivity, device.numericId())

            }
        }
    }

    fun openDeviceSettings(view: View) {
        device?.let {
            DeviceSettingsActivity.startForResult(this, 1, it.numericId())
        }
    }

    fun openDeviceManual(view: View) {
        device?.let {
            when (it) {
                // One device entry asks the user which of two manual variants to open; every other
                // device opens its own manual directly.
                BritetixDevices.STEALTH -> askUserWhichStealthVersionToShow({ openDeviceManualForDevice(it) })
                else -> openDeviceManualForDevice(it)
            }
        }
    }

    private fun askUserWhichStealthVersionToShow(onDeviceChosen: (BritetixDevices) -> Unit) {
        val device1 = BritetixDevices.STEALTH
        val device2 = BritetixDevices.STEALTH_UC

        // The positive button picks the first variant and the negative button the second.
        // Dismissing the dialog without a choice opens nothing.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.stealth_manual_selection_title))
                .setMessage(getString(R.string.stealth_manual_selection_message))
                .setPositiveButton(device1.deviceName) { _, _ -> onDeviceChosen(device1) }
                .setNegativeButton(device2.deviceName) { _, _ -> onDeviceChosen(device2) }
                .show()
    }

    private fun openDeviceManualForDevice(device: BritetixDevices) {
        // The manual URL comes from a string resource on the device entry, and the controller
        // shows it under the device's name.
        val url = IO.tryCreateUrl(getString(device.resManualUrl())).value()
        pdfTaskController?.start(getString(device.resDeviceName()), url)
    }

    fun openAboutDevice(view: View) {
        device?.let {
            AboutDeviceActivity.start(this, it.numericId())
        }
    }

    private fun updateDeviceDetails() {
        // Each tile is shown or hidden from the device's capability flags; nothing changes when
        // device is null.
        device?.let { device ->
            //set titlebar
            val deviceName = device.deviceName
            setActionBarTitle(deviceName)

            //set qsg tile
            val qsgBox = findTypedViewById<View>(R.id.qsg)
            qsgBox.visibility = if (device.hasQuickStartGuide()) View.VISIBLE else View.GONE

            //set tips tile
            val tipsBox = findTypedViewById<View>(R.id.tips)
            val tipsTxt = findTypedViewById<TextView>(R.id.tipsText)
            tipsBox.visibility = if (device.hasDeviceTips()) View.VISIBLE else View.GONE
            tipsTxt.text = getString(R.string.panel_devicedetails_tips, device.deviceName)

            val settingTile = findTypedViewById<View>(R.id.deviceSettings)
            val vibraTile = findTypedViewById<View>(R.id.deviceVibraTile)
            // Vibra support takes priority, so a device with both vibra and device settings shows
            // only the vibra tile.
            when {
            // Set vibra tile for devices with vibra settings
                device.hasVibraSettings() -> {
                    settingTile.visibility = View.GONE
                    vibraTile.visibility = View.VISIBLE
                }
            // set the setting tile for devices with device settings
                device.hasDeviceSettings() -> {
                    settingTile.visibility = View.VISIBLE
                    vibraTile.visibility = View.GONE
                }
            // set up invisible for all other devices
                else -> {
                    settingTile.visibility = View.GONE
                    vibraTile.visibility = View.GONE
                }
            }

            // Without OTA support the tile stays hidden, and updateFirmwareDetails then leaves it
            // untouched.
            firmwareUpdateTile.visibility = if (device.otaFirmwareUpdateSupported()) View.VISIBLE else View.GONE

            //set about device tile
            val aboutBox = findTypedViewById<View>(R.id.about_device)
            val aboutTxt = findTypedViewById<TextView>(R.id.about_device_text)
            aboutBox.visibility = if (device.hasAboutDevice()) View.VISIBLE else View.GONE
            aboutTxt.text = getString(R.string.Assist_Helena_67, deviceName)

            val deviceImage = findViewById<View>(R.id.connected_device_image) as ImageView
            deviceImage.setImageResource(device.resDeviceImage())
        }
    }

    /**
     * Method writes update status in UI
     */
    fun updateFirmwareDetails() {
        // Does nothing for a null device or for one without OTA support.
        if (device != null && device!!.otaFirmwareUpdateSupported()) {
            if (firmwareUpdateAvailable) {
                currentState = STATEINSTALLAVAILABLE
            } else {
                currentState = if (Preferences.isEnabled(R.string.app_settings_automatic_firmware_check,
                                false))
                    STATE_AUTO_CHECK
                else
                    STATE_MANUAL_CHECK
            }
            firmwareUpdateText.text = if (firmwareUpdateAvailable) getString(R.string.Assist_Helena_57) else getString(R.string.Assist_Helena_63)
            firmwareUpdateTile.setBackgroundResource(if (firmwareUpdateAvailable) R.drawable.tile_background_attention else R.drawable.tile_background)
            // The tile stays usable offline only when an update is already available to install.
            // For example, offline with no update gives clickable false and alpha 0.5, while
            // online gives clickable true and alpha 1.0.
            firmwareUpdateTile.isClickable = IO.isConnectedToInternet(this) || currentState == STATEINSTALLAVAILABLE
            firmwareUpdateTile.alpha = if (firmwareUpdateTile.isClickable) 1.0f else 0.5f
        }
    }

    private fun registerBroadcastReceiver() {
        val intentFilter = IntentFilter()
        // This action is broadcast on network changes, which is what drives the receiver's redraw
        // of the firmware tile.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityReceiver, intentFilter)
    }

    /**
     * Relies on onCreate having created the controller before any progress dialog is configured.
     */
    override fun configureProgressDialog(dialog: ProgressDialog) = pdfTaskController!!.configureProgressDialog(dialog)

    override fun onProgressDialogCancel() {
        pdfTaskController?.onProgressDialogCancel()
    }

    private fun createFirmwareUpdateObserver(): TypedObserver<AvailableFirmwareUpdate> {
        return object : TypedObserver<AvailableFirmwareUpdate>() {
            override fun update(update: Maybe<AvailableFirmwareUpdate>) {
                // An empty Maybe means there is no update and any value means one is available;
                // the tile is redrawn at once.
                firmwareUpdateAvailable = update.hasValue()
                updateFirmwareDetails()
            }
        }
    }



    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Each connectivity broadcast re-evaluates whether the firmware tile should be
            // clickable.
            runOnUiThread { updateFirmwareDetails() }
        }
    }

    companion object {
        /**
         * Only the distinctness of these values matters; they are assigned and compared, never
         * displayed.
         */
        private val STATE_MANUAL_CHECK = 10002
        private val STATE_AUTO_CHECK = 10004
        private val STATEINSTALLAVAILABLE = 10001

        /**
         * Stores the id under the same "device_id" key that onCreate reads, and launches for a
         * result so this screen's setResult reaches the caller's onActivityResult.
         */
        fun startForResult(context: Activity, deviceId: Int) {
            val intent = Intent(context, DeviceDetailsActivity::class.java)
            intent.putExtra("device_id", deviceId)
            context.startActivityForResult(intent, 10011)
        }
    }
}
