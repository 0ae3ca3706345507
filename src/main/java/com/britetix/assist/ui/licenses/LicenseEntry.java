/*
 * Stores a title; show takes a Context but its body is empty.
 */
package com.britetix.assist.ui.licenses;

import android.content.Context;

public class LicenseEntry
{
    private String title;

    public LicenseEntry(String title)
    {
        this.title = title;
    }

    public void show(Context ctx)
    {
    }

}
