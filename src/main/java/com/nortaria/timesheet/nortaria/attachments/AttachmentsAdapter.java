/*
 * Shows attachments as cards. Images use a layout with a thumbnail, and every other attachment
 * uses a file layout that shows an extension. A card click goes to an AttachmentClickListener with
 * the item's id and attachment. The overflow menu sends edit and delete actions to an
 * ItemActionListener, and delete also removes the item from the list and animates the row out.
 * Each bind of an image starts an AsyncTask that decodes the thumbnail off the main thread, and
 * the image view's tag is used to drop results for rows rebound in the meantime. getItemViewType
 * and createHolder must agree on the codes 1 and 2.
 */
package com.nortaria.timesheet.nortaria.attachments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.AttachmentClickListener;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;

import java.text.DateFormat;
import java.util.List;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {

    private List<Attachment> items;
    private AttachmentClickListener clickListener;
    private ItemActionListener menuListener;

    public AttachmentsAdapter(AttachmentClickListener clickListener, ItemActionListener menuListener) {
        this.clickListener = clickListener;
        this.menuListener  = menuListener;
    }


    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns the attachment's own itemId for a valid position and 0 otherwise, so position 3
        // in a list of three gives 0.
        return (position >=0 && position <= items.size() - 1) ? items.get(position).getItemId() : 0;
    }

    public AttachmentViewHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        // Code 1 comes from getItemViewType for Image attachments, and any other code gets the
        // file layout.
        if (viewType == 1) {
            // Image view type
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item, parent, false);
        } else {
            // File view type
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item_file, parent, false);
        }

        AttachmentViewHolder pvh = new AttachmentViewHolder(v);
        return pvh;
    }


    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public void bindItem(final AttachmentViewHolder holder, final int position) {
        final Uri uri = items.get(position).getUri();
        holder.nameView.setText(items.get(position).getName());
        // Formats the millisecond date in the device locale's default date and time style.
        DateFormat df = DateFormat.getDateTimeInstance();
        String date = df.format(items.get(position).getDate());
        holder.dateView.setText(date);

        // Divides by 1024 twice with integer division. For 3,500,000 bytes this gives 3417 KB and
        // then 3 MB, shown as "3 MB •". For 800,000 bytes it gives 781 KB and 0 MB, so the KB
        // value is shown.
        long attachSize = items.get(position).getSize() / 1024;
        long sizeMB = attachSize / 1024;

        if (sizeMB >= 1) {
            holder.sizeView.setText(Long.toString(sizeMB) + " " + App.getInstance().getString(R.string.mb) +" \u2022 ");
        } else {
            holder.sizeView.setText(Long.toString(attachSize) + " " + App.getInstance().getString(R.string.kb) +" \u2022 ");
        }

        if (items.get(position).getType() == Attachment.AttachmentType.Image) {
            // The view's current width is passed with a height of 150 to the sampled decode.
            final int imageWidth = holder.imageView.getWidth();
            // The tag records which URI this view should show. The task checks it before setting
            // its bitmap, so a recycled view that now shows another attachment is not overwritten
            // by a late result.
            holder.imageView.setTag(uri);
            // Load image thumbnail to the imageView
            if (uri != null && uri != Uri.EMPTY) {

                class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {

                    @Override
                    protected Bitmap doInBackground(Uri... uris) {
                        // Runs on a background thread and asks for a bitmap sampled for imageWidth
                        // by 150.
                        Bitmap bmp = TimesheetUtils.decodeSampledBitmap(uris[0], imageWidth, 150);
                        return bmp;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // Stops here if the view has been bound to a different URI since this task
                        // started.
                        if (!uri.equals(holder.imageView.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            holder.imageView.setImageBitmap(bitmap);
                        } else {
                            // A null result from the decode clears the image.
                            holder.imageView.setImageURI(null);
                        }
                    }
                }

                new ImageLoadTask().execute(uri);

            } else {
                holder.imageView.setImageURI(null);
            }
        } else {
            // Non-image attachments show the upper-cased result of getLastSegment on the URI path
            // in the extension view.
            holder.extView.setText(TimesheetUtils.getLastSegment(items.get(position).getUri().getPath()).toUpperCase());
        }

        CardView cv = (CardView) holder.itemView.findViewById(R.id.a_cardView);

        // This uses the holder's current adapter position at click time, and ignores a holder no
        // longer bound to an item.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                     int pos = holder.getAdapterPosition();
                     if (pos == RecyclerView.NO_POSITION) {
                         return;
                     }
                     clickListener.onItemPicked(getItemId(pos), items.get(pos));
                }
        });

        // Initialize dropdowm menu for entries
        FrameLayout fr = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
        fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored on the menu icon inside the clicked frame.
                View v = view.findViewById(R.id.a_menu);
                PopupMenu menu = new PopupMenu(view.getContext(), v);
                menu.getMenuInflater().inflate(R.menu.attachment_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Edit passes the attachment to the listener and leaves the list
                        // unchanged.
                        if (item.getItemId() == R.id.action_edit) {
                            Attachment att = items.get(position);
                            menuListener.onItemAction(position, item.getItemId(), att);
                        } else if (item.getItemId() == R.id.action_delete) {
                            // Delete first removes the item from the list, then notifies the
                            // removal so the row animates out, then tells the listener with the
                            // removed attachment. Because setItems keeps the caller's list
                            // reference, the removal also shows in the caller's list.
                            if (position >=0 && position <= items.size()-1) {
                                Attachment att = items.remove(position);
                                AttachmentsAdapter.this.notifyItemRemoved(position);
                                menuListener.onItemAction(position, item.getItemId(), att);
                            }
                        }
                        // Returns true for any menu item, which marks the click as handled.
                        return true;
                    }
                });

                menu.show();
            }
        });
    }


    public void setItems(List<Attachment> items) {
        this.items = items;
        // Replaces the list reference and redraws all rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Difference between Image and File
        if (items.get(position).getType() == Attachment.AttachmentType.Image) {
            // 1 and 2 are the codes createHolder uses to choose the image or the file layout.
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public AttachmentsAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /* start viewholder class */
    public static class AttachmentViewHolder extends BaseViewHolder {

        public TextView nameView;
        public TextView dateView;
        public TextView sizeView;
        public ImageView imageView;
        public TextView extView;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.a_name);
            dateView = (TextView) itemView.findViewById(R.id.a_date);
            sizeView = (TextView) itemView.findViewById(R.id.a_size);

            // Check if there is an image in the layout
            if (itemView.findViewById(R.id.aImage) != null) {
                imageView = (ImageView) itemView.findViewById(R.id.aImage);
            } else {
                extView = (TextView) itemView.findViewById(R.id.aExt);
            }
        }
    }
    /* end viewholder class */

}
