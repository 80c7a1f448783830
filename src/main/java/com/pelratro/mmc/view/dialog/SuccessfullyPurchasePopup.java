/*
 * Shows a confirmation dialog for a bought store item. onCreate inflates the layout, fills the
 * title and subtitle from the StoreElement passed to the constructor, and loads a cover image
 * whose URL combines an album id, a fixed size and the logged-in user's id. The Done button only
 * dismisses the dialog.
 */
package com.pelratro.mmc.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.view.adapter.StoreElement;

public class SuccessfullyPurchasePopup extends AlertDialog {
    private ImageView cover;
    private Context context;
    private TextView title;
    private TextView subtitle;
    private StoreElement element;

    public SuccessfullyPurchasePopup(Context context, StoreElement element) {
        super(context);

        this.context = context;
        this.element = element;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.successfully_purchase_popup);

        final Button done = (Button) findViewById(R.id.done);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        cover = (ImageView) findViewById(R.id.cover);

        title.setText(element.getTitle());
        subtitle.setText(element.getSubtitle());

        // An album element supplies its own id, and any other element supplies the id of the album
        // it belongs to, so both cases build the same album-cover path.
        String id;

        if (element.isAlbum()) {
            id = element.getId();
        }
        else {
            id = element.getAlbumId();
        }

        // Used for both width and height in the URL; with id "A1" and user id "U9", the appended
        // path is "/A1/100_100_U9.png".
        int size = 100;

        // A logged-in user must exist when the dialog is created, because its id is concatenated
        // into the URL.
        User user = MyMusicCloud.getInstance().getLoggedUser();

        String coverUrl = "https://covers.example/mediaCovers/AlbumCover".concat("/").concat(id).concat("/").concat(String.valueOf(size)).concat("_").concat(String.valueOf(size)).concat("_").concat(user.getId()).concat(".png");

        // NO_CACHE makes the loader skip its cache lookup, so the cover is fetched again. The
        // album placeholder shows while it loads and stays if the load fails.
        MyMusicCloud.getImageLoader().load(coverUrl).error(R.drawable.list_album_cover).placeholder(R.drawable.list_album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(cover);
    }
}
