/*
 * Binds a list of app entries to rows showing a name, a description and an icon, and opens the
 * store page of an entry's package when its row is tapped. The hosting activity is kept so it can
 * start that view intent. Items arrive through setItems, which also refreshes the whole list.
 */
package com.nortaria.timesheet.nortaria.apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;

import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    private List<AppItem> items;
    private Activity activity;


    public AppsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // This is zero until setItems has been called, so the RecyclerView can be shown before
        // data arrives.
        return (items != null) ? items.size() : 0;
    }


    public AppViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nortaria_app_item, parent, false);
        AppViewHolder pvh = new AppViewHolder(v);
        return pvh;
    }


    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bindItem(holder, position);
    }


    public void bindItem(AppViewHolder holder, final int position) {
        final AppItem item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.descriptionView.setText(item.getDescription());
        try {
            Uri uri = Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/drawable/" + item.getImageName());
            holder.iconView.setImageURI(uri);
        } catch (Exception ignored) {
        }

        // Click event:
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = item.getPackageName();
                try {
                    // Opens the Play Store details page for the package with ACTION_VIEW, and a
                    // failure to start it, such as no app handling the intent, is silently
                    // dropped.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                } catch (Exception ignored) {
                }
            }
        });
    }


    public void setItems(List<AppItem> items) {
        this.items = items;
        // Redraws every row, since no finer change information is passed in.
        notifyDataSetChanged();
    }

    @Override
    public AppsAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /* start viewholder class */
    public static class AppViewHolder extends BaseViewHolder {

        public TextView nameView;
        public TextView descriptionView;
        public ImageView iconView;
        public RelativeLayout container;

        AppViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            iconView = (ImageView) itemView.findViewById(R.id.img);
            // Clicks are set on this container rather than on the whole item view.
            container = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }
    }
    /* end viewholder class */

}
