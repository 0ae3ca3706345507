package com.britetix.assist.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * TextWatcher that hands the whole text of its view to validate after every change.
 */
public abstract class TextValidator implements TextWatcher
{
	private final TextView textView;

	public TextValidator(TextView textView)
	{
		this.textView = textView;
	}

	public abstract void validate(String text);

	@Override
	public final void afterTextChanged(Editable s)
	{
		validate(textView.getText().toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
