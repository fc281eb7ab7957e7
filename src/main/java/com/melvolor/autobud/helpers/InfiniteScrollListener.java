/*
 * Abstract list-scroll listener that reports the scroll direction to a subclass and asks it for
 * the next page when the visible items come within bufferItemCount of the end of the list.
 */
package com.melvolor.autobud.helpers;

import android.util.Log;
import android.widget.AbsListView;

@SuppressWarnings("unused")
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    /**
     * The only constructor replaces the default of 10. itemCount is the total seen after the last
     * finished load, and mLastFirstVisibleItem starts at 0.
     */
    private int bufferItemCount = 10, currentPage = 0, itemCount = 0, mLastFirstVisibleItem;
    private boolean isLoading = true;

    public InfiniteScrollListener(int bufferItemCount) { this.bufferItemCount = bufferItemCount; }
    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The direction comes from comparing the first visible index with the one from the previous
     * call; when it is unchanged, neither callback fires.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // SCROLL DOWN
        if (mLastFirstVisibleItem < firstVisibleItem) {
            // SCROLL DOWN
            this.onDownScrolling();
            Log.i("SCROLLING DOWN","TRUE");
        }
        // SCROLL UP
        if (mLastFirstVisibleItem > firstVisibleItem) {
            // SCROLL UP
            this.onUpScrolling();
            Log.i("SCROLLING UP","TRUE");
        }
        mLastFirstVisibleItem = firstVisibleItem;
        // A shrinking total means the data was reset. Dropping to zero re-arms isLoading, so the
        // next growth is counted as a finished load.
        if (totalItemCount < itemCount) {
            this.itemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.isLoading = true;
            }
        }
        // Growth while loading marks the load as done. For example, the first call with 20 items
        // moves itemCount from 0 to 20 and currentPage from 0 to 1.
        if (isLoading && (totalItemCount > itemCount)) {
            isLoading = false;
            itemCount = totalItemCount;
            currentPage++;
        }
        // With 20 items, 8 visible and a buffer of 10, the test reads 12 <= first + 10. It passes
        // once the first visible index reaches 2, which calls loadMore(2, 20) and blocks further
        // calls until the total grows.
        if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + bufferItemCount)) {
            loadMore(currentPage + 1, totalItemCount);
            isLoading = true;
        }
    }

    public abstract void onDownScrolling();
    public abstract void onUpScrolling();
}
