/*
 * Feeds a gender Spinner from a fixed list of three items: a placeholder prompt and two choices,
 * each with a code, a localized title and an icon resource. The closed spinner shows only the
 * title. The open list shows the icon for real choices and draws the placeholder in a lighter font
 * without an icon. Callers read the chosen item's code through getId.
 */
package com.elsarix.lamjingbacab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

import java.util.ArrayList;
import java.util.List;

public class GenderSpinnerAdapter extends ArrayAdapter {

    /**
     * Order sets positions: position 0 is the prompt with an empty code and icon 0, position 1 has
     * code "m" and position 2 has code "f".
     */
    List<GenderItem> dataList = new ArrayList<>();
    Context context;

    public GenderSpinnerAdapter(Context context) {
        // No items are passed to ArrayAdapter itself, so getCount and both view methods read
        // dataList instead.
        super(context, R.layout.layout_spinner_item, R.id.spinnerTitleTV);
        dataList.add(new GenderSpinnerAdapter.GenderItem("", context.getString(R.string.select_gender), 0));
        dataList.add(new GenderSpinnerAdapter.GenderItem("m", context.getString(R.string.male), R.drawable.ic_male_24));
        dataList.add(new GenderSpinnerAdapter.GenderItem("f", context.getString(R.string.female), R.drawable.ic_female_24));
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // A new view is inflated on every call; convertView is not reused.
        View view = layoutInflater.inflate(R.layout.layout_gender_text, parent, false);

        TextView textView = view.findViewById(R.id.spinnerTitleTV);
        textView.setTypeface(MyApplication.openSansRegular);
        textView.setText(dataList.get(position).getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.layout_spinner_item, parent, false);

        TextView textView = view.findViewById(R.id.spinnerTitleTV);
        AppCompatImageView iconImageView = view.findViewById(R.id.spinnerIconIV);

        GenderSpinnerAdapter.GenderItem item = dataList.get(position);
        // An empty code marks the placeholder, which gets the light font and a hidden icon, while
        // real choices show their drawable.
        if (item.getId().length() > 0) {
            textView.setTypeface(MyApplication.openSansRegular);
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(item.getIconResource());
        } else {
            textView.setTypeface(MyApplication.openSansLight);
            iconImageView.setVisibility(View.GONE);
        }

        textView.setText(item.getTitle());
        return view;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    /**
     * Returns the code stored at a position, e.g. position 2 gives "f" and position 0 gives the
     * placeholder's empty code.
     */
    public String getId(int position) {
        return dataList.get(position).getId();
    }

    class GenderItem {
        private String id, title;
        private int iconResource;

        public GenderItem(String id, String title, int iconResource) {
            this.id = id;
            this.title = title;
            this.iconResource = iconResource;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconResource() {
            return iconResource;
        }
    }
}
