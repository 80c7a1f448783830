/*
 * Stand-in for the support mediarouter-v7 library: the Cast button. The library's chooser dialog
 * is left out: with one device there is one choice, so a tap selects the first route that matches
 * the button's selector, and a tap while such a route is selected goes back to the default route
 * (the library's "stop casting").
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

	private MediaRouteSelector selector;

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * Null is stored and makes taps do nothing, where the library throws IllegalArgumentException.
	 */
	public void setRouteSelector(MediaRouteSelector selector) {
		this.selector = selector;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (selector == null) {
			return handled;
		}
		MediaRouter router = MediaRouter.getInstance(getContext());
		if (router.getSelectedRoute().matchesSelector(selector)) {
			router.selectRoute(router.getDefaultRoute());
			return true;
		}
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (route.matchesSelector(selector)) {
				router.selectRoute(route);
				return true;
			}
		}
		return handled;
	}
}
