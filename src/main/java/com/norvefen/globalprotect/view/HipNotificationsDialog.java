/*
 * Shows a list of (gateway name, HTML) pairs from G.gatewayMan.getStatusItems() in a ViewPager,
 * one WebView page per pair, with a row of dots marking the current page and a text line naming
 * its gateway. onCreateView reads the list and installs the adapter. onStart sizes the window and
 * calls updatePager, which matches the dots, separator and gateway text to the list and queues a
 * delayed refreshLayout. acceptEvent reloads the list on refresh events and calls updatePager only
 * when the content changed and a view exists. onPageSelected keeps currentPage, the gateway text
 * and the dot colors in step while swiping.
 */
package com.norvefen.globalprotect.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.util.List;

/**
 * Dialog to display HIP notifications.
 */
public class HipNotificationsDialog extends BaseDialogFragment implements ViewPager.OnPageChangeListener{
    /**
     * Index of the shown page; updatePager clamps it to the last page when the list shrinks, and
     * resets it to 0 through onPageSelected when one page or none is left.
     */
    private int currentPage = 0;
    private ViewPager pager;
    private LinearLayout dotLayout;
    private TextView gatewayText;
    /**
     * Each pair holds the gateway name in first and the page HTML in second. The adapter reads
     * this field directly, so replacing it must be followed by notifyDataSetChanged, which
     * updatePager does.
     */
    private List<Pair<String, String>> hipNotifications;
    /**
     * Keeps at most one delayed refreshLayout queued; updatePager sets it when posting and
     * refreshLayout clears it when it runs.
     */
    private boolean refreshPending = false;
    /**
     * Each dot's tag records its color, so onPageSelected can tell which dots need repainting
     * without inspecting drawables.
     */
    private static final String greenTag = "green";
    private static final String greyTag = "grey";

    public HipNotificationsDialog() {
    }

    // Compare two HIP notification list. Return true if they contain the same
    // set of content and gateway name.
    private boolean areNotificationsEqual(List<Pair<String, String>> current, List<Pair<String, String>> updated) {
        // Null on either side counts as unequal, even when both lists are null.
        if (current == null || updated == null) {
            return false;
        }

        // The same list instance is equal to itself without a per-item check.
        if (current == updated) {
            return true;
        }

        if (current.size() != updated.size()) {
            return false;
        }

        // The comparison is positional, so the same pairs in a different order count as a change.
        for (int i = 0; i < current.size(); ++i) {
            if (!(current.get(i).first.equals(updated.get(i).first)) ||
                    !(current.get(i).second.equals(updated.get(i).second))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drawable and tag are set together; onPageSelected relies on the tag matching the image.
     */
    private void setDotState(ImageView dot, boolean currentPage) {
        if (currentPage) {
            dot.setImageResource(R.drawable.green_dot);
            dot.setTag(greenTag);
        } else {
            dot.setImageResource(R.drawable.grey_dot);
            dot.setTag(greyTag);
        }
    }

    private void setDotMargins(ImageView circle) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins in LayoutParams are pixels, so each dot gets 16 px on the left and right.
        layoutParams.setMargins(16, 0, 16, 0);
        circle.setLayoutParams(layoutParams);
    }

    /**
     * A page at or past the end of the list yields no gateway and hides the text. INVISIBLE keeps
     * its space in the layout, so the dialog does not jump.
     */
    private void showGatewayText(int page) {
        String gateway = null;
        if (page < hipNotifications.size()) {
            gateway = hipNotifications.get(page).first;
        }

        if (StringUtils.isNullOrEmpty(gateway)) {
            gatewayText.setVisibility(View.INVISIBLE);
        } else {
            gatewayText.setVisibility(View.VISIBLE);
            gatewayText.setText(gateway);
        }
    }

    // Refresh the UI of dots and gateway text.
    private void refreshLayout() {
        // Cleared before the early returns so a later updatePager can queue a new refresh even
        // when this one did nothing.
        refreshPending = false;
        if (!isVisible()) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        Log.DEBUG("GPI:HipNotificationsDlg: Refresh layout.");
        dotLayout.invalidate();
        view.invalidate();
    }

    // Called to update the HIP notification pager.
    private void updatePager() {
        Log.DEBUG("GPI:HipNotificationsDlg: updatePager.");
        // updatePager is only reached from onStart or from acceptEvent after a getView() check, so
        // view is used below without a null test.
        View view = getView();

        PagerAdapter adapter = pager.getAdapter();
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page and not just the
        // count.
        adapter.notifyDataSetChanged();

        int pages = hipNotifications.size();
        if (pages > 1) {
            // Example: on page index 3 when the list drops to 3 pages, currentPage becomes 2.
            if (currentPage >= pages) {
                currentPage = pages - 1;
            }

            showGatewayText(currentPage);

            dotLayout.setVisibility(View.VISIBLE);
            View separator = view.findViewById(R.id.separator);
            separator.setVisibility(View.VISIBLE);

            // The dot row starts with the layout's dots and is grown with grey dots or trimmed
            // from the end to match the page count.
            int dots = dotLayout.getChildCount();
            if (pages > dots) {
                for (int i = dots; i < pages; ++i) {
                    ImageView circle = new ImageView(activity);
                    setDotState(circle, false);
                    setDotMargins(circle);

                    dotLayout.addView(circle);
                }
            } else if (pages < dots) {
                int numDotRemoved = dots - pages;
                // Trimming can remove the green dot. Example: 5 dots, 3 pages, currentPage clamped
                // from 4 to 2: dots 3 and 4 are removed and dot 2 is painted green.
                dotLayout.removeViews(pages, numDotRemoved);

                ImageView currentDot = (ImageView)dotLayout.getChildAt(currentPage);
                setDotState(currentDot, true);
            }
        } else {
            // Selects page 0 (currentPage and the green dot), so the dots are right if pages return.
            onPageSelected(0);
            dotLayout.setVisibility(View.INVISIBLE);
            View separator = view.findViewById(R.id.separator);
            separator.setVisibility(View.INVISIBLE);

            // Exactly one page shows its own gateway; an empty list shows the
            // notifications_dismissed text.
            if (pages == 1) {
                showGatewayText(0);
            } else {
                gatewayText.setVisibility(View.VISIBLE);
                gatewayText.setText(R.string.notifications_dismissed);
            }
        }

        // A Handler created here posts to the calling thread's looper; refreshLayout redraws the
        // dot row and dialog 1200 ms later.
        if (!refreshPending) {
            refreshPending = true;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            }, 1200);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Being cancelable lets back or an outside tap reach onCancel, which submits the event
        // like the close button.
        setCancelable(true);
        View view = inflater.inflate(R.layout.hip_pager, container, false);
        View btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        // The list must be set before the adapter is attached, because getCount reads it.
        hipNotifications = G.gatewayMan.getStatusItems();
        pager = view.findViewById(R.id.pager);
        pager.setAdapter(new HipPagerAdapter(activity));
        pager.addOnPageChangeListener(this);

        dotLayout = view.findViewById(R.id.dotLayout);
        gatewayText = view.findViewById(R.id.tvGateway);
        // Dots from the layout get their starting tags (first green, second grey) and the same
        // margins as dots added later. Null checks allow layouts without them.
        ImageView firstDot = view.findViewById(R.id.dot1);
        if (firstDot != null) {
            firstDot.setTag(greenTag);
            setDotMargins(firstDot);
        }

        ImageView secondDot = view.findViewById(R.id.dot2);
        if (secondDot != null) {
            secondDot.setTag(greyTag);
            setDotMargins(secondDot);
        }

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Also called by updatePager with 0, which resets the page index and the dot colors when
        // one page or none remains.
        currentPage = position;
        showGatewayText(position);

        for (int i = 0; i < dotLayout.getChildCount(); ++i) {
            ImageView child = (ImageView)dotLayout.getChildAt(i);
            if (child == null) continue;

            // Only dots whose tag disagrees with their wanted color are repainted.
            if (i != position && greenTag.equals(child.getTag())) {
                child.setTag(greyTag);
                child.setImageResource(R.drawable.grey_dot);
            } else if (i == position && child.getTag().equals(greyTag)) {
                child.setTag(greenTag);
                child.setImageResource(R.drawable.green_dot);
            }
        }
    }

    @Override
    public boolean acceptEvent(int viewState, GPEvent e) {
        Log.DEBUG("GPI:HipNotificationsDlg: handleGPEvent");

        // event is the request this dialog was shown for. If it was already consumed, the dialog
        // marks itself handled and asks gpControl to pull a new view instead of updating.
        GPEvent pending = event;
        if (pending != null && pending.isConsumed()) {
            Log.DEBUG("GPI:HipNotificationsDlg: request was cancelled!");
            markHandled();
            G.gpControl.requestViewPull();
            return true;
        }

        // Only id 315 events reload the list. Without a view the pager is not touched; onStart
        // calls updatePager anyway.
        if (e != null && e.getId() == GPEvent.EVT_GPA_REFRESH_HIP_NOTIFICATIONS) {
            List<Pair<String, String>> new_list = G.gatewayMan.getStatusItems();
            if (!areNotificationsEqual(hipNotifications, new_list)) {
                Log.DEBUG("GPI:HipNotificationsDlg: hip notification changed.");
                hipNotifications = new_list;
                if (getView() != null) {
                    updatePager();
                }
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.DEBUG("GPI:HipNotificationsDlg: onStart.");
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The window takes 4/5 of each screen dimension; for example, 1080x1920 pixels gives
        // 864x1536.
        getDialog().getWindow().setLayout(4 * width / 5, 4 * height / 5);
        updatePager();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel and the close button both end the dialog through submitEvent.
        submitEvent();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (R.id.btnClose == viewId) {
            submitEvent();
        }
    }

    /**
     * Page count and HTML come straight from the outer dialog's hipNotifications, so the adapter
     * holds no copy of the list.
     */
    public class HipPagerAdapter extends PagerAdapter {
        private Context context;

        public HipPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object can be null because instantiateItem returns null when building a page
            // fails.
            if (object != null) {
                container.removeView((View)object);
            }
        }

        @Override
        public int getCount() {
            return HipNotificationsDialog.this.hipNotifications.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt on notifyDataSetChanged, so changed HTML shows even when the
            // count stays the same.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                View content = LayoutInflater.from(context).inflate(R.layout.hip_page, container, false);

                WebView webview = content.findViewById(R.id.wvMessage);
                WebSettings settings = webview.getSettings();
                settings.setBuiltInZoomControls(true);

                // The pair's second element is loaded as the page's HTML.
                webview.loadData(HipNotificationsDialog.this.hipNotifications.get(position).second, "text/html", "utf-8");
                container.addView(content);

                return content;
            } catch (Exception ex) {
                Log.ERROR("GPI:HipNotificationsDlg: exception: " + ex.getStackTrace());
                return null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the test.
            return view == object;
        }
    }
}
