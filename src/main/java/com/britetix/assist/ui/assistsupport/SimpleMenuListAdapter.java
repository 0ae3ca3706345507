/*
 * Binds MenuItem rows into one shared row layout, setting either the title or the highlighted
 * title, a white or yellow background, and both icons. Callers refresh it to re-evaluate highlight
 * state, and an optional IconScaler overrides the left icon's width.
 */
package com.britetix.assist.ui.assistsupport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

import java.util.List;

public class SimpleMenuListAdapter extends ArrayAdapter {
    /**
     * Empty by default, so the two constructors without a scaler keep the layout's own icon width.
     */
    private Maybe<IconScaler> iconScaler = new Maybe<>();

    public SimpleMenuListAdapter(Context context, List<MenuItem> items) {
        super(context, R.layout.assist_support_list_item, R.id.assist_support_list_title, items);
    }

    public SimpleMenuListAdapter(Context context, List<MenuItem> items, Maybe<IconScaler> iconScaler) {
        super(context, R.layout.assist_support_list_item, R.id.assist_support_list_title, items);
        this.iconScaler = iconScaler;
    }

    public SimpleMenuListAdapter(Context context, MenuItem[] items) {
        super(context, R.layout.assist_support_list_item, R.id.assist_support_list_title, items);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or recycles the row and fills the title view from the item's
        // toString. The code below then overwrites that text with the resource string.
        View view = super.getView(position, convertView, parent);

        MenuItem item = (MenuItem) getItem(position);

        if (item != null) {
            TextView titleView =  (TextView) view.findViewById(R.id.assist_support_list_title);

            // Both branches set the text and the background because recycled rows keep their
            // previous state. Without the white reset, a row would stay yellow after its item
            // stops highlighting.
            if (item.getHighlightable() != null && item.getHighlightable().shouldHighlight()) {
                titleView.setText(item.getHighlightable().highlightedTextResourceId());
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.yellow));
            } else {
                titleView.setText(item.getTitle());
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
            }

            ImageView leftImageView = (ImageView) view.findViewById(R.id.left_image);
            if(iconScaler.hasValue()) {
                // Changes the width on the existing layout params in place, converting dp to
                // pixels with this row's context.
                leftImageView.getLayoutParams().width = ViewUtils.dpToWholePixels(iconScaler.value().widthDp, view.getContext());
            }
            leftImageView.setImageResource(item.getLeftImageResourceId());
            ImageView rightView = (ImageView) view.findViewById(R.id.right_image);
            rightView.setImageResource(item.getRightImageResourceId());
        }

        return view;
    }
}
