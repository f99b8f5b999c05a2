/*
 * Empty fragment for the service providers screen, holding only a log tag.
 */
package com.dalrivio.ccbw3;

import androidx.fragment.app.Fragment;

public class FragmentServiceProviders extends Fragment {

    public FragmentServiceProviders() { }

    private final static String TAG = "ccbw3." + FragmentAccount.class.getSimpleName();
}
