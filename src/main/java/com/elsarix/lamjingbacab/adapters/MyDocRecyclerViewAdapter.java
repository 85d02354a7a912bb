/*
 * Shows a list of documents in a RecyclerView, one row per entry with its name and an image that
 * Picasso loads from a remote address built from the entry's image path.
 */
package com.elsarix.lamjingbacab.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.dataholders.MyDocDataSet;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyDocRecyclerViewAdapter extends RecyclerView.Adapter<MyDocRecyclerViewAdapter.ViewHolder> {

    /**
     * Public and held by reference, so changes made by callers appear only after a RecyclerView
     * notify call.
     */
    public List<MyDocDataSet> dataList;


    public MyDocRecyclerViewAdapter(List<MyDocDataSet> dataList) {
        this.dataList = dataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_doc_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyDocDataSet md = dataList.get(position);
        holder.docName.setText(md.docName);

        // The stored image path is appended to a fixed base address, and Picasso loads the result
        // asynchronously into the row's image view.
        Picasso.with(holder.itemView.getContext()).load("https://rides.example/backoffice/public_html/" + md.docImage).into(holder.docImage);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView docImage;
        public TextView docName;

        /**
         * Looks up both child views once per row, so binding does not repeat findViewById.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            docImage = itemView.findViewById(R.id.docImage);
            docName = itemView.findViewById(R.id.docName);
        }
    }
}
