/*
 * Binds WifiDevice objects to compact rows showing only title, IP, trust mark and device icon.
 * getView reuses rows through a ViewHolder stored as the row tag, colours text by trust and dims
 * devices that are not alive. It makes the whole row one click target, which reports "menu" with
 * the device rank to the activity through devicesFragmentOnClick.
 */
package com.mellevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellevan.android.MainActivity;
import com.mellevan.android.R;
import com.mellevan.android.device.DeviceIcons;
import com.mellevan.android.device.WifiDevice;

import java.util.ArrayList;

public class SimpleDeviceAdapter extends BaseDeviceAdapter {
    public final int titleColor;
    public final int defaultColor;
    public final int warnColor;

    /**
     * Colours are resolved once here; trusted rows use defaultColor and others use warnColor.
     */
    public SimpleDeviceAdapter(Context context, ArrayList<WifiDevice> devices, MainActivity activity) {
        this.activity = activity;
        this.context = context;
        this.devices = devices;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titleColor=context.getResources().getColor(R.color.itemTitle);
        defaultColor=context.getResources().getColor(R.color.itemDefault);
        warnColor=context.getResources().getColor(R.color.itemTitleWarn);
    }

    /**
     * Caches the row's child views at inflation so reused rows skip the lookups. clickLayout spans
     * the row and takes its clicks.
     */
    private static class ViewHolder {
        public LinearLayout rootLayout;
        public LinearLayout clickLayout;//Entire line make clickable
        public ImageView iconImage;     //Device icon
        public ImageView trustedImage;  //Trusted device
        public TextView titleText;      //Title
        public TextView line1Text;      //IP address

    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_device_item_simple, parent, false);
            holder = new ViewHolder();
            holder.rootLayout=convertView.findViewById(R.id.device_item);
            holder.clickLayout=convertView.findViewById(R.id.device_item_click);
            holder.iconImage=convertView.findViewById(R.id.device_item_icon);
            holder.trustedImage=convertView.findViewById(R.id.device_item_trusted);
            holder.titleText=convertView.findViewById(R.id.device_item_title);
            holder.line1Text=convertView.findViewById(R.id.device_item_line1);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        final WifiDevice dev = (WifiDevice) getItem(position);

        //Title
        label = "";
        // The title is used if non-empty, else the MAC, else an empty string. An exception from
        // the getters leaves label empty.
        try {
            if (dev.getTitle().length() > 0) {
                label = dev.getTitle();
            } else if (dev.getMac().length() > 0)
                label = dev.getMac();
        } catch (Exception e) {
        }
        holder.titleText.setText(label);
        // Trusted means exactly 1. For any other value, both the title and the IP line switch to
        // the warning colour and the trusted mark is hidden.
        if (dev.getTrusted()==1){
            holder.titleText.setTextColor(this.defaultColor);
            holder.line1Text.setTextColor(this.defaultColor);
            holder.trustedImage.setVisibility(View.VISIBLE);
        }
        else {
            holder.titleText.setTextColor(this.warnColor);
            holder.line1Text.setTextColor(this.warnColor);
            holder.trustedImage.setVisibility(View.GONE);
        }

        // IP address
        holder.line1Text.setText(dev.getIpString());

        //Device icon
        number = DeviceIcons.getDeviceIcon(dev.getType(),(dev.getTrusted()==1));
        // number is an adapter field reused here for the drawable resource id, and a value of 0 or
        // less sets no drawable.
        if (number>0)
            holder.iconImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, number));
        holder.iconImage.setTag(R.id.keyType,"icon");
        holder.iconImage.setTag(R.id.keyPosition,dev.getRank());
        // A device that is not alive fades its row to half opacity; a live one is reset to full
        // opacity.
        if (!dev.isAlive()) {
            holder.rootLayout.setAlpha(0.5f);
        } else {
            holder.rootLayout.setAlpha(1.0f);
        }

        // The plain tag holds the list position, while the click handler reads only the keyed
        // tags.
        holder.clickLayout.setTag(Integer.valueOf(position));
        holder.clickLayout.setTag(R.id.keyType,"menu");
        // keyPosition is dev.getRank(), not the list position. It is parsed back to an int when
        // the row is clicked.
        holder.clickLayout.setTag(R.id.keyPosition,dev.getRank());
        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyType = view.getTag(R.id.keyType).toString();
                int keyPos = Integer.parseInt(view.getTag(R.id.keyPosition).toString());
                devicesFragmentOnClick(keyType,keyPos);

            }
        });

        return convertView;

    }

    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Forwards a row click to the activity. Any Exception the activity throws is caught and
     * ignored.
     */
    public void devicesFragmentOnClick(String keyType, int keyPosition){
        try {
            activity.devicesFragmentOnClick(keyType,keyPosition);
        } catch (Exception e) {

        }

    }

}
