/*
 * Stand-in for the support mediarouter-v7 library: the control categories a route must offer to
 * be shown and reported.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

	final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = controlCategories;
	}

	public static final class Builder {

		private final List<String> controlCategories = new ArrayList<String>();

		/**
		 * Keeps duplicates and nulls; the library skips duplicates and rejects null.
		 */
		public Builder addControlCategory(String category) {
			controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(controlCategories));
		}
	}
}
