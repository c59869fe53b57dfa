package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phones show one account per page; tablets show up to MAX_VISIBLE_ACCOUNTS accounts side by side
 * on each page.
 */
class LoginPagerAdapter extends PagerAdapter {

    private final Context _context;
    private final PagerItemSelected listener;
    private static final int MAX_VISIBLE_ACCOUNTS = 6;

    private int pageCount;
    private List<UserAccountObject> accounts;
    private final boolean isTablet;
    private final int recommendedPadding;
    private final int accountsMargin;
    private final int tabletAccountWidth;

    LoginPagerAdapter(Context context, List<UserAccountObject> accounts, PagerItemSelected listener) {
        this._context = context;
        this.accounts = accounts;

        this.listener = listener;

        Resources resources = context.getResources();

        isTablet = resources.getBoolean(R.bool.tablet);

        recommendedPadding = resources.getDimensionPixelSize(R.dimen.recommended_padding);
        int fullScreenWidth = LayoutUtils.getScreenWidth();

        accountsMargin = resources.getDimensionPixelSize(R.dimen.accounts_margin);
        // Splits the screen width across six accounts after the outer padding and two margins per
        // account; for example 1280 - 2*32 - 12*8 = 1120, which gives 1120/6 = 186 px each.
        tabletAccountWidth = (fullScreenWidth - 2 * recommendedPadding - 2 * MAX_VISIBLE_ACCOUNTS * accountsMargin) / MAX_VISIBLE_ACCOUNTS;

        calculatePages(accounts);
    }

    private void calculatePages(List<UserAccountObject> accounts) {

        if (isTablet) {

            //if residual is not equal 0, it mean that we have not full last page.
            int residual = accounts.size() % MAX_VISIBLE_ACCOUNTS == 0 ? 0 : 1;
            pageCount = accounts.size() / MAX_VISIBLE_ACCOUNTS + residual;

        } else {
            pageCount = accounts.size();
        }
    }

    void setAccounts(List<UserAccountObject> accounts) {
        // setAccounts copies the list again, so the adapter never shares the caller's list.
        this.accounts = new ArrayList<>(accounts);
        calculatePages(this.accounts);
    }

    @Override
    public int getCount() {
        return pageCount ;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = null;
        //If is Tablet we will create a horizontal linear layout and populate with users
        if (isTablet) {
            itemView = createAccountGrid(position, inflater);
        } else {
            itemView = createAccountView(container, position, inflater);
        }

        // On phones the tag records the page position and its account for getItemPosition.
        if (isTablet) {
            itemView.setTag(position);
        } else {
            itemView.setTag(Pair.create(position, accounts.get(position)));
        }
        container.addView(itemView);
        return itemView;
    }


    //Method used to create and populate an additional ViewGroup to manually handle the accounts on tablet
    private View createAccountGrid(int position, LayoutInflater inflater) {
        LinearLayout container = new LinearLayout(_context);
        //Index of the first account on this page
        int rowPosition = position * MAX_VISIBLE_ACCOUNTS;

        //Calculate how many accounts remain after this page
        int remainingAccountsToPopulate = accounts.size() - (position + 1) * MAX_VISIBLE_ACCOUNTS;
        //If more accounts follow this page, it holds a full row of 6
        int itemIndex = remainingAccountsToPopulate > 0 ? MAX_VISIBLE_ACCOUNTS : accounts.size() % MAX_VISIBLE_ACCOUNTS;
        // A remainder of 0 means the last page is full and holds six accounts.
        itemIndex = itemIndex == 0 ? MAX_VISIBLE_ACCOUNTS : itemIndex;

        //Calculate the Next account index
        int nextAccountIndex = rowPosition + itemIndex;

        RelativeLayout.LayoutParams linearLayoutParams;
        linearLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(linearLayoutParams);
        container.setPadding(recommendedPadding, recommendedPadding, recommendedPadding, recommendedPadding);

        for (int i = rowPosition; i < nextAccountIndex; i++) {
            View childView = createAccountView(container, i, inflater);
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                    tabletAccountWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            itemLayoutParams.setMargins(accountsMargin, 0, accountsMargin, 0);
            childView.setLayoutParams(itemLayoutParams);
            container.addView(childView);
        }
        return container;
    }

    //Method used to create and populate the ViewGroup with its corresponding user data
    private View createAccountView(ViewGroup parent, final int position, LayoutInflater inflater) {

        View account = inflater.inflate(R.layout.single_user_fragment, parent, false);

        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the account index into the list, not the page index, including
                // on tablet grids.
                listener.onItemSelected(position);
            }
        });

        UserAccountObject nextItem = accounts.get(position);

        TextView usernameTv = (TextView) account.findViewById(R.id.single_user_username_tv);
        usernameTv.setText(nextItem.getName());

        String user_avatar = nextItem.getUrlUserAvatar();
        ImageView avatarIv = (ImageView) account.findViewById(R.id.single_user_avatar_iv);
        //If we have a vaild URL to get the avatar from, search it on AppUtils AVATARS hashmap
        if (user_avatar != null && !user_avatar.endsWith("/null")) {
            if (AppUtils.AVATARS.containsKey(user_avatar)) {
                avatarIv.setImageResource(AppUtils.AVATARS.get(user_avatar));
            } else {
                avatarIv.setImageResource(R.drawable.log_in_avatar_00);
            }
        } else {
            avatarIv.setImageResource(R.drawable.log_in_avatar_00);
        }
        return account;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ItvLog.v("LoginPagerAdapter", "destroyed");
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Phone pages still showing the same account at the same position keep their views; everything else
        // (including tablet pages holding several accounts) is recreated.
        if (!isTablet) {
            if (object instanceof View) {
                View view = (View)object;
                Object tag = view.getTag();
                if (tag instanceof Pair) {
                    Pair<?, ?> page = (Pair<?, ?>) tag;
                    int pagePosition = (Integer) page.first;
                    if (pagePosition < accounts.size() && accounts.get(pagePosition) == page.second) {
                        return POSITION_UNCHANGED;
                    }
                }
            }
        }
        // POSITION_NONE forces the pager to rebuild the page after notifyDataSetChanged.
        return POSITION_NONE;
    }
}
