package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.List;

public class RegularStripeViewHolder extends StripeViewHolder {

    public final AppCompatTextView title;
    private final View headerView;
    private final Group headerGroup;
    private final AppCompatImageView headerImage;
    private final AppCompatTextView headerText;
    private final AppCompatTextView showAll;

    private StripeAdapter.OnSeeAllClickListener seeAllClickListener;
    private final ColorStateList titleColorSelector;
    private final int titleColorNonSelectable;
    private final int recyclerItemOffset;
    private final int recyclerViewOffset;
    private boolean disableViewOffset;

    public RegularStripeViewHolder(View itemView, int type, String noResults, Promise.Holder hopes, StripeAdapter.OnSeeAllClickListener seeAllClickListener, boolean disableViewOffset) {
        super(itemView, type, noResults, hopes);

        title = itemView.findViewById(R.id.vod_expanded_single_gallery_title);

        headerView = itemView.findViewById(R.id.regular_stripe_header_view);
        headerGroup = itemView.findViewById(R.id.regular_stripe_header_group);

        headerImage = itemView.findViewById(R.id.regular_stripe_header_image);
        headerText = itemView.findViewById(R.id.regular_stripe_header_text);

        showAll = itemView.findViewById(R.id.show_all);

        this.seeAllClickListener = seeAllClickListener;

        Resources resources = context.getResources();
        titleColorSelector = ContextCompat.getColorStateList(context, R.color.stripes_title_color_selector);
        titleColorNonSelectable = resources.getColor(R.color.stripes_title_color);
        recyclerItemOffset = resources.getDimensionPixelSize(R.dimen.stripe_items_offset);
        recyclerViewOffset = resources.getDimensionPixelSize(R.dimen.stripe_margin_left);
        this.disableViewOffset = disableViewOffset;

        ViewGroup.LayoutParams headerParams = headerView.getLayoutParams();

        headerParams.width = AppUtils.getStripePosterWidthHeight(context, 16, 2).first;

        headerView.setLayoutParams(headerParams);

        ConstraintLayout.LayoutParams headerImageParams = (ConstraintLayout.LayoutParams) headerImage.getLayoutParams();

        headerImageParams.width = headerParams.width / 2;

        int imageMargin = headerImageParams.width / 2;
        headerImageParams.setMargins(imageMargin, imageMargin, imageMargin, 0);

        headerImage.setLayoutParams(headerImageParams);

        final int recyclerElevation = resources.getDimensionPixelSize(R.dimen.stripe_header_elevation);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.canScrollHorizontally(-1))
                    setHeaderItemsElevation(recyclerElevation);
                else
                    setHeaderItemsElevation(0);
            }
        });

        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.stripe_items_offset));
    }

    private void setHeaderItemsElevation(int elevation) {
        ViewCompat.setElevation(headerImage, elevation);
        ViewCompat.setElevation(headerText, elevation);
        ViewCompat.setElevation(headerView, elevation);
    }

    private void changeShowAllVisibility(int visibility, @NonNull final Stripe stripe) {
        showAll.setVisibility(visibility);

        if (seeAllClickListener != null) {
            final View.OnClickListener onClickListener = (visibility == View.VISIBLE ? view -> seeAllClickListener.onSeeAll(stripe) : null);

            title.setOnClickListener(onClickListener);
            showAll.setOnClickListener(onClickListener);
            headerView.setOnClickListener(onClickListener);
        }

        if (title.hasOnClickListeners())
            title.setTextColor(titleColorSelector);
        else
            title.setTextColor(titleColorNonSelectable);
    }

    @Override
    public void bind(final Stripe stripe, final RecyclerAdapter<CommonInfo> recyclerAdapter, int position) {
        changeShowAllVisibility(View.GONE, stripe);

        super.bind(stripe, recyclerAdapter, position);

        title.setVisibility(stripe.isTitleShown() || errorTextView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        title.setText(stripe.getTitle());

        String buttonTitle = stripe.button.getTitle();

        if (!TextUtils.isEmpty(buttonTitle))
            showAll.setText(buttonTitle);
        else
            showAll.setText(R.string.show_all);

        int offset;
        if (stripe.header.isHeaderItemPresented) {
            headerGroup.setVisibility(View.VISIBLE);
            headerText.setText(stripe.header.getTitle());

            final char unicode = stripe.header.svgId;
            if (unicode != '\u0000')
                headerImage.setImageDrawable(new TextDrawable(context, unicode));
            else
                headerImage.setVisibility(View.GONE);

            offset = recyclerItemOffset;
        } else {
            headerGroup.setVisibility(View.GONE);
            offset = recyclerViewOffset;
        }

        if (!disableViewOffset)
            ViewCompat.setPaddingRelative(recyclerView, offset, recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    @Override
    void updateVisibility(List<CommonInfo> data) {
        super.updateVisibility(data);
        int visibility = View.GONE;
        switch (stripe.button.visibility) {
            case SHOWN:
                visibility = View.VISIBLE;
                break;
            case CONDITIONAL:
                if (data.size() > stripe.maxItems) {
                    visibility = View.VISIBLE;
                }
                break;
        }
        if (data.isEmpty()) {
            changeShowAllVisibility(View.GONE, stripe);
            title.setVisibility(View.VISIBLE);
        } else {
            changeShowAllVisibility(visibility, stripe);
        }
    }

    @Override
    public void unbind() {
        changeShowAllVisibility(View.GONE, stripe);
        super.unbind();
    }
}
