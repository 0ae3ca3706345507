/*
 * Shows every valid device in a RecyclerView and reports taps to the host as
 * DeviceListClient.onItemSelected. onAttach takes the client from the context and rebuilds the
 * rows. onCreateView wires an adapter, a linear layout and a divider decoration. Rows live in a
 * static list shared by all instances, and the adapter reads it on each count and bind. Each row
 * view carries its ViewHolder as tag, and the holder remembers the bound item, so one click
 * listener serves all rows.
 */
package com.britetix.assist.ui.device.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britetix.assist.ui.util.FragmentUtils;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment
{

	/**
	 * Empty until onAttach runs. onAttach comes before onCreateView, so the adapter built there
	 * receives the client set on attach.
	 */
	private Maybe<DeviceListClient> client = new Maybe<>();
	private static List<DeviceListItem> items = new ArrayList<>();

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		client = new Maybe<>(FragmentUtils.ThrowIfActivityDoesNotImplementInterface(ctx, DeviceListClient.class));
		// Rebuilt on every attach. Because the list is static, the latest attach replaces it for
		// every instance.
		items = DeviceListDevice.devices(ctx);
	}

	@Override
	public void onDetach()
	{
		client = new Maybe<>();
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.device_list_fragment, container, false);


		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.manuals_recycler);

		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		recyclerView.setAdapter(new ManualAdaptor(client));

		return rootView;
	}

	private static final class ViewHolder extends RecyclerView.ViewHolder
	{

		final ImageView icon;
		final TextView text;
		/**
		 * Set on bind and read on click, so it always refers to the row this recycled view
		 * currently shows.
		 */
		DeviceListItem item;

		public ViewHolder(View itemView, ImageView img, TextView txt)
		{
			super(itemView);
			icon = img;
			text = txt;
			item = null;
		}
	}

	private static final class ManualAdaptor extends RecyclerView.Adapter implements View.OnClickListener
	{
		final Maybe<DeviceListClient> client;

		public ManualAdaptor(Maybe<DeviceListClient> client)
		{
			this.client = client;
		}

		@Override
		public int getItemCount()
		{
			// Reads the static list directly, so the row count follows whatever the last onAttach
			// stored.
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_fragment_item, parent, false);
			FontSetter.setRobotoLight(view);
			ViewHolder vh = new ViewHolder(view, (ImageView) view.findViewById(R.id.device_icon), (TextView) view.findViewById(R.id.manual_man_page_title));
			// The tag lets onClick get back from the clicked view to its holder and bound item.
			view.setTag(vh);
			view.setOnClickListener(this);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ViewHolder vh = (ViewHolder) holder;
			DeviceListItem item = items.get(position);
			// Rows without an icon use INVISIBLE rather than GONE, so the image keeps its space
			// and titles stay aligned. A recycled holder is reset in both branches, so it never
			// keeps the previous row's icon state.
			if (item.icon().hasValue())
			{
				Drawable d = ContextCompat.getDrawable(holder.itemView.getContext(), item.icon().value());
				vh.icon.setImageDrawable(d);
				vh.icon.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.icon.setVisibility(View.INVISIBLE);
			}
			vh.text.setText(item.title());
			vh.item = item;
		}

		@Override
		public void onClick(View v)
		{
			ViewHolder tag = (ViewHolder) v.getTag();
			// Ignores taps when no client is present or the holder has not been bound yet.
			if (client.hasValue() && tag != null && tag.item != null)
			{
				DeviceListItem item = tag.item;
				client.value().onItemSelected(item);
			}
		}
	}

	private static final class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration
	{
		private final Drawable divider;

		public SimpleDividerItemDecoration(Context context)
		{
			divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
		}

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
		{
			// The divider is inset 90 dp from each side, measured inside the list's padding.
			int dividerLeft = ViewUtils.dpToWholePixels(90, parent.getContext()) + parent.getPaddingLeft();
			int dividerRight = parent.getWidth() - parent.getPaddingRight() - ViewUtils.dpToWholePixels(90, parent.getContext());

			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				View child = parent.getChildAt(i);

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// Each visible child, including the last, gets a divider just below its bottom
				// margin, as tall as the drawable's intrinsic height.
				int dividerTop = child.getBottom() + params.bottomMargin;
				int dividerBottom = dividerTop + divider.getIntrinsicHeight();

				divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
				divider.draw(c);
			}
		}
	}
}
