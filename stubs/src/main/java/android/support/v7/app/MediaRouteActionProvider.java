/*
 * Stand-in for the support mediarouter-v7 library: the action provider that puts the Cast button
 * (the stand-in MediaRouteButton) in the action bar.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {

	private MediaRouteSelector selector;
	private MediaRouteButton button;

	public MediaRouteActionProvider(Context context) {
		super(context);
	}

	/**
	 * A null selector is stored here, unlike the support library, which throws
	 * IllegalArgumentException.
	 */
	public void setRouteSelector(MediaRouteSelector selector) {
		this.selector = selector;
		if (button != null) {
			button.setRouteSelector(selector);
		}
	}

	@Override
	public View onCreateActionView() {
		button = new MediaRouteButton(getContext());
		button.setRouteSelector(selector);
		return button;
	}
}
