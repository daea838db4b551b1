/*
 * Replacement for the rating-dialog library that Home calls in its shrunk form (c.a.a.g, built by
 * g.c_2), which no registry serves. Written from Home's calls alone: a dialog of five stars that
 * shows on one given launch; a rating at or above the threshold opens the store page, a lower one
 * goes to the listener.
 */
package c.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class g extends Dialog {

    /** Told the rating when it is below the threshold. */
    public interface RatingListener {
        void onLowRating(float rating);
    }

    private static final String PREFS = "RatingDialog";
    private static final String SHOW_CALLS = "showCalls";

    private final c_2 builder;

    g(c_2 builder) {
        super(builder.context);
        this.builder = builder;
        TextView question = new TextView(builder.context);
        question.setText("How would you rate this app?");
        RatingBar stars = new RatingBar(builder.context);
        stars.setNumStars(5);
        stars.setStepSize(1f);
        stars.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(builder.context, builder.starColor)));
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> rate(rating));
        LinearLayout layout = new LinearLayout(builder.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(question);
        layout.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void rate(float rating) {
        dismiss();
        if (rating >= builder.threshold) {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.storeUrl)));
        } else {
            builder.listener.onLowRating(rating);
        }
    }

    /** Counts every call; the dialog shows only on the call that the builder's b(int) names. */
    @Override
    public void show() {
        SharedPreferences prefs = builder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int calls = prefs.getInt(SHOW_CALLS, 0) + 1;
        prefs.edit().putInt(SHOW_CALLS, calls).apply();
        if (calls == builder.showOnCall)
            super.show();
    }

    public static class c_2 {
        final Context context;
        int showOnCall;
        float threshold;
        int starColor;
        String storeUrl;
        RatingListener listener;

        public c_2(Context context) {
            this.context = context;
        }

        /** The call of show() on which the dialog shows. */
        public c_2 b(int showOnCall) {
            this.showOnCall = showOnCall;
            return this;
        }

        /** The rating from which the store page opens. */
        public c_2 a(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /** The colour resource of the stars. */
        public c_2 a(int starColor) {
            this.starColor = starColor;
            return this;
        }

        /** The store page that a high rating opens. */
        public c_2 a(String storeUrl) {
            this.storeUrl = storeUrl;
            return this;
        }

        public c_2 a(RatingListener listener) {
            this.listener = listener;
            return this;
        }

        public g a() {
            return new g(this);
        }
    }
}
