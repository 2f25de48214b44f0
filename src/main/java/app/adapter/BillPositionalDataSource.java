/*
 * Loads bills from the dao a page at a time, newest first, for the paged history list. Both load
 * methods read the history screen's search query on every call; a non-empty query limits results
 * to names containing it, otherwise all bills are paged. The screen is held weakly, and once it is
 * gone or the dao is null a load returns without calling back.
 */
package app.adapter;

import android.util.Log;

import androidx.paging.PositionalDataSource;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.BillDao;

import app.ui.HistoryFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class BillPositionalDataSource extends PositionalDataSource<Bill> {
    private BillDao billDao;
    private final WeakReference<HistoryFragment> uiRef;
    /**
     * Overwritten by every load, so it holds only the query used by the latest page.
     */
    private String lastQuery;

    public BillPositionalDataSource(BillDao billDao, WeakReference<HistoryFragment> uiRef) {
        this.billDao = billDao;
        this.uiRef = uiRef;
    }

    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<Bill> callback) {
        Log.d("HistoryDataSource", "loadInitial, requestedStartPosition = " +
                params.requestedStartPosition + ", requestedLoadSize = " + params.requestedLoadSize);

        // With no dao or no screen left, nothing is loaded and the callback is never called.
        HistoryFragment ui = uiRef.get();
        if(billDao == null || ui == null) return;
        lastQuery = ui.getSearchQuery();
        List<Bill> billRecords;
        // A null and an empty query both mean no filter.
        if(lastQuery == null || lastQuery.isEmpty()){
            billRecords = billDao.queryBuilder()
                    .orderDesc(BillDao.Properties.Date).limit(params.requestedLoadSize).offset(params.requestedStartPosition).list();
        }
        else{
            // The query is wrapped in % on both sides so it matches anywhere in the name, e.g.
            // "din" matches "Sunday dinner"; % or _ typed into the query keep their LIKE meaning.
            billRecords = billDao.queryBuilder().where(BillDao.Properties.Name.like("%" + lastQuery + "%"))
                    .orderDesc(BillDao.Properties.Date).limit(params.requestedLoadSize).offset(params.requestedStartPosition).list();
        }

        // No total is reported, so paging keeps asking loadRange for pages until one comes back empty.
        callback.onResult(billRecords, params.requestedStartPosition);
    }

    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<Bill> callback) {
        Log.d("HistoryDataSource", "loadRange, requestedStartPosition = " +
                params.startPosition + ", requestedLoadSize = " + params.loadSize);

        HistoryFragment ui = uiRef.get();
        // Same guard as loadInitial: no dao or no screen means no page and no callback.
        if(billDao == null || ui == null) return;

        List<Bill> billRecords;
        lastQuery = ui.getSearchQuery();
        if(lastQuery == null || lastQuery.isEmpty()){
            // Offset and limit come straight from the request, e.g. start 40 and size 20 return
            // rows 40 to 59 in descending date order.
            billRecords = billDao.queryBuilder()
                    .orderDesc(BillDao.Properties.Date).limit(params.loadSize).offset(params.startPosition).list();
        }
        else{
            billRecords = billDao.queryBuilder().where(BillDao.Properties.Name.like("%" + lastQuery + "%"))
                    .orderDesc(BillDao.Properties.Date).limit(params.loadSize).offset(params.startPosition).list();
        }
        callback.onResult(billRecords);
    }
}
