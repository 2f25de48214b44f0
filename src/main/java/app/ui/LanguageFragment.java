/*
 * Lists the languages available for text recognition and starts their downloads. The list comes
 * from a loader with id 0 on the host activity's loader manager, which is started or restarted on
 * every resume so the list is rebuilt each time the screen returns. When loading finishes, the
 * languages go to the adapter, and the progress bar gives way to the list. A download button in
 * the adapter starts a download task that writes to the activity's tessdata path.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import app.adapter.LanguageAdapter;

import app.ocr.LanguageDownloadTask;
import app.ocr.LanguageLoader;

import app.ops.ResultCallback;

import androidx.loader.content.Loader;

import java.util.List;

public class LanguageFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Language>> {

    private View rootView;
    private RecyclerView recyclerView;
    private LanguageAdapter languageAdapter;
    private MainActivity activity;
    /**
     * Shown until the first load finishes, then hidden.
     */
    private ProgressBar progressBar;

    private void setupRecyclerView() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.language_recycle_view);
        // Hidden until onLoadFinished delivers data.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter gets the tessdata path. Downloading a language runs LanguageDownloadTask on the
        // thread pool executor with that path, the caller's callback and the premium flag. The
        // thread pool executor lets the task run alongside other AsyncTasks instead of queuing
        // behind them.
        languageAdapter = new LanguageAdapter(activity.getTessdataPath()) {
            @Override
            public void onInitialSelection(int selectedLanguage) {

            }

            @Override
            public void downloadLanguage(Language language, ResultCallback<Boolean> callback) {

                new LanguageDownloadTask(
                        LanguageFragment.this.getContext(),
                        language.getCode(),
                        language.getFullLanguageName(),
                        callback,
                        activity.isPremium()
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getTessdataPath());

            }
        };
        recyclerView.setAdapter(languageAdapter);


        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_language, container, false);
        setupRecyclerView();
        // Needs the activity set in onAttach, as does setupRecyclerView.
        activity.setToolbarTitle(getString(R.string.prefs_category_languages));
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

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets the list show languages downloaded while the screen was
        // away.
        loadLanguages();
    }

    public void loadLanguages() {
        // initLoader would reuse an existing loader's last result, so when loader 0 already exists
        // restartLoader is used to force a fresh load.
        Loader loader = this.getActivity().getSupportLoaderManager().getLoader(0);
        if (loader == null) {
            this.getActivity().getSupportLoaderManager().initLoader(0 /* id */, null, this);
        } else {
            this.getActivity().getSupportLoaderManager().restartLoader(0 /* id */, null, this);
        }
    }

    @Override
    public Loader<List<Language>> onCreateLoader(int id, Bundle args) {
        // Each init or restart builds a new LanguageLoader on the attached activity.
        return new LanguageLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<List<Language>> loader, List<Language> data) {
        // Fills the adapter first, then hides the progress bar and shows the list; the null checks
        // cover a load that finishes before the views exist.
        languageAdapter.setLanguages(data);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Language>> loader) {

    }

}
