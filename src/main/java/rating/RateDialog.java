/*
 * The Builder gathers texts, colour resource ids, listeners, a threshold and a session count, and
 * build() wraps it in a dialog. When the dialog is first shown, onCreate binds those values to the
 * dialog_rate layout. State that outlives the dialog sits in one preferences file shared by every
 * instance: a call counter that show() reads and resets, and an ended flag that endPrompt() sets.
 * The rating bar either ends the prompt and calls the threshold listener, or swaps the rating
 * section for the feedback form.
 */
package rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.brarilor.mobile.splitcheck.R;

/**
 * Star rating dialog. A rating at or above the threshold goes to the threshold listener; a lower
 * one turns the dialog into a feedback form whose text goes to the feedback listener. With a
 * session count the dialog shows only on every n-th call of show().
 */
public class RateDialog extends AppCompatDialog {

    /**
     * Every RateDialog, whatever its builder, reads and writes the same counter and flag here, and
     * they persist across launches.
     */
    private static final String PREFS = "rate_dialog";
    /**
     * Number of show() calls since the dialog was last due.
     */
    private static final String SESSIONS = "sessions";
    private static final String ENDED = "ended";

    /**
     * The builder is read in onCreate, not at build(), so builder changes made before the first
     * show still take effect.
     */
    private final Builder builder;

    private RateDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        Context c = getContext();
        // Colour fields hold resource ids, so every colour setter must have been called: an unset
        // one stays 0, which getColor cannot resolve.
        int accent = ContextCompat.getColor(c, builder.accentColor);

        ((ImageView) findViewById(R.id.rate_icon)).setImageDrawable(builder.icon);
        TextView title = findViewById(R.id.rate_title);
        title.setText(builder.title);
        title.setTextColor(ContextCompat.getColor(c, builder.titleTextColor));
        Button negative = findViewById(R.id.rate_negative);
        negative.setText(builder.negativeText);
        negative.setTextColor(ContextCompat.getColor(c, builder.negativeTextColor));
        // The negative button ends the counted prompt for good. The neutral button below only
        // closes the dialog, so a counted show() can bring it back after another full count.
        negative.setOnClickListener(v -> {
            endPrompt();
            dismiss();
        });
        Button neutral = findViewById(R.id.rate_neutral);
        neutral.setText(builder.neutralText);
        neutral.setTextColor(ContextCompat.getColor(c, builder.neutralTextColor));
        neutral.setOnClickListener(v -> dismiss());

        TextView formTitle = findViewById(R.id.form_title);
        formTitle.setText(builder.formTitle);
        formTitle.setTextColor(ContextCompat.getColor(c, builder.formTitleColor));
        EditText feedback = findViewById(R.id.form_text);
        feedback.setHint(builder.formHint);
        Button submit = findViewById(R.id.form_submit);
        submit.setText(builder.formSubmitText);
        submit.setTextColor(accent);
        submit.setOnClickListener(v -> {
            // Feedback is trimmed and passed on even when it is empty.
            builder.feedbackListener.onFeedbackSubmitted(feedback.getText().toString().trim());
            endPrompt();
            dismiss();
        });
        Button cancel = findViewById(R.id.form_cancel);
        cancel.setText(builder.formCancelText);
        cancel.setTextColor(ContextCompat.getColor(c, builder.negativeTextColor));
        // Cancelling the form closes the dialog without ending the prompt, like the neutral
        // button.
        cancel.setOnClickListener(v -> dismiss());

        RatingBar ratingBar = findViewById(R.id.rate_bar);
        ratingBar.setProgressTintList(ColorStateList.valueOf(accent));
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // The rating listener hears every change, including ones not made by the user. Like
            // the other two listeners, it is called without a null check, so each must be set
            // before the user can rate or submit.
            builder.ratingListener.onRatingChanged(rating, fromUser);
            // Example with threshold 4: a rating of 4 or 4.5 ends the prompt and passes this
            // dialog to the threshold listener, which must dismiss it itself; 3.5 opens the form
            // instead. With the default threshold 0, every rating reaches it.
            if (rating >= builder.threshold) {
                endPrompt();
                // thanksButton is false on every call made by this class.
                builder.thresholdListener.onThresholdReached(this, rating, false);
            } else {
                // The dialog stays open, with the rating section replaced by the feedback form.
                findViewById(R.id.rate_section).setVisibility(View.GONE);
                findViewById(R.id.form_section).setVisibility(View.VISIBLE);
            }
        });
    }

    /** "No, thanks", a rating that reaches the threshold or sent feedback: the counted prompt never comes again. */
    private void endPrompt() {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENDED, true).apply();
    }

    /**
     * Shows the dialog when this call completes the session count, and starts counting anew; once
     * the prompt has ended, only a call without a session count (the rate button) shows it.
     */
    @Override
    public void show() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With a session count of 1 or less the ended flag is ignored, so the rate button still
        // works after the prompt has ended.
        if (builder.sessionCount > 1 && prefs.getBoolean(ENDED, false)) {
            return;
        }
        int session = prefs.getInt(SESSIONS, 0) + 1;
        // With sessionCount 3, the first two calls store 1 and 2; the third reaches 3, stores 0
        // and shows the dialog. With 1, every call is due and stores 0, which also resets whatever
        // count a counted dialog had reached.
        boolean due = session >= builder.sessionCount;
        prefs.edit().putInt(SESSIONS, due ? 0 : session).apply();
        if (due) {
            super.show();
        }
    }

    /**
     * Each setter stores one value and returns this for chaining; build() checks nothing.
     */
    public static class Builder {

        public interface RatingListener {
            void onRatingChanged(float rating, boolean fromUser);
        }

        public interface ThresholdListener {
            void onThresholdReached(RateDialog dialog, float rating, boolean thanksButton);
        }

        public interface FeedbackListener {
            void onFeedbackSubmitted(String feedbackText);
        }

        private final Context context;
        /**
         * Ratings at or above this value reach the threshold listener; it defaults to 0.
         */
        private float threshold;
        /**
         * The default of 1 shows the dialog on each call and ignores the ended flag.
         */
        private int sessionCount = 1;
        private Drawable icon;
        private String title;
        private String negativeText;
        private String neutralText;
        private String formTitle;
        private String formHint;
        private String formSubmitText;
        private String formCancelText;
        /**
         * Colour resource ids, resolved with ContextCompat.getColor in onCreate.
         */
        private int titleTextColor;
        private int negativeTextColor;
        private int neutralTextColor;
        private int accentColor;
        private int formTitleColor;
        private RatingListener ratingListener;
        private ThresholdListener thresholdListener;
        private FeedbackListener feedbackListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setSessionCount(int sessionCount) {
            this.sessionCount = sessionCount;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleTextColor(int colorRes) {
            this.titleTextColor = colorRes;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNeutralButtonText(String text) {
            this.neutralText = text;
            return this;
        }

        public Builder setNegativeButtonTextColor(int colorRes) {
            this.negativeTextColor = colorRes;
            return this;
        }

        public Builder setNeutralButtonTextColor(int colorRes) {
            this.neutralTextColor = colorRes;
            return this;
        }

        public Builder setAccentColor(int colorRes) {
            this.accentColor = colorRes;
            return this;
        }

        public Builder setFormTitle(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public Builder setFormHint(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public Builder setFormSubmitText(String text) {
            this.formSubmitText = text;
            return this;
        }

        public Builder setFormCancelText(String text) {
            this.formCancelText = text;
            return this;
        }

        public Builder setFormTitleColor(int colorRes) {
            this.formTitleColor = colorRes;
            return this;
        }

        public Builder setOnRatingChangedListener(RatingListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder setOnThresholdReachedListener(ThresholdListener listener) {
            this.thresholdListener = listener;
            return this;
        }

        public Builder setOnFeedbackSubmitListener(FeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public RateDialog build() {
            return new RateDialog(this);
        }
    }
}
