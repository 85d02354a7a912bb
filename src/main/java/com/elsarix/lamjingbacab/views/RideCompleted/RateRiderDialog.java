package com.elsarix.lamjingbacab.views.RideCompleted;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.Utilities;
import com.squareup.picasso.Picasso;

/**
 * Shows the rating view of the Trip Complete screen in an {@link AlertDialog}
 */
public class RateRiderDialog implements View.OnClickListener {

    private Context context;
    private RateInteractionListener listener;
    private AlertDialog alertDialog;
    private EditText commentsET;
    private ImageView userImageIV;
    private RatingBar riderRB;

    /**
     * The dialog is built and shown right here, so create() alone puts it on screen; a listener
     * set afterwards still works because it is only read when Submit is clicked.
     */
    public RateRiderDialog(Context context, float currentRating) {

        this.context = context;

        // create custom alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View converterView = layoutInflater.inflate(R.layout.layout_rate_ride, null);

        // initialise widgets
        userImageIV = converterView.findViewById(R.id.imageView2);
        riderRB = converterView.findViewById(R.id.rideRatingBar);
        commentsET = converterView.findViewById(R.id.userCommentsEditText);

        // Seeds the dialog with the star value the user just tapped on the screen, so the dialog
        // opens on the same rating.
        riderRB.setRating(currentRating);

        Button rateSubmitButton = converterView.findViewById(R.id.rateSubmitButton);
        Utilities.setFonts(MyApplication.openSansRegular, commentsET, rateSubmitButton);
        rateSubmitButton.setOnClickListener(this);

        // show dialog
        alertDialogBuilder.setView(converterView);
        // show() both builds and displays the dialog; the returned instance is kept only so
        // onClick can dismiss it.
        alertDialog = alertDialogBuilder.show();
    }

    /**
     * Allows the external class to register for listener call back method
     * @param listener receiver of the submitted rating
     * @return instance of {@link RateRiderDialog}
     */
    public RateRiderDialog setListener(RateInteractionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Uses the circle placeholder both while loading and on failure, so the avatar slot is never
     * left empty.
     */
    public RateRiderDialog setImage(String imageUrl) {
        // set user image
        Picasso.with(context)
                .load(imageUrl)
                .transform(new CircleTransform())
                .placeholder(R.drawable.ic_avatar_rounded)
                .error(R.drawable.ic_avatar_rounded)
                .into(userImageIV);
        return this;
    }

    /**
     * Submit button click event
     * @param v refer {@link View}
     */
    @Override
    public void onClick(View v) {

        // cancel dialog
        alertDialog.dismiss();

        // send response to callee
        if (listener != null) {
            // The rating and text are read at click time, so any edits made in the dialog are what
            // gets reported; without a listener the input is dropped.
            listener.onRateSubmit(riderRB.getRating(), commentsET.getText().toString());
        }
    }

    /**
     * Factory method to create instance of {@link RateRiderDialog}
     * @param context activity reference
     * @param currentRating rating shown when the dialog opens
     * @return instance of {@link RateRiderDialog}
     */
    public static RateRiderDialog create(Context context, float currentRating) {
        // Same as the constructor, including showing the dialog immediately.
        return new RateRiderDialog(context, currentRating);
    }
}
