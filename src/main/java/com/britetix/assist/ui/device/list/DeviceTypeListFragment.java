/*
 * Lists the device types from DeviceType.menuList and forwards a tapped type to the host's
 * DeviceListListener.deviceTypeSelected. The listener is taken from the context in onAttach and
 * cleared in onDetach.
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

import com.britetix.assist.ui.assistsupport.SimpleMenuListAdapter;
import com.lanvobex.jabraassist.R;

public class DeviceTypeListFragment extends Fragment {


	private DeviceListListener deviceListListener;

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		// Fails on attach, so a host without the listener crashes here rather than on the first
		// tap.
		if (!(ctx instanceof DeviceListListener)) {
			throw new RuntimeException("Fragment have to be inside a activity that implements Listener");
		}

		deviceListListener = (DeviceListListener) ctx;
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

		listView.setAdapter(new SimpleMenuListAdapter(rootView.getContext(), DeviceType.menuList()));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The cast holds because the list given to the adapter holds only DeviceType
				// values.
				DeviceType item = (DeviceType)parent.getItemAtPosition(position);
				deviceListListener.deviceTypeSelected(item);
			}
		});
	}
}
