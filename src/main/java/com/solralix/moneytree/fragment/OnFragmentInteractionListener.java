package com.solralix.moneytree.fragment;

import android.os.Bundle;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {

    /**
     * Sends an event named by key, with its data in args, to the host activity.
     */
    void onFragmentInteraction(String key, Bundle args);
}
