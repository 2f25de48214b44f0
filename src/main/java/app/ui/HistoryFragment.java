/*
 * Lists saved bills in a paged, searchable list and opens, deletes or renames them. loadBills
 * builds a data source factory that is given this fragment, wraps it in LiveData of pages of ten,
 * and feeds each page to the adapter through an observer. Typing or submitting in the toolbar
 * search stores the query in searchQuery and calls loadBills again, and so does deleting a bill.
 * The list stays hidden behind a progress bar until the first page arrives. The floating button
 * starts a new check through the activity.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.adapter.BillDataSourceFactory;
import app.adapter.BillListAdapter;
import app.adapter.SwipeSelectCallback;

import app.ads.AdsHelper;

import app.nav.Screen;

import app.ops.AppUtils;
import app.ops.BillCalculator;
import app.ops.BillDataOps;
import app.ops.PreferenceHelper;
import app.ops.TapTargetFactory;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryFragment extends Fragment {
    private FloatingActionButton addButton;
    private RecyclerView recyclerView;
    private BillListAdapter billAdapter;
    private MainActivity activity;
    private BillDataSourceFactory dataSource;
    /**
     * The LiveData currently observed; kept so the next loadBills can stop observing it.
     */
    private LiveData<PagedList<Bill>> bills;
    /**
     * The latest search text, read back through getSearchQuery; the data source factory is given
     * this fragment.
     */
    private String searchQuery;
    private ProgressBar progressBar;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_history, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        CommunityMaterial.Icon2 magnifyIcon = CommunityMaterial.Icon2.cmd_magnify;
        IconicsDrawable searchDrawable = new IconicsDrawable(activity, magnifyIcon);

        AppUtils.styleActionIcon(searchDrawable);
        searchItem.setIcon(searchDrawable);

        final SearchView search_view = (SearchView) searchItem.getActionView();

        if (search_view != null) {
            // Recolors every TextView inside the search widget, nested ones included, with the
            // theme's surface text and hint colors.
            Collection<TextView> textViews = findViewsOfType(search_view, TextView.class);
            for (TextView view : textViews) {
                view.setTextColor(AppUtils.getThemeColor(activity, R.attr.colorOnSurface));
                view.setHintTextColor(ContextCompat.getColor(activity, R.color.colorOnSurfaceHint));
            }
            search_view.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Clears the query and collapses the search item; returning false lets the
                    // widget go on with its own close handling.
                    search_view.setQuery("", false);
                    search_view.onActionViewCollapsed();
                    searchItem.collapseActionView();
                    return false;
                }
            });

            search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change of the text rebuilds the paged list, so results follow every
                    // keystroke.
                    searchQuery = newText;
                    loadBills();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchQuery = query;
                    loadBills();
                    // Takes focus away from the search field once the query is submitted.
                    search_view.clearFocus();
                    return true;
                }
            });

        } else {
            Toast.makeText(getContext(), "Search view is null", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        setHasOptionsMenu(true);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Hidden until the observer in loadBills receives the first page.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setNestedScrollingEnabled(false);


        billAdapter = new BillListAdapter(new DiffUtil.ItemCallback<Bill>() {
            @Override
            public boolean areContentsTheSame(Bill oldItem, Bill newItem) {
                // Rows count as unchanged when name and date match, so a change to any other bill
                // field does not rebind the row.
                return oldItem.getName().equals(newItem.getName()) && oldItem.getDate().equals(newItem.getDate());
            }

            @Override
            public boolean areItemsTheSame(Bill oldItem, Bill newItem) {
                // Rows are matched by bill id.
                return oldItem.getId().equals(newItem.getId());
            }
        }) {
            @Override
            public void onBillOpened(Bill bill, int index) {
                if (activity != null) {
                    // A user who is not premium now but was before may open only the first two
                    // bills: index 0 and 1 open, index 2 and later go to the upgrade screen.
                    if (!activity.isPremium() && activity.wasPremium() && index > 1) {
                        activity.logEvent("Pro Content - History");
                        activity.navigateTo(Screen.UPGRADE_TO_PRO);
                    } else {
                        activity.setBill(bill);
                        // A bill whose dishes are all assigned opens on the result screen;
                        // otherwise it opens on the check screen to finish assigning.
                        if (BillCalculator.allDishesAssigned(bill.getDishesInBill(), bill.getUsersInBill())) {
                            //All dishes assigned by someone
                            activity.navigateTo(Screen.RESULT);
                        } else {
                            //Unassigned dishes present
                            activity.navigateTo(Screen.CHECK);
                        }
                    }
                }

            }

            @Override
            public void onBillDeleted(Bill bill) {
                if (activity != null) {
                    // When the deleted bill is the active one, the active bill is cleared first so
                    // it is not left pointing at a deleted record.
                    if (activity.peekBill() != null && bill.getId().equals(activity.getBill().getId())) {
                        activity.setBill(null);
                    }
                    BillDataOps.deleteBill(activity.getApplication(), bill);
                    // Deleting does not update the shown page, so the list is rebuilt from the
                    // data source.
                    loadBills(); // reload bills
                }
            }

            @Override
            public void saveBill(Bill bill) {
                // The renamed bill is saved; the active bill takes the name only when it is that bill.
                if (activity.peekBill() != null && bill.getId().equals(activity.peekBill().getId())) {
                    activity.peekBill().setName(bill.getName());
                }
                BillDataOps.updateBill(activity.getApplication(), bill);
            }
        };


        DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getContext().getResources().getDrawable(R.drawable.item_divider));
        recyclerView.addItemDecoration(divider);


        // The same swipe callback used for dish lists drives touch gestures on bill rows.
        SwipeSelectCallback callback = new SwipeSelectCallback(billAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);


        addButton = rootView.findViewById(R.id.fab);

        IconicsDrawable plus = new IconicsDrawable(getContext(), CommunityMaterial.Icon2.cmd_plus);
        AppUtils.styleFabIcon(plus);
        AppUtils.setIconSize(plus, 15);

        addButton.setImageDrawable(plus);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    // Without an attached activity the tap does nothing.
                    activity.showCheckPage();
                }
            }
        });

        // Requires activity to be set; loadBills also sets the adapter on the list.
        loadBills();


        activity.setToolbarTitle(getString(R.string.bill_history));
        if (!activity.isPremium()) {
            AdsHelper.setAdsEnabled(activity, false);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Walks the tree depth first and adds each child whose class is the given type or a subclass
     * of it. A matching ViewGroup is both added and searched further. The unchecked cast holds
     * because of the isAssignableFrom test.
     */
    private < V extends View > Collection < V > collectViewsOfType (ViewGroup target, Class < V > type, Collection < V > container){
        for (int idx = 0; idx < target.getChildCount(); idx++) {
            View child = target.getChildAt(idx);

            if (type.isAssignableFrom(child.getClass())) {
                container.add((V) child);
            }

            if (child instanceof ViewGroup) {
                collectViewsOfType((ViewGroup) child, type, container);
            }
        }
        return container;
    }

    public < V extends View > Collection < V > findViewsOfType (ViewGroup target, Class < V > type){
        // Starts the walk with an empty list; the result holds matching descendants only, never
        // target itself.
        return collectViewsOfType(target, type, new ArrayList < V > ());
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void loadBills() {
        // Called from search and delete callbacks, which can fire after detach; without an
        // activity there is no DAO session to query.
        if (activity == null) {
            return;
        }

        dataSource = new BillDataSourceFactory(activity.getDaoSession().getBillDao(), this);

        // No placeholders and pages of ten: the first load asks for ten bills, and the next ten
        // are fetched once scrolling comes within ten items of the loaded end.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)
                .setPrefetchDistance(10)
                .setInitialLoadSizeHint(10)
                .build();
        LiveData<PagedList<Bill>> billList = new LivePagedListBuilder<>(dataSource, config)
                .setInitialLoadKey(0)
                .setBoundaryCallback(new PagedList.BoundaryCallback<Bill>() {
                    @Override
                    public void onZeroItemsLoaded() {
                        // Fires when the source returns no bills at all.
                        super.onZeroItemsLoaded();
                        showShowcase(false);
                    }

                    @Override
                    public void onItemAtEndLoaded(Bill entity) {
                        super.onItemAtEndLoaded(entity);
                    }

                    @Override
                    public void onItemAtFrontLoaded(Bill entity) {
                        super.onItemAtFrontLoaded(entity);
                    }
                }).build();

        // The observer is bound to this fragment's lifecycle. Each reload observes a new LiveData
        // and stops observing the one before.
        if (this.bills != null) this.bills.removeObservers(this);
        this.bills = billList;
        this.bills.observe(this, new Observer<PagedList<Bill>>() {
            @Override
            public void onChanged(PagedList<Bill> bills) {
                // Each new PagedList goes to the adapter, which diffs it with the callback above;
                // the first delivery also swaps the progress bar for the list.
                billAdapter.submitList(bills);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });


        // The same adapter instance is set again on every reload.
        recyclerView.setAdapter(billAdapter);
    }

    public void showShowcase(boolean forced) {
        // The showcase is currently switched off
        boolean showcaseEnabled = false;
        if (showcaseEnabled && activity != null && isResumed() && isAdded()) {
            if (forced) {
                PreferenceHelper.putBoolean(getContext(), "showcase_history_screen", true);
            }
            if (!PreferenceHelper.getBoolean(getContext(), "showcase_history_screen", true)) {
                //The showcase should only be shown once per installation
                return;
            }

            TapTargetView.showFor(activity,
                    TapTargetFactory.createTarget(addButton, getString(R.string.new_bill) + " " + getString(R.string.hint_input).toLowerCase()),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView target) {
                            super.onTargetClick(target);
                            if (addButton != null) {
                                addButton.performClick();
                            }
                        }
                    });

            PreferenceHelper.putBoolean(getContext(), "showcase_history_screen", false);
        }
    }


}
