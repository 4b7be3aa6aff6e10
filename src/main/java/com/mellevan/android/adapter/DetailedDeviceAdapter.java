/*
 * Binds a list of WifiDevice objects to detailed rows, one row per device in list order. getView
 * reuses rows through a ViewHolder kept as the row's tag, then fills in title, MAC, network name,
 * vendor, IP and offline time. It also dims devices that are not alive and picks colours and icons
 * by trust. Clicks on the title, icon and detail button carry a type string and the device rank in
 * view tags, and reach the activity's handler of the same name through devicesFragmentOnClick.
 */
package com.mellevan.android.adapter;

import android.content.Context;
import android.util.Log;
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

public class DetailedDeviceAdapter extends BaseDeviceAdapter {
    public final int titleColor;
    public final int warnColor;

    /**
     * Colour values are resolved once here, so getView only applies them.
     */
    public DetailedDeviceAdapter(Context context, ArrayList<WifiDevice> devices, MainActivity activity) {
        this.activity = activity;
        this.context = context;
        this.devices = devices;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titleColor=context.getResources().getColor(R.color.itemTitle);
        warnColor=context.getResources().getColor(R.color.itemTitleWarn);
    }

    /**
     * Holds the row's child views found once at inflation, so a reused row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public LinearLayout rootLayout;
        public ImageView iconImage;     //Device icon
        public ImageView trustedImage;  //Trusted device
        public ImageView detailButton;  //Button details
        public TextView titleText;      //Title
        public TextView macText;        //MAC address (if a title is used)
        public TextView netNameText;    //Device name in network
        public TextView line1Text;      //Vendor
        public TextView line2Text;      //IP address
        public TextView line3Text;      //Additional info


    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    /**
     * The id is just the position, so an item's id changes when the list changes order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_device_item, parent, false);
            holder = new ViewHolder();
            holder.rootLayout=convertView.findViewById(R.id.device_item);
            holder.iconImage=convertView.findViewById(R.id.device_item_icon);
            holder.trustedImage=convertView.findViewById(R.id.device_item_trusted);
            holder.detailButton=convertView.findViewById(R.id.device_item_btn_detail);
            holder.titleText=convertView.findViewById(R.id.device_item_title);
            holder.macText=convertView.findViewById(R.id.device_item_mac);
            holder.netNameText=convertView.findViewById(R.id.device_item_netname);
            holder.line1Text=convertView.findViewById(R.id.device_item_line1);
            holder.line2Text=convertView.findViewById(R.id.device_item_line2);
            holder.line3Text=convertView.findViewById(R.id.device_item_line3);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // label and number are adapter fields reused as scratch by the steps below, so each step
        // overwrites what the previous one left.
        final WifiDevice dev = (WifiDevice) getItem(position);

        boolean titleMenu=false;

        //Title
        label = "";
        // The title falls back to the MAC when the title is empty, and titleMenu records that the
        // real title was used. Any exception from the getters is swallowed and leaves label empty.
        try {
            if (dev.getTitle().length() > 0) {
                label = dev.getTitle();
                titleMenu=true;
            } else if (dev.getMac().length() > 0)
                label = dev.getMac();
        } catch (Exception e) {
        }
        holder.titleText.setText(label);
        holder.titleText.setTag(R.id.keyType, "title");
        // keyPosition carries dev.getRank(), not the list position. Each click handler turns it
        // back into an int with parseInt and passes it on together with its keyType.
        holder.titleText.setTag(R.id.keyPosition,dev.getRank());
        holder.titleText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyType = view.getTag(R.id.keyType).toString();
                int keyPos = Integer.parseInt(view.getTag(R.id.keyPosition).toString());
                devicesFragmentOnClick(keyType,keyPos);

            }
        });
        // Only a trusted value of exactly 1 counts as trusted. A value of 0 or any other value
        // gets the warning colour and hides the trusted mark.
        if (dev.getTrusted()==1){
            holder.trustedImage.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(this.titleColor);
        }
        else {
            holder.trustedImage.setVisibility(View.GONE);
            holder.titleText.setTextColor(this.warnColor);
        }

        // MAC address
        if (!(titleMenu && dev.getMac().length()>0)){
            holder.macText.setVisibility(View.GONE);
        }
        else{
            holder.macText.setText(dev.getMac());
            holder.macText.setVisibility(View.VISIBLE);
        }

        // Network name
        try {
            if (dev.getNetname().length() > 0) {
                holder.netNameText.setText(dev.getNetname());
                holder.netNameText.setVisibility(View.VISIBLE);
            }
            else{
                holder.netNameText.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }

        // Lookup vendor
        label = this.activity.lookupVendor(dev.getMac());
        // An empty vendor string from lookupVendor hides the vendor line.
        if (label.length() > 0) {
            holder.line1Text.setText(this.label);
            holder.line1Text.setVisibility(View.VISIBLE);
        }
        else
            holder.line1Text.setVisibility(View.GONE);

        Log.d("mojea" ,"item.getId()  "+dev.getId()+" item.isAlive() "+dev.isAlive());
        // IP address
        holder.line2Text.setText(dev.getIpString());
        // Offline time
        if (!dev.isAlive()){
            // Seconds since the device was last seen: current epoch seconds minus getUtimeLast.
            // Below 180 it shows seconds, below 7200 whole minutes, and otherwise whole hours. For
            // example, 150 gives "offline: 150 s", 600 gives "offline: 10 m" and 9000 gives
            // "offline: 2 h".
            number = (int) (System.currentTimeMillis() / 1000L) - dev.getUtimeLast();
            if (number < 180)
                holder.line3Text.setText("offline: " + number + " s");
            else if (number < 3600 * 2)
                holder.line3Text.setText("offline: " + number / 60 + " m");
            else
                holder.line3Text.setText("offline: " + number / 3600 + " h");

            holder.line3Text.setVisibility(View.VISIBLE);
        }
        else {
            holder.line3Text.setVisibility(View.GONE);
        }

        //Device icon
        number = DeviceIcons.getDeviceIcon(dev.getType(),(dev.getTrusted()==1));
        // The drawable is set only for a positive resource id from DeviceIcons.
        if (number>0)
            holder.iconImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, number));
        holder.iconImage.setTag(R.id.keyType,"icon");
        holder.iconImage.setTag(R.id.keyPosition,dev.getRank());
        holder.iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyType = view.getTag(R.id.keyType).toString();
                int keyPos = Integer.parseInt(view.getTag(R.id.keyPosition).toString());
                devicesFragmentOnClick(keyType,keyPos);

            }
        });

        // Devices that are not alive are drawn at half opacity; live ones are reset to full
        // opacity.
        if (!dev.isAlive()) {
            holder.rootLayout.setAlpha(0.5f);
        } else {
            holder.rootLayout.setAlpha(1.0f);
        }

        // The plain tag holds the list position. The click handler reads only the keyed tags, so
        // it reports the rank.
        holder.detailButton.setTag(Integer.valueOf(position));
        holder.detailButton.setTag(R.id.keyType,"menu");
        holder.detailButton.setTag(R.id.keyPosition,dev.getRank());
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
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
     * Forwards a click to the activity. Any Exception thrown by the activity's handler is caught
     * and ignored here.
     */
    public void devicesFragmentOnClick(String keyType, int keyPosition){
        try {
            activity.devicesFragmentOnClick(keyType,keyPosition);
        } catch (Exception e) {

        }

    }

}
