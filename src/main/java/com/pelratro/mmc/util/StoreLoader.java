/*
 * Loads a page of store elements through a StoreRequest on a background thread and shows them in a
 * ListView (StoreAdapter) or GridView (Top25Adapter). A progress popup is shown meanwhile, and
 * pressing back on it kills the request. In offline mode, or when the request reports an error,
 * the result is null and the views are left untouched. The popup is still dismissed and the
 * completion listener is still called. In load-more mode the list's existing items are put in
 * front of the new page.
 */
package com.pelratro.mmc.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.GridView;
import android.widget.ListView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.view.adapter.StoreAdapter;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.adapter.Top25Adapter;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.listener.CompletionListener;
import com.pelratro.mmc.view.listener.OnBackListener;

import java.util.List;

public class StoreLoader extends AsyncTask<Void, Void, List<StoreElement>> {

    private Activity activity;
    private CompletionListener completion;
    private ProgressPopup popup;
    private ListView list;
    private GridView grid;
    private List<StoreElement> elements;

    private boolean isNumber;
    private boolean isAlbum;
    private boolean isTrack;
    private boolean isArtist;
    private boolean isLoadMore;

    private StoreRequest request;

    /**
     * The ListView constructors pass a null grid and the GridView constructor passes a null list.
     * Only the full constructor can turn on isLoadMore.
     */
    public StoreLoader(ListView list, Activity activity, boolean isNumber, boolean isAlbum, boolean isTrack, boolean isArtist, StoreRequest request) {
        this(list, null, activity, isNumber, isAlbum, isTrack, isArtist, false, request, null);
    }

    public StoreLoader(ListView list, Activity activity, boolean isNumber, boolean isAlbum, boolean isTrack, boolean isArtist, StoreRequest request, CompletionListener completion) {
        this(list, null, activity, isNumber, isAlbum, isTrack, isArtist, false, request, completion);
    }

    public StoreLoader(GridView grid, Activity activity, StoreRequest request, CompletionListener completion) {
        this(null, grid, activity, false, false, false, false, false, request, completion);
    }

    public StoreLoader(ListView list, GridView grid, Activity activity, boolean isNumber, boolean isAlbum, boolean isTrack, boolean isArtist, boolean isLoadMore, StoreRequest request, CompletionListener completion) {
        this.list = list;
        this.grid = grid;
        this.activity = activity;
        this.isNumber = isNumber;
        this.isTrack = isTrack;
        this.isAlbum = isAlbum;
        this.isArtist = isArtist;
        this.isLoadMore = isLoadMore;
        this.request = request;
        this.completion = completion;
    }

    @Override
    protected List<StoreElement> doInBackground(Void... params) {
        // Triggers onProgressUpdate on the UI thread, so the popup appears before the blocking
        // request starts.
        publishProgress();
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
            // Start request
            NetworkManager.getInstance().doRequestAndWait(request);
            if (!request.isError()) {
                // The elements are also kept in the field, so getElements can return them later.
                setElements(request.getElements());
                return getElements();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (!isCancelled()) {
            if (!activity.isFinishing()) {
                popup = new ProgressPopup(activity, R.string.processing_message, true, true, new OnBackListener() {
                    @Override
                    public void onBack() {
                        // Backing out of the popup aborts the request that doInBackground is
                        // waiting on.
                        request.kill();
                    }
                });
                popup.show();
            }
        }
    }

    @Override
    protected void onPostExecute(List<StoreElement> result) {
        if ((result != null) && !result.isEmpty()) {
            if (isLoadMore && (list != null) && (list.getAdapter() != null)) {
                // Walks backwards from the second-to-last item, inserting each at index 0, which
                // keeps their order and drops the last existing item. With 5 existing items a0..a4
                // and new items [n1,n2], the result is [a0,a1,a2,a3,n1,n2].
                for (int i = list.getAdapter().getCount() - 2; i >= 0; i--) {
                    result.add(0, (StoreElement) list.getAdapter().getItem(i));
                }
            }
            if (list != null) {
                list.setAdapter(new StoreAdapter(activity.getBaseContext(), result, isNumber, isAlbum, isTrack, isArtist, isLoadMore));
            } else if (grid != null) {
                grid.setAdapter(new Top25Adapter(activity.getBaseContext(), result));
            }
            if (isLoadMore && (list != null)) {
                // Reads the page of the last item in the new adapter and scrolls to row (page - 2)
                // * STORE_PAGE_SIZE. With a page size of 20, page 3 gives row 20.
                StoreElement e = (StoreElement) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
                list.setSelectionFromTop((e.getPage() - 2) * MyMusicCloud.STORE_PAGE_SIZE, 0);
            }
        }
        // The popup is null when the task was cancelled or the activity was finishing when
        // progress was published.
        if ((popup != null) && popup.isShowing()) {
            popup.dismiss();
        }
        if (completion != null) {
            completion.completed();
        }
    }

    public List<StoreElement> getElements() {
        return elements;
    }

    public void setElements(List<StoreElement> elements) {
        this.elements = elements;
    }

}
