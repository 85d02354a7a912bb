/*
 * Lists coupons in a RecyclerView and reports the code of a tapped coupon to an
 * onClickPromoCodeListener. The list starts empty and is filled through addCoupon, which does not
 * notify the adapter, so the caller must call notifyDataSetChanged after adding. Each ViewHolder
 * binds the title and content text and routes clicks back through the adapter's own list and
 * listener.
 */
package com.elsarix.lamjingbacab.views.PromoCode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {
    Context context;
    ArrayList<CouponItem> couponItems;
    onClickPromoCodeListener listener;

    public CouponAdapter(Context context,onClickPromoCodeListener listener) {
        this.context = context;
        this.couponItems = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * This only appends to the list; the RecyclerView is not updated until the caller notifies the
     * adapter.
     */
    public void addCoupon(CouponItem item){
        couponItems.add(item);
    }

    @NonNull
    @Override
    public CouponAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_coupon_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.setData(couponItems.get(i));
    }

    @Override
    public int getItemCount() {
        return couponItems.size();
    }

    /**
     * This is an inner, non-static class, so onClick can read the enclosing adapter's couponItems
     * and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        AppCompatImageView iconIV;
        TextView rideTitleTV;
        TextView contentTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconIV = itemView.findViewById(R.id.couponIcon);
            rideTitleTV = itemView.findViewById(R.id.rideTitleTV);
            contentTV = itemView.findViewById(R.id.couponContentTV);

            rideTitleTV.setTypeface(MyApplication.openSansRegular);
            contentTV.setTypeface(MyApplication.openSansLight);

            itemView.setOnClickListener(this);
        }

        /**
         * Only the two text views are bound here; the icon view keeps whatever the layout gives
         * it.
         */
        private void setData(CouponItem item){
            rideTitleTV.setText(item.getCouponTitle());
            contentTV.setText(item.getCouponContent());
        }

        @Override
        public void onClick(View view) {
            // The item is looked up by its current adapter position at click time, and only its
            // code is passed on, not the whole item.
            CouponItem couponItem = couponItems.get(getAdapterPosition());
            listener.onClickPromo(couponItem.getCouponCode());
        }
    }
}
