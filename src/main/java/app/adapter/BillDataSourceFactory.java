/*
 * Builds a new BillPositionalDataSource each time paging asks for one, giving it the shared dao
 * and a weak reference to the history screen. The newest source is also kept in a field, replacing
 * the earlier one.
 */
package app.adapter;

import androidx.paging.DataSource;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.BillDao;

import app.ui.HistoryFragment;

import java.lang.ref.WeakReference;

public class BillDataSourceFactory extends DataSource.Factory<Integer, Bill> {

    private final BillDao billDao;
    private BillPositionalDataSource dataSource;
    private final WeakReference<HistoryFragment> uiRef;

    public BillDataSourceFactory(BillDao billDao, HistoryFragment uiRef ) {
        this.billDao = billDao;
        this.uiRef = new WeakReference<>(uiRef);
    }

    @Override
    public DataSource<Integer, Bill> create() {
        dataSource = new BillPositionalDataSource(billDao, uiRef);
        return dataSource;
    }
}
