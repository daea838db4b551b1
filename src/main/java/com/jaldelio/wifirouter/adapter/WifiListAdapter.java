/*
 * Binds the networks of a scan to RecyclerView rows. onCreateViewHolder inflates a row and wraps
 * it in a ViewHolder. The holder caches the row's views, tags the row with itself and attaches the
 * current click listener. onBindViewHolder then fills those views from the WifiNetwork at that
 * position and formats the channel, signal and band text. The list is read in place, so changes to
 * it appear only after the adapter is notified.
 */
package com.jaldelio.wifirouter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.wifi.WifiNetwork;
import com.jaldelio.wifirouter.wifi.WifiUtils;

import java.util.ArrayList;

/** Lists the networks of a scan, one row each; a row's view carries its ViewHolder as its tag. */
public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<WifiNetwork> networks;
    /**
     * This listener is read when each ViewHolder is built, so it has to be set before rows are
     * created. Rows made earlier keep whatever listener was set at that time.
     */
    private View.OnClickListener itemClickListener;

    public WifiListAdapter(Context context, ArrayList<WifiNetwork> networks) {
        this.context = context;
        this.networks = networks;
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiNetwork network = networks.get(position);
        holder.icon.setImageResource(network.icon);
        holder.ssid.setText(network.ssid);
        holder.bssid.setText(network.bssid);
        holder.vendor.setText(network.vendor);
        holder.channel.setText("Channel " + network.channel);
        holder.distance.setText(network.distance);
        // Percent 70 with level "-65" shows as "70% (-65 dBm)".
        holder.percent.setText(network.percent + "% (" + network.level + " dBm)");
        // A frequency of 2437 shows as "2437 MHz, 2.4 GHz". Any value from 5000 up is labelled 5
        // GHz.
        holder.frequency.setText(network.frequency + " MHz, " + WifiUtils.getFrequencyBand(network.frequency));
        holder.security.setText(network.security);
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    /**
     * The class is non-static so that its constructor can read the adapter's click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView ssid, bssid, vendor, channel, distance, percent, frequency, security;

        ViewHolder(View view) {
            super(view);
            // The tag lets the shared click listener get from the clicked row back to its holder.
            view.setTag(this);
            view.setOnClickListener(itemClickListener);
            icon = view.findViewById(R.id.icon);
            ssid = view.findViewById(R.id.ssid);
            bssid = view.findViewById(R.id.bssid);
            vendor = view.findViewById(R.id.vendor);
            channel = view.findViewById(R.id.channel);
            distance = view.findViewById(R.id.distance);
            percent = view.findViewById(R.id.percent);
            frequency = view.findViewById(R.id.frequency);
            security = view.findViewById(R.id.security);
        }
    }
}
