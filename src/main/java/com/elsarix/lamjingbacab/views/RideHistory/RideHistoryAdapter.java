/*
 * Feeds a RecyclerView with past trips: rows are appended through addItem, and each bound row
 * shows the date, trip id and fare plus a Google Static Maps picture of the trip's route. A tap
 * opens RideDetailActivity for that trip. Map images are fetched with Picasso, and a transform
 * hands each decoded bitmap back to the adapter. The adapter keeps those bitmaps in a map keyed by
 * request URL, so a URL seen before is filled from memory without a new load. The list, the cache
 * and both image sizes belong to the adapter and are shared by every ViewHolder.
 */
package com.elsarix.lamjingbacab.views.RideHistory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.PiccassoOnBitmapReadyListner;
import com.elsarix.lamjingbacab.other.PiccasoGetBitmapTransform;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder> {

    /**
     * Bitmaps of loaded static maps keyed by their full request URL; it is filled only from the
     * Picasso transform callback in setData.
     */
    private Map<String, Bitmap> imageCache;
    private Context context;
    private List<TripData> dataList;

    /**
     * Size values pasted verbatim into the Static Maps URL: this one for list rows, the next one
     * for the detail view.
     */
    private String staticMapImageDimen = "";
    private String staticMapDetailImageDimen = "";

    public RideHistoryAdapter(Context context, String dimen, String detailDimen){
        this.context = context;
        this.dataList = new ArrayList<>();
        this.imageCache	= new HashMap<>();
        this.staticMapImageDimen = dimen;
        this.staticMapDetailImageDimen = detailDimen;

        Constants.makeLog("image dimen: "+dimen);
    }

    /**
     * Appends only; RecyclerView is not notified here, so new rows show up after the caller
     * signals a data change.
     */
    public void addItem(TripData object){
        this.dataList.add(object);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ride_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView staticMapView;
        public TextView dateTextView;
        public TextView tripIDTextView;
        public TextView fareTextView;

        /**
         * Fonts and the click listener are set once per holder, since RecyclerView reuses the
         * holder for many rows.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.staticMapView = itemView.findViewById(R.id.staticMapView);
            this.dateTextView = itemView.findViewById(R.id.dateTextView);
            this.tripIDTextView = itemView.findViewById(R.id.tripIdTextView);
            this.fareTextView = itemView.findViewById(R.id.fareTextView);
            this.tripIDTextView.setTypeface(MyApplication.openSansBold);
            this.fareTextView.setTypeface(MyApplication.openSansRegular);
            this.dateTextView.setTypeface(MyApplication.openSansLight);
            itemView.setOnClickListener(this);
        }

        public void setData(TripData eachData){
            this.dateTextView.setText(eachData.date);
            this.tripIDTextView.setText(eachData.tripId);
            this.fareTextView.setText(eachData.fare);
            String mapURL = getMapURL(eachData.encodedPolyLine, staticMapImageDimen);
            if(imageCache.containsKey(mapURL)){
                Bitmap bmp = imageCache.get(mapURL);
                this.staticMapView.setImageBitmap(bmp);
            }
            else {
                // Clears the image left from the row this holder showed before, so the old route
                // is not visible while the new one loads.
                this.staticMapView.setImageBitmap(null);
                // On a miss Picasso loads the URL into the row, and the transform reports the
                // bitmap under that same URL. The next bind of this trip then takes the cache
                // branch.
                Picasso.with(context).load(mapURL).transform(new PiccasoGetBitmapTransform(mapURL, new PiccassoOnBitmapReadyListner() {
                    @Override
                    public void onBitmapReady(String key, Bitmap bitmap) {
                        imageCache.put(key, bitmap);
                    }
                })).into(staticMapView);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is NO_POSITION (-1) while the list is changing; such a tap is
            // dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            TripData data = dataList.get(getAdapterPosition());
            getMapURL(data.encodedPolyLine, staticMapDetailImageDimen);

            // The detail screen receives the encoded route and the whole trip record as a JSON
            // string.
            Intent intent = new Intent(context, RideDetailActivity.class);
            intent.putExtra("directions", data.encodedPolyLine);
            intent.putExtra("data_json", data.jsonObject.toString());
            context.startActivity(intent);
        }

        /**
         * Builds a Static Maps request that draws the encoded polyline as a 10 px orange path at
         * the given size. Equal inputs give an equal string, which is what lets the URL serve as
         * the cache key.
         */
        private String getMapURL(String directions, String imageDimen){
            String url = "https://maps.googleapis.com/maps/api/staticmap?" +
                    "size=" +imageDimen+
                    "&path=" +
                    "weight:10|" +
                    "color:orange|" +
                    "enc:"+directions +
                    "&key=YOUR_GOOGLE_MAPS_API_KEY";
            return url;
        }
    }
}
