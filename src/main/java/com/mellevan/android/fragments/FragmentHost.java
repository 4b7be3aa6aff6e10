/*
 * Empty interface; fragments cast their attaching activity to this type.
 */
package com.mellevan.android.fragments;

public interface FragmentHost {
}
