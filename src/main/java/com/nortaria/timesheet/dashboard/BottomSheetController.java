/*
 * Drives a dashboard bottom sheet that can be collapsed or expanded and that holds two tabs,
 * paycheck (tag 1) and timesheet (tag 2). The collapsed flag is changed by the arrow and by the
 * sheet's own state callbacks. Each change goes through updateSheetState, which moves the sheet
 * and then redraws the header from the last intent passed to updateHeader. loadBottomFragment puts
 * the paycheck fragment in place at once and keeps the timesheet fragment and its arguments as a
 * pending update. That update is inserted only when the timesheet tab is next selected, and
 * showTimesheetContainer ends its loading state.
 */
package com.nortaria.timesheet.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class BottomSheetController {

    private Fragment host;
    private boolean collapsed;
    private boolean sheetHidden;
    private TimesheetFragment contentFragment;
    private Bundle fragmentArgs;
    /**
     * Set by loadBottomFragment and cleared after the stored timesheet fragment is inserted on the
     * first selection of tab 2.
     */
    private boolean pendingUpdate;
    /**
     * Holds the tag of the selected tab, 1 or 2. It stays 0 until a tab is selected or
     * loadBottomFragment runs, and 0 is treated like 2 wherever the containers are switched.
     */
    private int currentTab;
    private int bottomMargin;

    /**
     * Last intent given to updateHeader, reused whenever the sheet state changes. It is null until
     * updateHeader is first called.
     */
    Intent intent;

    public BottomSheetController(Fragment host, boolean sheetHidden, boolean collapsed) {

        this.host = host;

        final NestedScrollView bottomSheet = (NestedScrollView) host.getActivity().findViewById(R.id.bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

        final RecyclerView recyclerView = host.getActivity().findViewById(R.id.rv);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

        bottomMargin = params.bottomMargin;

        final ImageView arrow = (ImageView) host.getActivity().findViewById(R.id.imgArrow);

        this.sheetHidden = sheetHidden;
        this.collapsed = collapsed;

        // A sheet that starts hidden gives its space back, so the list's bottom margin is dropped
        // to 0.
        if (sheetHidden) {
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
            recyclerView.setLayoutParams(params);
        }

        // Applies the starting state before the callback is attached. Since the intent is still
        // null here, updateHeader only switches visibility and leaves the header texts as they
        // are.
        updateSheetState(behavior, arrow);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Once hidden, the sheet is removed from layout and the list loses its bottom
                // margin. Nothing in this class shows it again.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
                    recyclerView.setLayoutParams(params);

                    bottomSheet.setVisibility(View.GONE);
                    BottomSheetController.this.sheetHidden = true;

                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Drags that settle in a state keep the flag in step with the sheet, so the
                    // arrow icon and header match what is on screen.
                    BottomSheetController.this.collapsed = true;
                    updateSheetState(behavior, arrow);

                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    BottomSheetController.this.collapsed = false;
                    updateSheetState(behavior, arrow);
                }
            }

            @Override
            public void onSlide(View view, float slideOffset) {

            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between collapsed and expanded.
                BottomSheetController.this.collapsed = !BottomSheetController.this.collapsed;
                updateSheetState(behavior, arrow);
            }
        });

        final TabLayout tabLayout = (TabLayout) host.getActivity().findViewById(R.id.tab_layout);

        // The tags set here are the values cast back to int in onTabSelected, so they must stay
        // Integer.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.
                newTab().setText(host.getString(R.string.paycheck)).setTag(Integer.valueOf(1)));

        tabLayout.addTab(tabLayout.
                newTab().setText(host.getString(R.string.timesheet)).setTag(Integer.valueOf(2)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = (int) tab.getTag();

                // The timesheet fragment saved by loadBottomFragment is inserted only now, with
                // the progress bar showing until showTimesheetContainer hides it.
                if (pendingUpdate && currentTab == 2) { // timesheet tab
                    // show progress bar
                    final ProgressBar progress = host.getActivity().findViewById(R.id.progress);
                    progress.setVisibility(View.VISIBLE);

                    // update timesheet view
                    fragmentArgs.putBoolean("updateBottomSheet", true);
                    contentFragment.setArguments(fragmentArgs);
                    insertFragment(contentFragment);

                    pendingUpdate = false;
                }

                final FrameLayout container = host.getActivity().findViewById(R.id.fragment_container_bottom);
                final FrameLayout container1 = host.getActivity().findViewById(R.id.fragment_container_bottom1);
                // Tab 1 shows the paycheck container and any other tab shows the timesheet
                // container, matching where insertFragment puts each fragment.
                if (currentTab == 1) {
                    container.setVisibility(View.VISIBLE);
                    container1.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.GONE);
                    container1.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        bottomSheet.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(host.getActivity()));

        final RelativeLayout title = (RelativeLayout) host.getActivity().findViewById(R.id.bottom_title);
        // In night mode the title bar takes the card colour as well, so it blends with the sheet.
        if (TimesheetUtils.isNightMode(host.getActivity()))
            title.setBackgroundColor(TimesheetUtils.getCardBackgroundColor(host.getActivity()));

    }

    /**
     * The arrow points down when the sheet is expanded and up when it is collapsed. The header is
     * refreshed each time from the stored intent.
     */
    private void updateSheetState(BottomSheetBehavior behavior, ImageView arrow) {
        if (!collapsed) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24px);
        } else {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            arrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24px);
        }

        updateHeader(intent);
    }

    private void insertFragment(Fragment fragment) {
        try {
            FragmentTransaction ft = host.getFragmentManager().beginTransaction();
            // fragment open transition
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // BottomFragment instances go into the paycheck container and any other fragment goes
            // into the timesheet container. Failures are logged rather than thrown.
            if (fragment instanceof BottomFragment)
                ft.replace(R.id.fragment_container_bottom, fragment);
            else
                ft.replace(R.id.fragment_container_bottom1, fragment);
            ft.commit();
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("Dashboard.insertFragment", ex);
        }
    }

    /**
     * The intent is stored first so later state changes can redraw from it. Collapsed, the header
     * shows the net pay from "_netPay" (0 if missing). Expanded, it shows the pay period from
     * "startDate" and "endDate" along with the tabs.
     */
    public void updateHeader(Intent intent) {

        this.intent = intent;

        final TextView title = (TextView) host.getActivity().findViewById(R.id.title);
        final TextView subTitle = (TextView) host.getActivity().findViewById(R.id.subTitle);

        final TabLayout tabLayout = (TabLayout) host.getActivity().findViewById(R.id.tab_layout);
        final TextView txtPeriod = (TextView) host.getActivity().findViewById(R.id.pay_period);

        if (isCollapsed()) {
            title.setText(host.getActivity().getString(R.string.net_pay));
            // A null intent leaves the previous subtitle text in place.
            if (intent != null)
                subTitle.setText(new Money(intent.getLongExtra("_netPay", 0)).format());
            title.setVisibility(View.VISIBLE);
            subTitle.setVisibility(View.VISIBLE);

            tabLayout.setVisibility(View.GONE);
        } else {

            if (intent != null) {
                txtPeriod
                        .setText(PeriodUtils.formatDateRange(host.getActivity(),
                                intent.getLongExtra("startDate", 0),
                                intent.getLongExtra("endDate", 0)));
            }

            title.setVisibility(View.GONE);
            subTitle.setVisibility(View.GONE);

            tabLayout.setVisibility(View.VISIBLE);

            final ProgressBar progress = host.getActivity().findViewById(R.id.progress);
            progress.setVisibility(View.GONE);

            final FrameLayout container = host.getActivity().findViewById(R.id.fragment_container_bottom);
            final FrameLayout container1 = host.getActivity().findViewById(R.id.fragment_container_bottom1);
            // This repeats the tab-to-container mapping so that expanding the sheet shows the
            // container for the current tab.
            if (currentTab == 1) {
                container.setVisibility(View.VISIBLE);
                container1.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.GONE);
                container1.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both containers are hidden and the progress bar is shown while the paycheck fragment is
     * inserted. The timesheet fragment waits in contentFragment until its tab is chosen.
     */
    public void loadBottomFragment(final BottomFragment fragment,
                                   final TimesheetFragment content,
                                   final Bundle args) {
        contentFragment = content;
        fragmentArgs = args;
        pendingUpdate = true;

        // The work runs later on this thread's looper and is skipped if host.getActivity() is null by then.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (host.getActivity() != null) {
                    final ProgressBar progress = host.getActivity().findViewById(R.id.progress);
                    progress.setVisibility(View.VISIBLE);

                    final FrameLayout container = host.getActivity().findViewById(R.id.fragment_container_bottom);
                    container.setVisibility(View.GONE);
                    final FrameLayout container1 = host.getActivity().findViewById(R.id.fragment_container_bottom1);
                    container1.setVisibility(View.GONE);

                    args.putBoolean("updateBottomSheet", true);
                    fragment.setArguments(args);
                    insertFragment(fragment);

                    TabLayout tabLayout = host.getActivity().findViewById(R.id.tab_layout);
                    TabLayout.Tab tab = tabLayout.getTabAt(0);
                    // Selecting a tab that is already selected reaches only the empty
                    // onTabReselected, so currentTab is also set directly below.
                    if (tab != null)
                        tab.select();

                    currentTab = 1;
                }
            }
        });
    }

    public boolean isSheetHidden() {
        return sheetHidden;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Ends the loading state that begins when the timesheet tab is selected with a pending update.
     * The paycheck container is left as it is.
     */
    public void showTimesheetContainer() {
        final ProgressBar progress = host.getActivity().findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        final FrameLayout container1 = host.getActivity().findViewById(R.id.fragment_container_bottom1);
        container1.setVisibility(View.VISIBLE);
    }
}
