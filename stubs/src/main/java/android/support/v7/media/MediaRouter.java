/*
 * Stand-in for the support mediarouter-v7 library: one router for the application with two routes,
 * the default route (this device) and a route to the stand-in Chromecast, whose extras carry its
 * CastDevice and which offers every Cast receiver app category. Selecting a route reports
 * onRouteUnselected for the route it replaces and onRouteSelected for it to each callback whose
 * selector the route matches, as the library does.
 *
 * Test hooks (the library's own calls): getRoutes(), getDefaultRoute() and selectRoute(route);
 * tapping a MediaRouteButton also selects.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {

	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter instance;

	private final Context application;
	private final RouteInfo defaultRoute = new RouteInfo(new Bundle(), null);
	private final List<RouteInfo> routes;
	private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
	private RouteInfo selectedRoute = defaultRoute;

	private MediaRouter(Context application) {
		this.application = application;
		Bundle extras = new Bundle();
		new CastDevice().putInBundle(extras);
		routes = Collections.unmodifiableList(Arrays.asList(defaultRoute, new RouteInfo(extras, CastMediaControlIntent.CATEGORY_CAST)));
	}

	/**
	 * One router for the application: a new application (as each Robolectric test makes) gets a
	 * new router with the default route selected.
	 */
	public static synchronized MediaRouter getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application) {
			instance = new MediaRouter(application);
		}
		return instance;
	}

	/**
	 * The flags are ignored, so no discovery runs and the routes never change after construction.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		callbacks.put(callback, selector);
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public List<RouteInfo> getRoutes() {
		return routes;
	}

	public RouteInfo getDefaultRoute() {
		return defaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return selectedRoute;
	}

	/**
	 * A null route is not rejected and any thread may call, unlike the library, which throws for
	 * both.
	 */
	public void selectRoute(RouteInfo route) {
		if (route == selectedRoute) {
			return;
		}
		RouteInfo unselected = selectedRoute;
		selectedRoute = route;
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet())) {
			if (unselected.matchesSelector(entry.getValue())) {
				entry.getKey().onRouteUnselected(this, unselected);
			}
		}
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet())) {
			if (route.matchesSelector(entry.getValue())) {
				entry.getKey().onRouteSelected(this, route);
			}
		}
	}

	public static abstract class Callback {

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {

		private final Bundle extras;
		private final String categoryPrefix;

		RouteInfo(Bundle extras, String categoryPrefix) {
			this.extras = extras;
			this.categoryPrefix = categoryPrefix;
		}

		public Bundle getExtras() {
			return extras;
		}

		/**
		 * Fixed at true here, whatever the route's state.
		 */
		public boolean isEnabled() {
			return true;
		}

		/**
		 * A route matches when any category starts with its prefix, not by the library's control
		 * filters, so the default route never matches here.
		 */
		public boolean matchesSelector(MediaRouteSelector selector) {
			if (categoryPrefix == null) {
				return false;
			}
			for (String category : selector.controlCategories) {
				if (category.startsWith(categoryPrefix)) {
					return true;
				}
			}
			return false;
		}
	}
}
