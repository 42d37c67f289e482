/*
 * Shows a twelve-button menu as a popup over a web activity and forwards each tap to the matching
 * handler on that activity. Button views are found by resource name at runtime through the SDK's
 * getResourceId, and the click handler resolves the same names again to tell which button was
 * pressed, so the names used in both places must stay in step. The popup itself is the single
 * click listener for every button.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

public class BsmoMenuPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Target of every forwarded menu action; a null parent fails at getSystemService in the
     * constructor.
     */
    private BsmoWebActivity mParent;

    public BsmoMenuPopup(View aView, BsmoWebActivity aParentActivity) {
        // The passed view becomes the popup's content, and the buttons below are looked up inside
        // it.
        super(aView);
        mParent = aParentActivity;
        LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(Dranobex.getSharedInstance().getResourceId(0, "layout", "bsmo_menu"), null);
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // aView must contain all twelve ids; a missing one makes findViewById return null, and the
        // matching setOnClickListener call then throws NullPointerException.
        ImageButton btn1 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnGame"));
        ImageButton btn2 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnTimeline"));
        ImageButton btn3 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnGacha"));
        ImageButton btn4 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnStore"));
        ImageButton btn5 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnFriend"));
        ImageButton btn6 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnCheck"));
        ImageButton btn7 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnFollow"));
        ImageButton btn8 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnChat"));
        ImageButton btn9 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnProfileSetting"));
        ImageButton btn10 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnAvatarSetting"));
        ImageButton btn11 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnCoin"));
        ImageButton btn12 = (ImageButton) aView.findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnClose"));

        // Registering this popup on every button routes all taps through onClick below.
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn10.setOnClickListener(this);
        btn11.setOnClickListener(this);
        btn12.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        BsmoLogUtil.d("DranobexSDK", "BsmoMenuPopup onClick");
        // The tapped view's id is compared against each name's runtime id in turn, so an id
        // matching none of them falls through and nothing happens.
        int id = view.getId();
        // For example, a tap on btnMenuBtnChat fails the first seven comparisons and calls
        // onClickChat on the parent.
        if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnGame")) {
            mParent.onClickGame();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnTimeline")) {
            mParent.onClickTimeline();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnGacha")) {
            mParent.onClickGacha();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnStore")) {
            mParent.onClickStore();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnFriend")) {
            mParent.onClickFriend();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnCheck")) {
            mParent.onClickCheck();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnFollow")) {
            mParent.onClickFollow();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnChat")) {
            mParent.onClickChat();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnProfileSetting")) {
            mParent.onClickProfileSetting();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnAvatarSetting")) {
            mParent.onClickAvatarSetting();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnCoin")) {
            mParent.onClickCoin();
        } else if (id == Dranobex.getSharedInstance().getResourceId(0, "id", "btnMenuBtnClose")) {
            // The close button only forwards to the parent's onClickCloseMenu; this method does
            // not dismiss the popup itself.
            mParent.onClickCloseMenu();
        }
    }
}
