/*
 * Adapts a list of emergency contacts to RecyclerView rows showing name, number and an
 * always-share switch. The owning activity fills it through addItem. Each row's switch writes the
 * contact back through the adapter's own PreferenceManager with the new status.
 */
package com.elsarix.lamjingbacab.views.AddEmeContact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Kept in display order; the positions RecyclerView passes to onBindViewHolder index straight
     * into this list.
     */
    private List<ContactItems> dataList = new ArrayList<>();
    PreferenceManager preferenceManager;

    public ContactListAdapter(Context mContext){
        this.mContext = mContext;
        // Builds a separate PreferenceManager from the given context, used only by the switch
        // handler.
        this.preferenceManager = new PreferenceManager(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contacts, parent, false));
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, final int position) {
        ContactItems contactItem = dataList.get(position);
        holder.setData(contactItem);
    }

    /**
     * Appends without calling any notify method of RecyclerView.Adapter.
     */
    public void addItem(ContactItems items) {
        dataList.add(items);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView ContactName;
        TextView ContactNumber;
        TextView AlwaysShare;
        Switch AlwaysShareSwitch;

        public ViewHolder( View itemView) {
            super(itemView);
            ContactName =  itemView.findViewById(R.id.contactName);
            ContactNumber =  itemView.findViewById(R.id.contactNumber);
            AlwaysShare =  itemView.findViewById(R.id.alwaysShare);
            AlwaysShareSwitch =  itemView.findViewById(R.id.alwaysShareSwitch);
            // The listener is set once per holder and looks up the contact with getAdapterPosition
            // at the moment of the toggle, so a recycled row stores whichever contact it currently
            // shows, with isChecked as its status.
            AlwaysShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                       if(isChecked){
                           preferenceManager.addItem(new ContactItems(dataList.get(getAdapterPosition()).name,dataList.get(getAdapterPosition()).number,true));
                       }else{
                           preferenceManager.addItem(new ContactItems(dataList.get(getAdapterPosition()).name,dataList.get(getAdapterPosition()).number,false));
                       }
                }
            });

            ContactName.setTypeface(MyApplication.openSansRegular);
            ContactNumber.setTypeface(MyApplication.openSansRegular);
            AlwaysShare.setTypeface(MyApplication.openSansLight);

        }

        public void setData(ContactItems data) {
            ContactName.setText(data.name);
            ContactNumber.setText(data.number);
            // Because the listener is registered in the constructor, setChecked here also invokes
            // it whenever the bound status differs from the switch's current state, which calls
            // preferenceManager.addItem from inside binding.
            if(data.status)
            AlwaysShareSwitch.setChecked(true);
            else {
                AlwaysShareSwitch.setChecked(false);
            }
        }
    }

}
