package com.pelratro.mmc.view.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.view.widget.StatusButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Row holder shared by several adapters. Each adapter sets only the views its layout has, so any
 * view field may be null, and callers have to check the optional ones.
 */
public class ViewHolder {
    /**
     * Rewritten on every bind so code holding a recycled row reads the current index, not the one
     * it was created for.
     */
    private int position;
    private TextView title;
    private TextView subtitle;
    private TextView number;
    private ImageView cover;
    private ImageView arrow;
    private ImageView downloaded;
    private StatusButton button;
    /**
     * The item bound to the row. Set again on each bind where it is used, so it follows recycling.
     */
    private ListModel model;
    private TextView time;
    private boolean enabled;
    private TextView count;
	private View view;
	/**
	 * Starts as an empty list, so it is only null after setCovers(null).
	 */
	private List<ImageView> covers = new ArrayList<ImageView>();
	private ImageButton imageButton;
    private ImageView dragger;
    
    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }
    
    /**
     * @param position the position to set
     */
    public void setPosition(int position) {
        this.position = position;
    }
    
    /**
     * @return the title
     */
    public TextView getTitle() {
        return title;
    }
    
    /**
     * @param title the title to set
     */
    public void setTitle(TextView title) {
        this.title = title;
    }
    
    /**
     * @return the subtitle
     */
    public TextView getSubtitle() {
        return subtitle;
    }
    
    /**
     * @param subtitle the subtitle to set
     */
    public void setSubtitle(TextView subtitle) {
        this.subtitle = subtitle;
    }
    
    /**
     * @return the number
     */
    public TextView getNumber() {
        return number;
    }
    
    /**
     * @param number the number to set
     */
    public void setNumber(TextView number) {
        this.number = number;
    }
    
    /**
     * @return the cover
     */
    public ImageView getCover() {
        return cover;
    }
    
    /**
     * @param cover the cover to set
     */
    public void setCover(ImageView cover) {
        this.cover = cover;
    }
    
    /**
     * @return the arrow
     */
    public ImageView getArrow() {
        return arrow;
    }
    
    /**
     * @param arrow the arrow to set
     */
    public void setArrow(ImageView arrow) {
        this.arrow = arrow;
    }
    
    /**
     * @return the button
     */
    public StatusButton getButton() {
        return button;
    }
    
    /**
     * @param button the button to set
     */
    public void setButton(StatusButton button) {
        this.button = button;
    }
    
    /**
     * @return the model
     */
    public ListModel getModel() {
        return model;
    }
    
    /**
     * @param model the model to set
     */
    public void setModel(ListModel model) {
        this.model = model;
    }
    
    /**
     * @return the time
     */
    public TextView getTime() {
        return time;
    }
    
    /**
     * @param time the time to set
     */
    public void setTime(TextView time) {
        this.time = time;
    }
    
    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public TextView getCount() {
        return count;
    }
    
    public void setCount(TextView count) {
        this.count = count;
    }
	
	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}

	/**
	 * @return the covers
	 */
	public List<ImageView> getCovers() {
		return covers;
	}

	/**
	 * @param covers the covers to set
	 */
	public void setCovers(List<ImageView> covers) {
		this.covers = covers;
	}

	/**
	 * @return the imageButton
	 */
	public ImageButton getImageButton() {
		return imageButton;
	}

	/**
	 * @param imageButton the imageButton to set
	 */
	public void setImageButton(ImageButton imageButton) {
		this.imageButton = imageButton;
	}

	/**
	 * @return the dragger
	 */
	public ImageView getDragger() {
		return dragger;
	}

	/**
	 * @param dragger the dragger to set
	 */
	public void setDragger(ImageView dragger) {
		this.dragger = dragger;
	}

	/**
	 * @return the downloaded
	 */
	public ImageView getDownloaded() {
		return downloaded;
	}

	/**
	 * @param downloaded the downloaded to set
	 */
	public void setDownloaded(ImageView downloaded) {
		this.downloaded = downloaded;
	}
}
