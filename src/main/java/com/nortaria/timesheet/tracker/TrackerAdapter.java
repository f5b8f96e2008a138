/*
 * Shows TrackerItem rows in a RecyclerView in three view types: kind 1 header rows, running shift
 * rows and stopped shift rows. setItems supplies the list. bindHolder fills each holder, and a tap
 * on a shift row flips it between running and stopped, saves the change through TrackerQueries and
 * notifies itemClickListener. A running row hands its hours view to its item, so the item can
 * update the elapsed text through setTimerText. Employee photos are decoded on an AsyncTask, and a
 * tag on the image view drops results that arrive after the holder was rebound.
 */
package com.nortaria.timesheet.tracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.shift_types.ShiftType;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess", "unchecked"})

/**
 * TrackerAdapter.java
 * the current shifts recycler view
 */

public class TrackerAdapter
	extends RecyclerView.Adapter
	implements ItemTouchAdapter {

	// Used to inflate layouts, read formats and colours, and tint icons.
	private Activity activity;
	// Null until setItems is called; getItemCount then reports 0.
	private List<TrackerItem> items;
	// Called for header taps and after a shift row is toggled.
	private ItemClickListener itemClickListener;
	// Called when the menu button frame of a running row is tapped.
	private ItemActionListener itemActionListener;

	public TrackerAdapter(Activity pActivity, ItemClickListener pClickListener,
	                      ItemActionListener pActionListener) {
		activity = pActivity;
		itemClickListener = pClickListener;
		itemActionListener = pActionListener;
	}

	// Always returns false, so no move is reported as done.
	@Override
	public boolean onItemMove(int i, int i1) {
		return false;
	}

	@Override
	public int getItemCount() { return (items != null) ? items.size() : 0; }

	// Kind 1 gives type 1; any other kind gives 2 when running and 3 when stopped.
	@Override
	public int getItemViewType(int position) {
		if (items == null) {
			return 1;
		} else {
			return (items.get(position).getKind() == 1) ?
				1 : (items.get(position).isRunning()) ? 2 : 3;
		}
	}

	// tracker_item is inflated first and replaced for types 2 and 3, so type 1 and any other value
	// use it.
	public TrackerViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.tracker_item, parent, false);
		if (viewType == 2) {
			view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.tracker_shift_item_running, parent, false);
		} else if (viewType == 3) {
			view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.tracker_shift_item, parent, false);
		}
		TrackerViewHolder holder = new TrackerViewHolder(view, activity);
		return holder;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((TrackerViewHolder) holder, position);
	}

	@SuppressWarnings("unchecked")
	public void bindHolder(final TrackerViewHolder holder, final int position) {
		final TrackerItem item = items.get(position);

		// Header rows set only the name and a click handler, then return before the shift and
		// photo code runs.
		if (item.getKind() == 1) {
			holder.nameView.setText(item.getHeaderName());
			holder.backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time, because the one passed to bindHolder can
					// be stale after items move.
					int position = holder.getAdapterPosition();
					itemClickListener.onItemClick(position, 0, items.get(position));
				}
			});
			return;
		} else {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The running flag flips first. Starting sets the start time to now and clears
					// the comment, both on the item and through TrackerQueries. Stopping resets
					// the item's shift details. The new running state is then saved and the
					// listener receives the item.
					int position = holder.getAdapterPosition();
					boolean wasRunning = item.isRunning();
					item.setRunning(!wasRunning);
					if (item.isRunning()) {
						item.startTimer();
						new TrackerQueries().updateStartTime(item.getStartTime(), item.getEmployeeId());
						item.clearComment();
						new TrackerQueries().clearComment(item.getEmployeeId());
					} else {
						item.clear();
					}
					notifyItemChanged(position);
					new TrackerQueries().updateRunning(item.isRunning(), item.getEmployeeId());
					itemClickListener.onItemClick(position, 0, item);
				}
			});
		}
		// Without a person imageUri stays null, so the default icon is shown.
		Uri imageUri = null;
		if (item.getEmployee().getPerson() != null) {
			holder.nameView.setText(item.getEmployee().getPerson().getName());
			imageUri = item.getEmployee().getPerson().getPhotoUri();
		}

		// Shift details are bound only for kind 2 items that are running.
		if (item.getKind() == 2 && item.isRunning()) {
			// Elapsed time is now minus the start time in milliseconds; for example, a start 90
			// minutes ago gives 5,400,000, formatted by PeriodUtils.formatElapsed.
			long elapsed = Calendar.getInstance().getTimeInMillis() -
				item.getStartTime();
			holder.hoursView.setText(PeriodUtils.formatElapsed(elapsed));
			item.setTimerView(holder.hoursView);
			// Both views start hidden and are shown only when they get text, because a recycled
			// holder may still show the previous row's state.
			holder.shiftTypeView.setVisibility(View.GONE);
			holder.commentView.setVisibility(View.GONE);

			ShiftType shiftType;
			String text = "";
			if ((shiftType = item.getShiftType()) != null) {
				String time = DateFormat.getTimeFormat(activity)
						.format(shiftType.getStartTime());
				text = shiftType.getName() + " " + time;

				// The time type colour keeps its red, green and blue but gets alpha 60 of 255;
				// pure red 255,0,0 becomes a faint red background.
				int c = shiftType.getTimeType().getColor();
				int red = Color.red(c);
				int green = Color.green(c);
				int blue = Color.blue(c);
				holder.backLayout.setBackgroundColor(Color.argb(60, red, green, blue));
			} else {
				holder.backLayout.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(activity));
			}
			String project;
			// projectName must not be null here; TrackerItem.clear sets it to "" for that reason.
			// A project is joined after the shift name and time with ", ", or stands alone.
			if ((project = item.getProjectName()).isEmpty() == false) {
				text += (text.isEmpty()) ? "" : ", ";
				text += project;
			}

			if (text.isEmpty() == false) {
				holder.shiftTypeView.setText(text);
				holder.shiftTypeView.setVisibility(View.VISIBLE);
			}

			// The "since" line is the short date and the time of the start, separated by a space.
			String date = DateFormat.getDateFormat(activity)
					.format(item.getStartTime()) + " ";
			date += DateFormat.getTimeFormat(activity)
					.format(item.getStartTime());
			holder.sinceView.setText(activity.getString(R.string.since) + " " + date);

			if (item.getComment().isEmpty() == false) {
				holder.commentView.setText(item.getComment());
				holder.commentView.setVisibility(View.VISIBLE);
			}

			final ImageButton button = (ImageButton) holder.itemView.findViewById(R.id.shift_menu_button);
			TimesheetUtils.tintImageIcon(holder.itemView.getContext(), button);

			final FrameLayout buttonFrame = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
			// Layouts without the button frame get no handler; the range check discards taps whose
			// position is no longer valid.
			if (buttonFrame != null) {
				buttonFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int position = holder.getAdapterPosition();
						if (position >= 0 && position <= items.size() - 1) {
							itemActionListener.onItemAction(position, 0, item);
						}
					}
				});
			}
		}

		// Uri.EMPTY is compared by reference and treated the same as no photo.
		if (imageUri != null && imageUri != Uri.EMPTY) {
			final Uri requestedUri = imageUri;
			// The tag records which photo this holder expects; showBitmap compares against it so a
			// slow load for a row that was recycled does not overwrite the new row's image.
			holder.photoView.setTag(requestedUri);
			holder.photoView.setImageResource(R.drawable.ic_person_black_24px);
			TimesheetUtils.tintImageIcon(activity, holder.photoView);
			class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
				/**
				 * Decodes a bitmap sampled for 100 by 100 pixels; any failure returns null, which
				 * shows the default icon.
				 */
				protected Bitmap loadBitmap(String... uri) {
					Bitmap bitmap = null;
					try {
						bitmap = TimesheetUtils.decodeSampledBitmap(Uri.parse(uri[0]), 100,
							100);
					} catch (Exception e) {
						// an unreadable photo falls back to the default icon
					}
					return bitmap;
				}

				protected void showBitmap(Bitmap bitmap) {
					if (!requestedUri.equals(holder.photoView.getTag())) {
						return;
					}
					if (bitmap != null) {
						try {
							holder.photoView.setImageBitmap(bitmap);
						} catch (Exception e) {
							holder.photoView.setImageURI(null);
							holder.photoView.setImageResource(R.drawable.ic_person_black_24px);
							TimesheetUtils.tintImageIcon(activity, holder.photoView);
						}
					} else {
						holder.photoView.setImageURI(null);
						holder.photoView.setImageResource(R.drawable.ic_person_black_24px);
						TimesheetUtils.tintImageIcon(activity, holder.photoView);
					}
					super.onPostExecute(bitmap);
				}

				@Override
				protected Bitmap doInBackground(String... uri) {
					return loadBitmap(uri);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					showBitmap(bitmap);
				}
			}

			new ImageLoadTask().execute(imageUri.toString());
		} else {
			// Clearing the tag also makes any load still pending for this holder discard its
			// result.
			holder.photoView.setTag(null);
			holder.photoView.setImageURI(null);
			holder.photoView.setImageResource(R.drawable.ic_person_black_24px);
			TimesheetUtils.tintImageIcon(activity, holder.photoView);
		}
	}

	@Override
	public void onItemClear() {

	}

	@Override
	public void onItemDismiss(int startPosition, int numPositions) {

	}

	// Keeps the given list itself and redraws every row.
	public void setItems(List<TrackerItem> anItems) {
		items = anItems;
		notifyDataSetChanged();
	}

	// Looks up all row views once per holder; findViewById gives null for an id the inflated
	// layout lacks, so which fields are usable depends on the view type.
	public static class TrackerViewHolder
		extends BaseViewHolder
		implements Swipeable {

		public TextView nameView;
		public ImageView photoView;
		public TextView shiftTypeView;
		public TextView commentView;
		public TextView sinceView;
		public TextView hoursView;
		public CardView cardView;
		public RelativeLayout backLayout;
		private Activity activity;

		TrackerViewHolder(View itemView, Activity anActivity) {
			super(itemView);

			activity = anActivity;
			nameView = (TextView) itemView.findViewById(R.id.name);
			photoView = (ImageView) itemView.findViewById(R.id.photo);
			shiftTypeView = (TextView) itemView.findViewById(R.id.shift_type);
			commentView = (TextView) itemView.findViewById(R.id.comment);
			sinceView = (TextView) itemView.findViewById(R.id.since);
			hoursView = (TextView) itemView.findViewById(R.id.hours);
			cardView = (CardView) itemView.findViewById(R.id.name_cardView);
			backLayout = (RelativeLayout) itemView.findViewById(R.id.back);
		}

		@Override
		public void onItemSelected() {

		}

		@Override
		public void onItemClear() {

		}
	}

	// Returns the same list passed to setItems, or null before that.
	public List<TrackerItem> getItems() {
		return items;
	}
}
