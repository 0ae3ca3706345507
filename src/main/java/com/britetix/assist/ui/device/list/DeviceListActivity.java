/*
 * Hosts the device picker and runs the DeviceIntent passed in through start once the user picks a
 * device. onCreate reads that intent back from the extras. Picking a device type in a hosted
 * fragment swaps in a NewDeviceListFragment on the back stack. Picking a device there calls
 * deviceSelected, which hands the device to the stored DeviceIntent. The activity also owns a
 * DisplayPdfTaskController, shares it with intents through pdfTaskController, and forwards
 * progress dialog setup and cancel to it.
 */
package com.britetix.assist.ui.device.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.ProgressDialogFragment;
import com.britetix.assist.ui.pdf.DisplayPdfTaskController;
import com.lanvobex.jabraassist.R;

public class DeviceListActivity extends ActivityBase implements DeviceListListener, ProgressDialogFragment.Client
{

	/**
	 * The DeviceIntent must be Serializable to go into the extra, and onCreate reads it back under
	 * the same key.
	 */
	public static void start(Context context, DeviceIntent intent)
	{
		Intent intentToStart = new Intent(context, DeviceListActivity.class);
		intentToStart.putExtra(DEVICE_LIST_INTENT, intent);
		context.startActivity(intentToStart);
	}

	private static final String DEVICE_LIST_FRAGMENT = "DEVICE_LIST_FRAGMENT";

	private final static String DEVICE_LIST_INTENT = "DEVICE_LIST_INTENT";

	private DeviceIntent deviceIntent;

	private DisplayPdfTaskController pdfTaskController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_type_activity);

		pdfTaskController = new DisplayPdfTaskController(this);

		// Null when the activity was started without the extra.
		deviceIntent = (DeviceIntent) getIntent().getSerializableExtra(DEVICE_LIST_INTENT);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void deviceTypeSelected(DeviceType item)
	{
		showDeviceListFragment(item);
	}

	private void showDeviceListFragment(DeviceType deviceType)
	{
		NewDeviceListFragment newDeviceListFragment = NewDeviceListFragment.newInstance(deviceType);
		// Adding the replacement to the back stack lets Back return to the previous list instead
		// of leaving the activity.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, newDeviceListFragment).addToBackStack(DEVICE_LIST_FRAGMENT).commit();
	}

	@Override
	public void deviceSelected(BritetixDevices device)
	{
		// With no intent, a device selection is ignored.
		if (deviceIntent != null)
			deviceIntent.perform(device, this);
	}

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();

		// Runs after the back stack pop, so the title is reset once the device list is gone. The
		// device list fragment sets its own title in its onCreate.
		setCorrectTitle();
	}

	private void setCorrectTitle()
	{

		if (!doesFragmentExist(DEVICE_LIST_FRAGMENT))
			setTitle(R.string.asssit_support_supported_devices);
	}

	private boolean doesFragmentExist(String tag)
	{

		return getSupportFragmentManager().findFragmentByTag(tag) != null;
	}

	@Override
	public ProgressDialog configureProgressDialog(ProgressDialog base)
	{
		// Progress dialog callbacks go to the controller so its dialog can be configured and
		// cancelled there.
		return pdfTaskController.configureProgressDialog(base);
	}

	@Override
	public void onProgressDialogCancel()
	{
		pdfTaskController.onProgressDialogCancel();
	}

	public DisplayPdfTaskController pdfTaskController()
	{
		return pdfTaskController;
	}

}
