/*
 * Frame layout that inflates the bsmo_statusbar layout, found by name through the Dranobex
 * resource lookup, and adds it as a child. Both constructors do this through init.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.tallerex.dranobex.sdk.android.api.Dranobex;

/**
 * ステータスバーとして利用できる画面を定義します。
 */
public class BsmoStatusbar extends FrameLayout {

	public BsmoStatusbar(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context)
	{
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    addView(inflater.inflate(Dranobex.getSharedInstance().getResourceId(0, "layout", "bsmo_statusbar"), null));
	}

	public BsmoStatusbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
}
