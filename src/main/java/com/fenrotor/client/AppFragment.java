/*
 * Subclasses pick a screen; onCreateView builds a new WebView with JavaScript on at each call and
 * loads the base URL followed by the screen's path.
 */
package com.fenrotor.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.device.BaseDialogFragment;
import app.device.PreferencesHelper;
import app.talnovik.FragmentType;

/**
 * A dialog fragment showing one of the app's web screens: its page under the web base URL.
 */
public abstract class AppFragment extends BaseDialogFragment {
    public abstract FragmentType.Screen getFragmentType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // No separator is added; each Screen path supplies its own leading slash.
        webView.loadUrl(PreferencesHelper.getBaseUrl() + getFragmentType().path);
        return webView;
    }
}
