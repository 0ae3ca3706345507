/*
 * Runs firmware-update work on an IntentService worker thread: the static request methods pack a
 * device's numeric id and version or language extras into intents for this service, and
 * onHandleIntent unpacks them, checks the device and routes each action to a perform or notify
 * method. Results go back to the app only as local broadcasts, which the static register methods
 * turn into AvailableFirmwareLanguages or AvailableFirmwareUpdate callbacks; the returned receiver
 * must later be passed to unregisterBroadcastReceiver. Downloaded DFU files and flushes share one
 * LocalFirmwareRepository, built in onCreate. Languages travel as culture-code hex strings and are
 * parsed back with FirmwareLanguage.fromCultureCodeAsHex.
 */
package com.britetix.assist.fwu;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.Action1;
import com.britetix.assist.util.Func1;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Processing;
import com.britetix.assist.util.Text;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareLanguages;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * IntentService handles queued intents one at a time on a single background thread, so the
 * handlers here may block on downloads or sleeps without touching the UI thread, but each one
 * delays the intents queued behind it.
 */
public class FirmwareService extends IntentService {

	/**
	 * Service actions that onHandleIntent routes; ACTION_FWU_FLUSH is the only one handled without
	 * a valid, OTA-capable device.
	 */
	public static final String ACTION_FWU_LANGUAGES = "FWU.LANGUAGES";
	public static final String ACTION_FWU_CHECK = "FWU.CHECK";
	public static final String ACTION_FWU_DOWNLOAD = "FWU.DOWNLOAD";
	public static final String ACTION_FWU_DOWNLOAD_LANGUAGE = "FWU.DOWNLOAD.LANGUAGE";
	public static final String ACTION_FWU_FLUSH = "FWU.FLUSH";

	/**
	 * Carries BritetixDevices.numericId(); onHandleIntent maps it back with tryObtainFromNumericId.
	 */
	public static final String EXTRA_DEVICE_ID = "DEVICE_ID";
	public static final String EXTRA_DEVICE_FW_VERSION_CURRENT = "DEVICE_FW_VERSION_CURRENT";
	public static final String EXTRA_DEVICE_FW_VERSION_AVAILABLE = "DEVICE_FW_VERSION_AVAILABLE";
	public static final String EXTRA_DEVICE_FW_DFU_NAME = "DEVICE_FW_DFU_NAME";
	/**
	 * Read by performFirmwareFileDownload, which rejects a request unless the name is non-blank
	 * and IO.tryCreateUrl accepts the URL.
	 */
	public static final String EXTRA_DEVICE_FW_DFU_URL = "DEVICE_FW_DFU_URL";

	public static final String EXTRA_DEVICE_FW_DFU_FILE = "DEVICE_FW_DFU_FILE";
	public static final String EXTRA_DEVICE_FW_DFU_DOWNLOADING = "DEVICE_FW_DFU_DOWNLOADING";
	/**
	 * Holds FirmwareLanguage.cultureCodeAsHex() in every intent and broadcast, so senders and
	 * readers must agree on that hex form.
	 */
	public static final String EXTRA_DEVICE_FW_LANGUAGE = "DEVICE_FW_LANGUAGE";
	/**
	 * Parallel arrays in FWU_LANGUAGES_BROADCAST: entry i of the codes and entry i of the names
	 * describe the same language.
	 */
	public static final String EXTRA_DEVICE_FW_LANGUAGE_CODES = "DEVICE_FW_LANGUAGE_CODES";
	public static final String EXTRA_DEVICE_FW_LANGUAGE_NAMES = "DEVICE_FW_LANGUAGE_NAMES";
	public static final String EXTRA_LATEST_FIRMWARE_INFO = "EXTRA_LATEST_FIRMWARE_INFO";

	public static final String FWU_DOWNLOADED_BROADCAST = "FWU_DOWNLOADED_BROADCAST";
	public static final String FWU_LANGUAGES_BROADCAST = "FWU_LANGUAGES_BROADCAST";
	public static final String FIRMWARE_UPDATE_AVAILABLE_BROADCAST = "FIRMWARE_UPDATE_AVAILABLE_BROADCAST";
	/**
	 * These last two are service actions handled in onHandleIntent, not names of broadcasts the
	 * service sends.
	 */
	public static final String ACTION_FWU_BROADCAST_IF_NEW = "ACTION_FWU_BROADCAST_IF_NEW";
	public static final String ACTION_FWU_BROADCAST_NEW_LANGUAGES = "ACTION.FWU.BROADCAST.NEW.LANGUAGES";

	private static final String TAG = "FirmwareService";
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so the handlers use it without a
	 * null check.
	 */
	private LocalFirmwareRepository localFirmwareRepository;

	public FirmwareService() {
		super("FirmwareService");
	}

	/**
	 * Sends only the device id; onHandleIntent answers this action with the same FirmwareModule
	 * check that ACTION_FWU_CHECK triggers.
	 */
	public static void requestFirmwareLanguages(Context context, BritetixDevices device) {
		Logg.d(TAG, "requestFirmwareLanguages");
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_LANGUAGES);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		context.startService(intent);
	}

	public static void requestFirmwareUpdateCheck(Context context, BritetixDevices device, String fwVersionCurrent,
	                                              FirmwareLanguage fwLanguage) {
		Logg.d(TAG, "requestFirmwareUpdateCheck");
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_CHECK);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		intent.putExtra(EXTRA_DEVICE_FW_VERSION_CURRENT, fwVersionCurrent);
		intent.putExtra(EXTRA_DEVICE_FW_LANGUAGE, fwLanguage.cultureCodeAsHex());
		context.startService(intent);
	}

	public static void requestFirmwareDownload(Context context, BritetixDevices device, String fwVersionCurrent,
	                                           String fwVersionAvailable, FirmwareLanguage availableFirmwareLanguage) {
		Logg.d(TAG, "requestFirmwareDownload");
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_DOWNLOAD);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		intent.putExtra(EXTRA_DEVICE_FW_VERSION_CURRENT, fwVersionCurrent);
		intent.putExtra(EXTRA_DEVICE_FW_VERSION_AVAILABLE, fwVersionAvailable);
		intent.putExtra(EXTRA_DEVICE_FW_LANGUAGE, availableFirmwareLanguage.cultureCodeAsHex());
		context.startService(intent);
	}

	public static void requestFirmwareLanguageDownload(Context context, BritetixDevices device,
	                                                   FirmwareLanguage fwLanguage) {
		Logg.d(TAG, "requestFirmwareDownload");
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_DOWNLOAD_LANGUAGE);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		intent.putExtra(EXTRA_DEVICE_FW_LANGUAGE, fwLanguage.cultureCodeAsHex());
		context.startService(intent);
	}

	/**
	 * The Serializable must really be a FirmwareInfo, because onHandleIntent casts it without
	 * checking and any other type throws ClassCastException on the worker thread.
	 */
	public static void requestCompareReceivedFwWithCurrent(Context context, String availableVersion,
	                                                       Serializable latestFirmwareInfo,
	                                                       BritetixDevices device, FirmwareLanguage language,
	                                                       String currentVersion) {
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_BROADCAST_IF_NEW);
		intent.putExtra(EXTRA_LATEST_FIRMWARE_INFO, latestFirmwareInfo);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		intent.putExtra(EXTRA_DEVICE_FW_LANGUAGE, language.cultureCodeAsHex());
		intent.putExtra(EXTRA_DEVICE_FW_VERSION_CURRENT, currentVersion);
		context.startService(intent);
	}

	/**
	 * Routes already fetched FirmwareInfo through the service so that its language list is sent as
	 * FWU_LANGUAGES_BROADCAST from the worker thread.
	 */
	public static void broadcastNewLanguages(Context context, BritetixDevices device,
	                                         FirmwareInfo latestFirmwareInfo) {

		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_BROADCAST_NEW_LANGUAGES);
		intent.putExtra(EXTRA_DEVICE_ID, device.numericId());
		intent.putExtra(EXTRA_LATEST_FIRMWARE_INFO, latestFirmwareInfo);
		context.startService(intent);
	}

	/**
	 * Carries no device id, which is fine because the flush branch never reads one.
	 */
	public static void requestFirmwareFlush(Context context) {
		Logg.d(TAG, "requestFirmwareFlush");
		Intent intent = new Intent(context, FirmwareService.class);
		intent.setAction(ACTION_FWU_FLUSH);
		context.startService(intent);
	}

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this process arrive;
	 * an intent that AvailableFirmwareLanguages.fromIntent cannot parse is dropped and the
	 * callback is not called.
	 */
	public static BroadcastReceiver registerFirmwareLanguagesAvailableBroadcastReceiver(Context context,
	                                                                                    final Action1<AvailableFirmwareLanguages> onFirmwareLanguagesAvailable) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Maybe<AvailableFirmwareLanguages> availableFwLanguages = AvailableFirmwareLanguages.fromIntent(intent);
				if (availableFwLanguages.hasValue()) {
					onFirmwareLanguagesAvailable.invoke(availableFwLanguages.value());
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(FWU_LANGUAGES_BROADCAST);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

		return receiver;
	}

	/**
	 * Same pattern as the languages receiver: unparseable FIRMWARE_UPDATE_AVAILABLE_BROADCAST
	 * intents never reach the callback.
	 */
	public static BroadcastReceiver registerFirmwareUpdateAvailableBroadcastReceiver(Context context,
	                                                                                 final Action1<AvailableFirmwareUpdate> onFirmwareUpdateAvailable) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Maybe<AvailableFirmwareUpdate> availableFwUpdate = AvailableFirmwareUpdate.fromIntent(intent);
				if (availableFwUpdate.hasValue()) {
					onFirmwareUpdateAvailable.invoke(availableFwUpdate.value());
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(FIRMWARE_UPDATE_AVAILABLE_BROADCAST);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

		return receiver;
	}

	public static void unregisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logg.d(TAG, "Service Created");
		// Built once per service instance so that every queued request downloads into and flushes
		// the same directory.
		localFirmwareRepository = getLocalFirmwareRepository();
	}

	@Override
	public void onDestroy() {
		Logg.d(TAG, "Service Destroyed");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Logg.d(TAG, "onHandleIntent");

		Logg.d(TAG, workIntent.getExtras());

		String action = workIntent.getAction();
		// A missing id falls back to BritetixDevices.NONE's id, and the isValid check below
		// decides whether the resulting device may be used.
		final BritetixDevices device = BritetixDevices.tryObtainFromNumericId(
				workIntent.getIntExtra(EXTRA_DEVICE_ID, BritetixDevices.NONE.numericId()));

		FirmwareInfo latestFirmwareInfo = null;
		// Read for every action, but only the two broadcast actions pass it on; it stays null when
		// the extra is absent.
		if (workIntent.hasExtra(EXTRA_LATEST_FIRMWARE_INFO)) {
			latestFirmwareInfo = (FirmwareInfo) workIntent.getSerializableExtra(EXTRA_LATEST_FIRMWARE_INFO);
		}

		// A flush needs no device. Every other action needs a non-null action, a valid device and
		// OTA support; otherwise the intent is only logged and dropped.
		if (ACTION_FWU_FLUSH.equals(action)) {
			performFirmwareFlush();
		} else if (action != null && BritetixDevices.isValid(device)) {
			if (device.otaFirmwareUpdateSupported()) {
				switch (action) {
					case ACTION_FWU_LANGUAGES:
						performFirmwareInfoDownload();
						break;
					case ACTION_FWU_CHECK:
						performFirmwareInfoDownload();
						break;
					case ACTION_FWU_DOWNLOAD:
						performFirmwareFileDownload(device, workIntent.getExtras());
						break;
					case ACTION_FWU_DOWNLOAD_LANGUAGE:
						performFirmwareLanguageDownload(device, workIntent.getExtras());
						break;
					case ACTION_FWU_BROADCAST_IF_NEW:
						latestFirmwareInfoReceived(device, workIntent.getExtras(), (latestFirmwareInfo));
						break;
					case ACTION_FWU_BROADCAST_NEW_LANGUAGES:
						notifyFirmwareLanguagesAvailable(new Maybe<>(latestFirmwareInfo), device);
						break;
					default:
						Logg.w(TAG, "Invalid action passed in intent; ignoring request");
						break;
				}
			} else {
				Logg.d(TAG, "Device does not support OTA FWU; ignoring request");
			}
		} else {
			Logg.w(TAG, "Invalid/incomplete data passed in intent; ignoring request");
		}
	}

	private void performFirmwareInfoDownload() {
		FirmwareModule.instance().requestNewFirmwareCheck();
	}

	private void notifyFirmwareLanguagesAvailable(Maybe<FirmwareInfo> firmwareInfo, BritetixDevices device) {
		if (firmwareInfo.hasValue()) {
			fireFirmwareLanguagesAvailableBroadcast(device, firmwareInfo.value().availableLanguages());
		} else {
			Logg.w(TAG, "Failed to obtain firmware language info from online repository");
		}
	}

	/**
	 * Sends an update broadcast only when the info reports a newer version for this language and
	 * can also supply a DFU entry for it; the downloading flag reflects settings and connectivity
	 * at this moment, for example automatic check on, Wi-Fi-only on and Wi-Fi connected gives
	 * true.
	 */
	private void latestFirmwareInfoReceived(final BritetixDevices device, Bundle extras, final FirmwareInfo firmwareInfo) {
		Logg.d(TAG, "Performing FirmwareUpdate Check");
		String currentVersion = extras.getString(EXTRA_DEVICE_FW_VERSION_CURRENT);
		FirmwareLanguage language = FirmwareLanguage.fromCultureCodeAsHex(extras.getString(EXTRA_DEVICE_FW_LANGUAGE));

		if (firmwareInfo != null) {
			// When no update applies nothing is logged or broadcast; this is the ordinary
			// up-to-date case.
			if (firmwareInfo.hasUpdateFor(currentVersion, language)) {
				Maybe<FirmwareInfo.Language> dfuFile = firmwareInfo.dfuFor(language);
				if (dfuFile.hasValue()) {
					boolean downloading = shouldAutomaticallyDownloadFirmware();
					fireFirmwareUpdateAvailableBroadcast(device, currentVersion, firmwareInfo.availableVersion(),
							dfuFile.value(),
							downloading);
					if (downloading) {
						triggerFirmwareDownload(device, currentVersion, dfuFile.value(), firmwareInfo);
					}
				} else {
					Logg.w(TAG, "Online firmware repository indicates new version available, but could not supply DFU info");
				}
			}
		} else {
			Logg.w(TAG, "Failed to obtain firmware info from online repository");
		}
	}

	private void triggerFirmwareDownload(BritetixDevices device, String currentVersion, FirmwareInfo.Language language,
	                                     FirmwareInfo firmwareInfo) {
		Logg.d(TAG, "Triggering firmware download.");
	}

	/**
	 * Proceeds only with non-blank current and available versions, a valid language and a
	 * non-blank DFU name whose URL parses; if any check fails, no broadcast is sent at all.
	 */
	private void performFirmwareFileDownload(final BritetixDevices device, Bundle extras) {
		String currentVersion = extras.getString(EXTRA_DEVICE_FW_VERSION_CURRENT);
		String availableVersion = extras.getString(EXTRA_DEVICE_FW_VERSION_AVAILABLE);
		FirmwareLanguage language = FirmwareLanguage.fromCultureCodeAsHex(extras.getString(EXTRA_DEVICE_FW_LANGUAGE));
		String dfuName = extras.getString(EXTRA_DEVICE_FW_DFU_NAME);
		final Maybe<URL> dfuUrl = IO.tryCreateUrl(extras.getString(EXTRA_DEVICE_FW_DFU_URL));

		final boolean hasFirmwareVersions = !Text.isBlankOrNull(currentVersion) && !Text.isBlankOrNull(availableVersion);
		final boolean hasFirmwareLanguage = language.isValid();
		final boolean hasFirmwareDfu = !Text.isBlankOrNull(dfuName) && dfuUrl.hasValue();

		if (hasFirmwareVersions && hasFirmwareLanguage && hasFirmwareDfu) {
			Logg.d(TAG, "Performing Firmware Download");

			// fetchDFU hands the callback a TemporaryFile; the callback downloads from dfuUrl
			// (value() is reached only after hasFirmwareDfu confirmed it), completes the file on
			// success, and aborts it after either failure before returning an empty Maybe.
			Maybe<File> localDfu = localFirmwareRepository.fetchDFU(dfuName, new Func1<Maybe<File>, LocalFirmwareRepository.TemporaryFile>() {
				@Override
				public Maybe<File> invoke(LocalFirmwareRepository.TemporaryFile tmpDfu) {
					Logg.d(TAG, "Fetching DFU to local storage");
					if (tmpDfu.save(dfuUrl.value())) {
						Maybe<File> dfuFile = tmpDfu.complete();
						if (dfuFile.hasValue()) {
							Logg.d(TAG, "Completed local storage of DFU: " + dfuFile.value().getAbsolutePath());
							return dfuFile;
						} else {
							Logg.w(TAG, "Failed to complete local storage of temporary DFU download");
						}
					} else {
						Logg.w(TAG, "Failed to download DFU to local storage");
					}
					tmpDfu.abort();
					return new Maybe<File>();
				}
			});
			if (localDfu.hasValue()) {
				Logg.d(TAG, "DFU obtained and available at: " + localDfu.value().getAbsolutePath());
			} else {
				Logg.d(TAG, "Failed to obtain DFU");
			}
			// Blocks the worker for five seconds before broadcasting, which also holds back every
			// intent queued after this one.
			Processing.threadSleep(5000L);
			// Sent even when the fetch failed; receivers tell failure from success by whether
			// EXTRA_DEVICE_FW_DFU_FILE is present.
			fireFirmwareImageAvailableBroadcast(device, currentVersion, availableVersion, language, localDfu);
		} else {
			Logg.w(TAG, "Invalid/incomplete DFU data passed in intent; ignoring request");
		}
	}

	private void performFirmwareLanguageDownload(BritetixDevices device, Bundle extras) {
		FirmwareLanguage language = FirmwareLanguage.fromCultureCodeAsHex(extras.getString(EXTRA_DEVICE_FW_LANGUAGE));

		if (language.isValid()) {
			Logg.d(TAG, "Performing Firmware Language Download");

			// Firmware info is never obtained here, so this path only logs the failure below.
			Maybe<FirmwareInfo> firmwareInfo = new Maybe<>();

			if (firmwareInfo.hasValue()) {
				Maybe<String> currentVersion = FirmwareModule.instance().firmwareVersion();
				Maybe<FirmwareInfo.Language> dfuFile = firmwareInfo.value().dfuFor(language);
				if (dfuFile.hasValue()) {
					triggerFirmwareDownload(device,
							currentVersion.hasValue() ? currentVersion.value() : firmwareInfo.value()
									.availableVersion(),
							dfuFile.value(), firmwareInfo.value());
				} else {
					Logg.w(TAG, "Online firmware repository could not supply DFU info for specified language");
				}
			} else {
				Logg.w(TAG, "Failed to obtain firmware info from online repository");
			}
		} else {
			Logg.w(TAG, "Invalid/incomplete device/language data passed in intent; ignoring request");
		}
	}

	private void performFirmwareFlush() {
		Logg.d(TAG, "Performing Firmware Flush");
		// flush returns how many files it deleted, used here only for the log line.
		int delCount = localFirmwareRepository.flush();
		Logg.d(TAG, "Deleted " + delCount + " files from local FWU storage");
	}

	/**
	 * Fills both arrays in one pass so their indexes stay aligned; an empty list still sends a
	 * broadcast, carrying zero-length arrays.
	 */
	private void fireFirmwareLanguagesAvailableBroadcast(BritetixDevices device, List<FirmwareInfo.Language> list) {
		Logg.d(TAG, "fireFirmwareLanguagesAvailableBroadcast");
		String[] langCultureCodes = new String[list.size()];
		String[] langNames = new String[list.size()];
		int i = 0;
		for (FirmwareInfo.Language lang : list) {
			langCultureCodes[i] = lang.language().cultureCodeAsHex();
			langNames[i] = lang.languageUiName();
			i++;
		}

		Intent localIntent = new Intent(FWU_LANGUAGES_BROADCAST)
				.putExtra(EXTRA_DEVICE_ID, device.numericId())
				.putExtra(EXTRA_DEVICE_FW_LANGUAGE_CODES, langCultureCodes)
				.putExtra(EXTRA_DEVICE_FW_LANGUAGE_NAMES, langNames);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	private void fireFirmwareUpdateAvailableBroadcast(BritetixDevices device,
	                                                  String currentVersion,
	                                                  String availableVersion,
	                                                  FirmwareInfo.Language availableFirmwareDfu,
	                                                  boolean downloading) {
		Logg.d(TAG, "fireFirmwareUpdateAvailableBroadcast");
		// The language extra comes from the DFU entry that was found, not from the language passed
		// in the request.
		Intent localIntent = new Intent(FIRMWARE_UPDATE_AVAILABLE_BROADCAST)
				.putExtra(EXTRA_DEVICE_ID, device.numericId())
				.putExtra(EXTRA_DEVICE_FW_VERSION_CURRENT, currentVersion)
				.putExtra(EXTRA_DEVICE_FW_VERSION_AVAILABLE, availableVersion)
				.putExtra(EXTRA_DEVICE_FW_LANGUAGE, availableFirmwareDfu.language().cultureCodeAsHex())
				.putExtra(EXTRA_DEVICE_FW_DFU_DOWNLOADING, downloading);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	private void fireFirmwareImageAvailableBroadcast(BritetixDevices device,
	                                                 String currentVersion,
	                                                 String availableVersion,
	                                                 FirmwareLanguage availableFirmwareLanguage,
	                                                 Maybe<File> firmwareImageFile) {
		Logg.d(TAG, "fireFirmwareImageAvailableBroadcast");
		Intent localIntent = new Intent(FWU_DOWNLOADED_BROADCAST)
				.putExtra(EXTRA_DEVICE_ID, device.numericId())
				.putExtra(EXTRA_DEVICE_FW_VERSION_CURRENT, currentVersion)
				.putExtra(EXTRA_DEVICE_FW_VERSION_AVAILABLE, availableVersion)
				.putExtra(EXTRA_DEVICE_FW_LANGUAGE, availableFirmwareLanguage.cultureCodeAsHex());
		if (firmwareImageFile.hasValue()) {
			localIntent.putExtra(EXTRA_DEVICE_FW_DFU_FILE, firmwareImageFile.value().getAbsolutePath());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Auto download off gives false; on with no Wi-Fi restriction gives true; on with the Wi-Fi
	 * restriction gives true only while Wi-Fi is connected.
	 */
	private boolean shouldAutomaticallyDownloadFirmware() {
		if (!automaticDownloadsEnabled()) {
			Logg.d(TAG, "Automatic DFU downloads not enabled. Download must be triggered manually.");
			return false;
		} else {
			if (automaticDownloadsOnWifiOnly()) {
				Logg.d(TAG, "Automatic DFU downloads enabled, but only over WiFi.");
				if (isConnectedToWifi(this)) {
					Logg.d(TAG, "WiFi connection available. Starting download.");
					return true;
				} else {
					Logg.d(TAG, "WiFi connection not available. Download must be triggered manually.");
					return false;
				}
			} else {
				Logg.d(TAG, "Automatic DFU downloads enabled with no WiFi constraint. Starting download.");
				return true;
			}
		}
	}

	private boolean automaticDownloadsEnabled() {
		// Defaults to false when the preference is unset, so automatic downloads must be switched
		// on explicitly.
		return Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false);
	}

	private boolean automaticDownloadsOnWifiOnly() {
		// Defaults to true, so an unset preference limits automatic downloads to Wi-Fi.
		return Preferences.isEnabled(R.string.app_settings_restricted_download_to_wifi, true);
	}

	private boolean isConnectedToWifi(Context context) {
		// A missing connectivity manager or missing Wi-Fi network info both count as not
		// connected.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		if (connManager == null) { return false; }
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return (info != null && info.isConnected());
	}

	private LocalFirmwareRepository getLocalFirmwareRepository() {
		// getExternalCacheDir returns null when shared storage is unavailable, so the internal
		// cache directory is the fallback.
		File dir = getExternalCacheDir();
		if (dir == null) { dir = getCacheDir(); }
		return new LocalFirmwareRepository(dir);
	}
}
