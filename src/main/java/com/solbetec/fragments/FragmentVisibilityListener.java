/*
 * Callbacks a fragment receives around being shown or hidden.
 */
package com.solbetec.fragments;

public interface FragmentVisibilityListener {

	public void onPreShow();
	public void onPreHide();
	public void onShown();
	public void onHidden();
}
