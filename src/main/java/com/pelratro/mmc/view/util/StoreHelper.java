package com.pelratro.mmc.view.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.PlayerListener;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.dialog.PurchasePopup;
import com.pelratro.mmc.view.widget.StatusButton;

/** Takes care of buying and previewing in Store. */
public class StoreHelper {
	
	private Activity activity;
	
	private StoreRequest request;
	
	private StoreElement preview;
	
	private ImageView arrow;
	
	private Button buy;
	
	private PurchasePopup popup;
	
	public StoreHelper(final Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Opens a popup dialog to buy the specified track.
	 * 
	 * @param view a track row view from which all information is retrieved
	 */
	public void buyTrack(final View view) {
		if (MyMusicCloud.getInstance().isPurchaseAllowed()) {
			// The row's tag must hold its StoreElement, or the cast throws ClassCastException.
			StoreElement element = (StoreElement) view.getTag();
			buyTrack(element);
		} else {
			Utils.showAlert(this.activity, this.activity.getString(R.string.purchase_not_allowed));
		}
	}
	
	/**
	 * Opens a popup dialog to buy the specified album.
	 * 
	 * @param view a album row view from which all information is retrieved
	 */
	public void buyAlbum(final View view) {
		if (MyMusicCloud.getInstance().isPurchaseAllowed()) {
			StoreElement element = (StoreElement) view.getTag();
			buyAlbum(element);
		} else {
			Utils.showAlert(this.activity, this.activity.getString(R.string.purchase_not_allowed));
		}
	}
	
	/**
	 * Opens a popup dialog to buy the specified track.
	 * 
	 * @param element the track to buy
	 */
	public void buyTrack(final StoreElement element) {
		if (MyMusicCloud.getInstance().isPurchaseAllowed()) {
			popup = new PurchasePopup(activity, element);
			popup.show();
		} else {
			Utils.showAlert(this.activity, this.activity.getString(R.string.purchase_not_allowed));
		}
	}
	
	/**
	 * Opens a popup dialog to buy the specified album, or purchases it directly when it is free.
	 * 
	 * @param element the album to buy
	 */
	public void buyAlbum(final StoreElement element) {
		// Only a price of exactly "0.00" counts as free. Free albums skip the permission check and
		// are bought at once, with no popup. Prices such as "0" or "0.0" take the paid path.
		if (element.getPrice().equals("0.00")) {
			PurchaseLoader loader = new PurchaseLoader(this.activity, element, true);
			loader.execute();
		} else {
			if (MyMusicCloud.getInstance().isPurchaseAllowed()) {
				popup = new PurchasePopup(activity, element);
				popup.show();
			} else {
				Utils.showAlert(this.activity, this.activity.getString(R.string.purchase_not_allowed));
			}
		}
	}
	
	/**
	 * Plays sample preview of specified track or album.
	 * 
	 * @param element the element to preview
	 * @param view the row view of the element
	 */
	public void playPreview(final StoreElement element, final View view) {
		
		ImageView newArrow = (ImageView) view.findViewById(R.id.arrow);
    	StatusButton newBuy = (StatusButton) view.findViewById(R.id.buy);
    	// Stop preview.
    	if (preview != null && preview.isPlaying() && element.getId().equals(preview.getId())) {
    		// Tapping the element that is already playing stops it. The buy and arrow fields are
    		// non-null here because they were set when the preview started.
    		SongPlayer.getInstance().stop();
    		buy.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.GONE);
    	// Start preview.
    	} else {
    		// Any other preview is stopped and its row restored before the new row takes over.
    		SongPlayer.getInstance().stop();
    		if (buy != null) {
    			buy.setVisibility(View.VISIBLE);
    		}
    		if (arrow != null) {
    			arrow.setVisibility(View.GONE);
    		}
    		arrow = newArrow;
    		buy = newBuy;
    		// While the sample loads, the row shows the arrow instead of the buy button.
    		buy.setVisibility(View.GONE);
    		arrow.setVisibility(View.VISIBLE);
    		request = new StoreRequest("getSampleUrl", null, 0, element.getId());
    		// The activity must implement PlayerListener, or this cast fails.
    		PreviewLoader loader = new PreviewLoader(activity, 
    				(PlayerListener) activity, 
    				request); 
    		loader.execute();
    		// The preview is marked as playing before the sample request has finished.
    		preview = element;
    		preview.setPlaying(true);
    	}
	}
	
	/**
	 * Stops sample preview of specified track or album.
	 * 
	 * @param element the previewed element
	 * @param view the row view of the element
	 */
	public void stopPreview(final StoreElement element, final View view) {
		// Only the given row is reset; the preview field and its playing flag are left unchanged.
		ImageView rowArrow = (ImageView) view.findViewById(R.id.arrow);
		StatusButton rowBuy = (StatusButton) view.findViewById(R.id.buy);
		SongPlayer.getInstance().stop();
		rowBuy.setVisibility(View.VISIBLE);
		rowArrow.setVisibility(View.GONE);
	}

	public StoreElement getPreview() {
		return preview;
	}

	public ImageView getArrow() {
		return arrow;
	}

	public Button getBuy() {
		return buy;
	}

}
