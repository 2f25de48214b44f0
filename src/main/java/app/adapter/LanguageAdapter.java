/*
 * Lists languages one per row, each with a radio button that saves the chosen language code.
 * Languages that are not built in also get a download or delete button, depending on whether a
 * .traineddata file for the code exists under the tessdata directory. Checked state is kept both
 * on each Language and in selectedPosition; every new check unchecks and rebinds the previous row
 * so only one stays checked. Downloads go through a confirm dialog to the subclass's
 * downloadLanguage, whose result swaps the row's buttons. The subclass also receives the selected
 * index through onInitialSelection whenever the last row is bound.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Language;
import com.mikepenz.iconics.view.IconicsButton;

import app.ops.LanguageUtils;
import app.ops.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract list of languages shown one per row with a radio button; subclasses decide what happens
 * on the initial selection and on download.
 */
public abstract class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds its own copy of the rows; setLanguages replaces the contents rather than keeping the
     * caller's list.
     */
    private List<Language> languages = new ArrayList<>(0);

    /**
     * Directory searched for "<code>.traineddata" files, and also passed to LanguageUtils when a
     * language's data is deleted.
     */
    private String tessdataPath;
    /**
     * Index of the row whose radio button is currently checked; set from the list when it is
     * replaced, then updated while rows are bound or toggled.
     */
    private int selectedPosition;

    public LanguageAdapter(String tessdataPath) {
        this.tessdataPath = tessdataPath;
    }

    public void setLanguages(List<Language> languages) {
        this.languages.clear();
        this.languages.addAll(languages);
        // When several languages are checked the last one wins, and with none checked the
        // selection stays at row 0. For example, flags false, true, true give 2.
        selectedPosition = 0;
        for (int i = 0; i < this.languages.size(); i++) {
            if (this.languages.get(i).isChecked()) selectedPosition = i;
        }
        // Full rebind, so each row re-reads its checked flag and file state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LanguageHolder) {
            bindLanguage((LanguageHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.apptheme_dialog_fragment_item_default_layout, viewGroup, false);
        return new LanguageHolder(view);
    }

    private void bindLanguage(final LanguageHolder holder, final int position) {

        final Context context = holder.nameView.getContext();

        holder.nameView.setText(languages.get(position).getFullLanguageName());

        // Tapping the name checks the radio button, which fires the checked listener set below and
        // so also saves the language.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.radioButton.setChecked(true);
            }
        };
        holder.nameView.setOnClickListener(clickListener);

        // Every bound row starts with all three buttons and the code hidden, because a recycled
        // holder may still carry a previous row's visibility.
        holder.codeView.setVisibility(View.GONE);

        holder.actionButton.setVisibility(View.GONE);
        holder.secondaryButton.setVisibility(View.GONE);
        holder.infoButton.setVisibility(View.GONE);
        // Languages that are not built in offer delete when their data is present, else download.
        if (!LanguageUtils.isBuiltIn(languages.get(position).getCode())) {
            boolean present = new File(tessdataPath, languages.get(position).getCode() + ".traineddata").exists();
            holder.actionButton.setVisibility(present ? View.VISIBLE : View.GONE);
            holder.secondaryButton.setVisibility(present ? View.GONE : View.VISIBLE);
            holder.codeView.setVisibility(present ? View.GONE : View.VISIBLE);
        }

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(context.getString(R.string.ftd_delete_language_text, languages.get(position).getFullLanguageName()))
                    .setPositiveButton(context.getString(R.string.ftd_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the data for this row's code, then shows download in
                                // place of delete without rebinding the row.
                                LanguageUtils.deleteTrainedData(tessdataPath, languages.get(position).getCode());
                                holder.actionButton.setVisibility(View.GONE);
                                holder.secondaryButton.setVisibility(View.VISIBLE);
                                holder.codeView.setVisibility(View.VISIBLE);
                            }
                        })
                    .setNegativeButton(context.getString(R.string.ftd_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //nothing
                            }
                        });
                final Dialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e){
                }
            }
        });

        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming delegates to downloadLanguage; a success result swaps back to the
                // action button, while a "no" reply arrives as onError(null) and shows no toast.
                showConfirmDialog(context, languages.get(position), new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean item) {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.secondaryButton.setVisibility(View.GONE);
                        holder.codeView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        if (message != null) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // The listener is detached before the checked state is set. Otherwise restoring a recycled
        // holder's state would run the old row's listener and save that row's language.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(languages.get(position).isChecked());
        // Binding keeps selectedPosition in step with the row flags.
        if (languages.get(position).isChecked()) {
            selectedPosition = position;
        }
        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking is ignored here; a row is cleared only when another row becomes
                // checked.
                if (isChecked) {
                    LanguageUtils.saveLanguageCode(context, languages.get(position).getCode());
                    languages.get(position).setChecked(true);
                    if (selectedPosition != position) {
                        // Clears the previous row's flag and rebinds that row so its radio button
                        // turns off. The position used is the one captured when this row was
                        // bound.
                        languages.get(selectedPosition).setChecked(false);
                        try { notifyItemChanged(selectedPosition); } catch (Throwable e){ }
                    }
                    selectedPosition = position;
                }
            }
        });

        // Fires each time the last row is bound, on the first layout and on any later rebind of
        // that row, and passes the current selection.
        if (languages.size() - 1 == position) {
            onInitialSelection(selectedPosition);
        }

    }

    /**
     * The dialog is not cancelable, so a reply can come only through the yes or no button.
     */
    private void showConfirmDialog (final Context context, final Language language, final ResultCallback<Boolean> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(context.getString(2131886175, language.getFullLanguageName(), ""))
                .setPositiveButton(context.getString(R.string.ftd_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // On yes the outcome is left to the subclass, which reports back
                                // through onResult or onError.
                                downloadLanguage(language, callback);
                            }
                        })
                .setNegativeButton(context.getString(R.string.ftd_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callback.onError(null);
                            }
                        });
        final Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e){
        }
    }

    /**
     * Receives the index of the checked row, or 0 when no language was checked.
     */
    public abstract void onInitialSelection(int position);

    /**
     * Must report through callback. onResult switches the row to its delete button, and onError
     * with a message shows it as a toast.
     */
    public abstract void downloadLanguage(Language language, ResultCallback<Boolean> callback);

    /**
     * View references for one row layout. infoButton is looked up, but binding always hides it.
     */
    private static class LanguageHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView codeView;
        RadioButton radioButton;
        IconicsButton infoButton;
        IconicsButton actionButton;
        IconicsButton secondaryButton;

        LanguageHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_text);
            codeView = (TextView) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_code_text);
            radioButton = (RadioButton) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_radio_button);
            actionButton = (IconicsButton) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_action);
            secondaryButton = (IconicsButton) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_active);
            infoButton = (IconicsButton) itemView.findViewById(R.id.apptheme_dialog_fragment_item_default_info_btn);
        }
    }

}
