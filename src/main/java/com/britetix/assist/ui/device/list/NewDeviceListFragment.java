/*
 * Lists the valid devices of one DeviceType and hands a tapped device to the host's
 * DeviceListListener.deviceSelected. The type travels in the arguments Bundle set by newInstance
 * and is read back in onCreate. onCreateView then uses it to build the rows, so the fragment must
 * be created through newInstance. onCreate also sets the activity title to the type's name.
 */
package com.britetix.assist.ui.device.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britetix.assist.ui.assistsupport.IconScaler;
import com.britetix.assist.ui.assistsupport.SimpleMenuListAdapter;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public class NewDeviceListFragment extends Fragment {

	private static final String DEVICE_TYPE_KEY = "device_type_key";
	private DeviceListListener deviceListListener;
	private DeviceType deviceType;

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		// Checked on attach, before any tap can use the listener.
		if (!(ctx instanceof DeviceListListener))
		{
			throw new RuntimeException("Fragment have to be inside a activity that implements Listener");
		}

		deviceListListener = (DeviceListListener) ctx;
	}

	public static NewDeviceListFragment newInstance(DeviceType deviceType) {

		NewDeviceListFragment newFragment = new NewDeviceListFragment();
		Bundle args = new Bundle();
		// Stored in the arguments so it survives the system recreating the fragment.
		args.putSerializable(DEVICE_TYPE_KEY, deviceType);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			deviceType = (DeviceType) args.getSerializable(DEVICE_TYPE_KEY);
		}
		//FIXME: find a better way to handle the title
		if (getActivity() != null && deviceType != null) {
			// The activity's onBackPressed resets the title when this fragment is popped.
			getActivity().setTitle(deviceType.getTitle());
		}
	}

	@Override
	public void onDetach() {
		// Cleared so the fragment no longer holds the activity after detach.
		deviceListListener = null;
		super.onDetach();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_view, container, false);

		setupListView(rootView);

		return rootView;
	}


	private void setupListView(View rootView)
	{
		ListView listView = (ListView) rootView.findViewById(R.id.assist_support_list_view);

		// Rows arrive sorted by localized name, and IconScaler(75) is passed to the adapter for
		// the row icons.
		listView.setAdapter(new SimpleMenuListAdapter(rootView.getContext(), DeviceListDevice.devicesOfType(rootView.getContext(), deviceType), new Maybe<IconScaler>(new IconScaler(75))));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The cast holds because devicesOfType wraps each device as a DeviceListDevice.
				DeviceListDevice item = (DeviceListDevice)parent.getItemAtPosition(position);
				deviceListListener.deviceSelected(item.device());
			}
		});
	}
}
