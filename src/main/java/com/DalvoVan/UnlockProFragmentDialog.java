/*
 * Shows a full-width, transparent, frameless upgrade popup. Inside it, a ViewPager pages through
 * three slide fragments with a fanned rotation effect. Each slide pads itself to centre the popup
 * and shows the price from the static SkuDetails along with a buy label picked at random in
 * onCreate. The slide buttons post "close_dialog" or "buy" messages to a static handler that
 * points back at the current dialog. The handler dismisses the dialog and, for "buy", calls the
 * host's OnBuyNowClickListener; a close without a purchase click reaches the host as
 * onUnlockPopupClosed from onDestroy.
 */
package com.DalvoVan;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.DalvoVan.Controls.FragmentStatePagerAdapter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.util.Random;

public class UnlockProFragmentDialog extends DialogFragment {
    private UnlockProPagerAdapter mAdapter;
    /**
     * Static so that every SlideFragment reads the same details without a reference to the dialog.
     * It must be set through setProDetails before the slides reach onActivityCreated; while it is
     * null, the price text keeps whatever the layout holds.
     */
    public static SkuDetails proDetails;
    /**
     * Shared by all slides and replaced with a new handler each time a dialog reaches
     * onActivityCreated, so button messages go to the newest dialog.
     */
    private static myMsgHandler msgHandler;
    OnBuyNowClickListener onBuyClickListener;
    OnPopupClosedListener onPopupClosedListener;
    /**
     * Static so the slides and the static handler can read the label. The same string is passed to
     * onBuyNowClick, which tells the host which label the user tapped.
     */
    static String btnText;
    /**
     * Set to true by the handler before the "buy" dismissal, so that onDestroy does not also
     * report a plain close.
     */
    Boolean buyBtnClicked;

    public interface OnBuyNowClickListener {
        void onBuyNowClick(String btnText);
    }
    public interface OnPopupClosedListener {
        void onUnlockPopupClosed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts fail at attach time with a message naming the host, rather than at the first
        // click or close.
        try {
            onBuyClickListener = (OnBuyNowClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnBuyNowClickListener");
        }
        try {
            onPopupClosedListener = (OnPopupClosedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPopupClosedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks each of the three labels with equal chance on every creation; for example,
        // nextInt(3) returning 2 gives "Upgrade".
        Random random = new Random();
        String[] btnTextArray = new String[] {"Buy Now", "Unlock", "Upgrade"};
        int num = random.nextInt(btnTextArray.length);
        btnText = btnTextArray[num];

        buyBtnClicked = false;

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_DalvoVan_Dialog);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Restores the transparent background, which onSaveInstanceState turns white.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
    public void setProDetails(SkuDetails proDetails) {
        this.proDetails = proDetails;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unlock_pro, root);
        return view;
    }

    Window mWindow;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The new handler holds this instance until onDestroy clears it, provided the handler has
        // not been replaced by then.
        msgHandler = new myMsgHandler(this);

        mWindow = getDialog().getWindow();

        if (mWindow != null) {
            // Set dialog size and transparent background
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // Spans the window across the display width; each slide then adds side padding so the
            // visible card sits in the middle.
            lp.width = Math.round(getActivity().getWindowManager().getDefaultDisplay().getWidth());
            mWindow.setAttributes(lp);
            mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = getView();
        if (view != null) {
            ViewPager viewPager = ((ViewPager) view.findViewById(R.id.unlock_pro_viewpager));
            // Keeps one page on each side alive; with three pages, showing the middle one keeps
            // all three.
            viewPager.setOffscreenPageLimit(1);
            viewPager.removeAllViews();
            // The adapter is built only once per instance and uses the child fragment manager, so
            // the slide fragments belong to this dialog.
            if (mAdapter == null)
                mAdapter = new UnlockProPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Passing true draws pages from last to first, so where fanned pages overlap, the
            // lower-index page ends up on top.
            viewPager.setPageTransformer(true, new FanPageTransformer());
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWindow != null)
            mWindow.setBackgroundDrawableResource(android.R.color.white);
        // Because getItemPosition returns POSITION_NONE, this makes the ViewPager treat every
        // current page as removed.
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped after a purchase click, so the host gets either onBuyNowClick or
        // onUnlockPopupClosed for one dismissal, never both. Skipped too when a configuration
        // change recreates the dialog, which stays shown.
        if (!buyBtnClicked && !getActivity().isChangingConfigurations())
            onPopupClosedListener.onUnlockPopupClosed();
        // The static handler lets go of this dialog, and with it of the activity.
        if (msgHandler != null && msgHandler.fragment == this) msgHandler.fragment = null;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        //Log an IllegalStateException instead of letting it crash the app.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.e(UnlockProFragmentDialog.class.toString(), e.toString());
        }
    }

    private class UnlockProPagerAdapter extends FragmentStatePagerAdapter {
        UnlockProPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return SlideFragment.newInstance(position);
        }
        @Override
        public int getCount() { return 3; } //3 slides
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes each notifyDataSetChanged drop all
            // pages instead of keeping any in place.
            return POSITION_NONE;
        }
        @Override
        public String getTag(int position) {
            // Gives a fixed name to each of the three positions; any other position gets "-".
            switch (position) {
                case 0:
                    return "First Slide";
                case 1:
                    return "Second Slide";
                case 2:
                    return "Third Slide";
                default:
                    return "-";
            }
        }
    }

    public static class SlideFragment extends Fragment {
        int position;
        public static SlideFragment newInstance(int position) {
            SlideFragment slideFrag = new SlideFragment();
            // The position lives only in this field; onCreateView picks the slide layout from it.
            slideFrag.position = position;
            return slideFrag;
        }
        @Override
        public void onStart() {
            super.onStart();
            setRetainInstance(false);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = null;
            int id = 0;
            // Positions 0 to 2 map to the three slide layouts. Any other position leaves id at 0,
            // so the method returns a null view and the page stays empty.
            switch (position) {
                case 0:
                    id = R.layout.unlock_pro_slide1;
                    break;
                case 1:
                    id = R.layout.unlock_pro_slide2;
                    break;
                case 2:
                    id = R.layout.unlock_pro_slide3;
                    break;
            }
            if (id != 0)
                view = inflater.inflate(id, container, false);
            return view;
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //Set popup margins
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float width = size.x;
            float height = size.y;

            int paddingX = getResources().getDimensionPixelSize(R.dimen.unlock_popup_padding_x);
            int paddingY = getResources().getDimensionPixelSize(R.dimen.unlock_popup_padding_y);

            float popWidth = getResources().getDimensionPixelSize(R.dimen.unlock_popup_width);
            float popHeight = getResources().getDimensionPixelSize(R.dimen.unlock_popup_height);

            // Centres the card and never lets it come closer to the edge than the padding. For
            // example, a display width of 1080 and a popup width of 900 give floor(180 / 2) = 90,
            // which is kept if paddingX is smaller; a display narrower than the popup gives a
            // negative value, which is replaced by paddingX.
            float popX = (int)Math.floor((width - popWidth) / 2);
            popX = (int)Math.max(paddingX, popX);

            float popY = (int)Math.floor((height - popHeight) / 2);
            popY = (int)Math.max(paddingY, popY);

            View view = getView();
            if (view != null) {
                view.setPadding((int)popX, (int)popY, (int)popX, (int)popY);

                if (proDetails != null) {
                    String price = "Price: " + proDetails.getPrice();
                    // Subscriptions get a period suffix after the price, such as "/month";
                    // one-time purchases show the price alone.
                    if (proDetails.getType().equals(BillingClient.SkuType.SUBS))
                        price += subscriptionPeriodString(proDetails.getSubscriptionPeriod());
                    ((TextView) view.findViewById(R.id.price)).setText(price);
                }

                ((Button) view.findViewById(R.id.buy_btn)).setText(btnText);

                // Clicks go through the static handler as messages, since this static nested
                // fragment has no reference to its dialog. The message is handled later, on the
                // looper of the thread that created the handler.
                view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle() ;
                        args.putString("action", "close_dialog");
                        Message msg = new Message();
                        msg.setData(args);
                        msgHandler.sendMessage(msg);
                    }
                });
                view.findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle() ;
                        args.putString("action", "buy");
                        Message msg = new Message();
                        msg.setData(args);
                        msgHandler.sendMessage(msg);
                    }
                });
            }
        }
        @Override
        public void onResume() {
            super.onResume();
        }
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
        }

        /**
         * Maps a subscription period string to a suffix; for example, "P3M" gives "/3 months". Any
         * period not listed gives an empty suffix, so only the price is shown.
         */
        private String subscriptionPeriodString(String period) {
            switch (period) {
                case "P1M":
                    return "/month";
                case "P3M":
                    return "/3 months";
                case "P6M":
                    return "/6 months";
                case "P1Y":
                    return "/year";
            }
            return "";
        }
    }

    private static class myMsgHandler extends Handler {
        private UnlockProFragmentDialog fragment;
        myMsgHandler(UnlockProFragmentDialog frag) {
            fragment = frag;
        }
        @Override
        public void handleMessage(Message msg) {
            Bundle args = msg.getData();
            // Drops the message if the dialog has been destroyed or has no Dialog, or if the
            // bundle carries no action; this can happen when a click lands after teardown.
            if (fragment == null) return;
            if (fragment.getDialog() == null) return;
            if (!args.containsKey("action")) return;
            String action = args.getString("action");

            if (action == null) return;

            if (action.equals("close_dialog"))
                fragment.getDialog().dismiss();

            if (action.equals("buy")) {
                // The flag is set before dismissing, and the listener is called after, so that the
                // dismissal's onDestroy sees the purchase and skips onUnlockPopupClosed.
                fragment.buyBtnClicked = true;
                fragment.getDialog().dismiss();
                fragment.onBuyClickListener.onBuyNowClick(btnText);
            }

            args.clear();
        }
    };

    public class FanPageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View page, float position) {
            // Pages beyond one step are hidden. For a page between -1 and 1, the page turns 20
            // degrees per step and shifts a sixth of its width in the same direction. It also
            // moves down by an eighth of its height per step on either side. For example, at -0.5
            // a page turns -10 degrees, moves left by width/12 and moves down by height/16; at 0.5
            // it mirrors this to the right, also moving down by height/16.
            if (position < -1)
                { page.setAlpha(0); page.setRotation(0); }
            else if (position <= 0)
                { page.setAlpha(1); page.setRotation(20*position); page.setTranslationX(page.getWidth()*position/6); page.setTranslationY(-page.getHeight()*position/8); }
            else if (position <= 1)
                { page.setAlpha(1); page.setRotation(20*position); page.setTranslationX(page.getWidth()*position/6); page.setTranslationY(page.getHeight()*position/8); }
            else
                { page.setRotation(0); page.setAlpha(0); }
        }
    }

}
