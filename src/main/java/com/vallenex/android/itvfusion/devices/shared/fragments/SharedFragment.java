package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the various elements of the {@link com.vallenex.android.itvfusion.devices.shared.SharedMain}
 */
public abstract class SharedFragment<C> extends Fragment implements Promise.Hopeful {
    public static final String ACTIONBAR_NO_TITLE = "ACTIONBAR_NO_TITLE";
    public static final String SAVED_SHARED_FRAGMENT_STATE_KEY = "saved_shared_fragment_state";

    private static final String TAG = SharedFragment.class.getSimpleName();

    private List<? extends C> parentList;
    protected C parentObject;

    private CharSequence actionBarTitle = ACTIONBAR_NO_TITLE;

    private boolean addAnalyticsNavigationEvents = false;

    // The view transition data variables
    private float animationStartLeft;
    private float animationStartTop;
    private int animationItemWidth;
    private int animationItemHeight;
    private boolean isSharedElementAnimated;

    // When a playback screen is open, is it in full screen mode?
    protected boolean isFullScreenPlayback = false;

    protected final ItvEdgeManager edgeManager;
    protected final SessionDataManager sessionDataManager;
    protected final ParentalControlManager parentalControlManager;
    protected final SearchDataManager searchDataManager;
    protected final AnalyticsDataManager analyticsDataManager;
    protected final UsersDataManager usersDataManager;
    protected final EpgDataManager epgDataManager;
    protected final VodCategoriesManager vodCategoriesManager;
    protected final VodStorefrontManager vodStorefrontManager;
    protected final RecordingsDataManager_v3 recordingsDataManager;
    protected final MXRecommendationManager mxRecommendationManager;

    final protected Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    protected ManagerHolder managers;

    private Bundle mBundle = new Bundle();
    private boolean mTitleAndLogoDisabled;

    protected SharedFragment() {
        final ItvSession instance = ItvSession.getInstance();

        this.edgeManager = instance.getEdgeManager();
        this.sessionDataManager = instance.getSessionData();
        this.parentalControlManager = instance.getParental();
        this.searchDataManager = instance.getSearchManager();
        this.analyticsDataManager = instance.getAnalytics();
        this.usersDataManager = instance.getUsers();
        this.epgDataManager = instance.getEpg();
        this.vodCategoriesManager = instance.getVodCategoriesManager();
        this.vodStorefrontManager = instance.getVodStorefrontManager();
        this.recordingsDataManager = instance.getRecordings_v3();
        this.mxRecommendationManager = instance.getMxRecommendations();
    }

    // =============== Fragment management and instantiation methods ==========================

    /**
     * A factory method to create a fragment of the specified type, with a root data object and
     * transition starting coordinates
     *
     * @param type      the type of fragment to instantiate
     * @param parent    the root data object to be passed to the instantiated fragment
     * @param firstView the view from which the fragment is triggered, in the old fragment view tree
     * @return the newly created (and not yet initialized) fragment
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newInstance(Class<T> type, K parent, View firstView) {
        // Returns null instead of throwing when the type has no accessible no-argument
        // constructor; callers must check the result.
        T sharedFragment = null;
        try {
            sharedFragment = SharedFragment.newInstance(type);
            sharedFragment.setRootObject(parent);
            // Records the trigger view's screen position now, before the old view tree is
            // replaced, so the entry animation can start from it.
            sharedFragment.setSharedElementFromOldFragment(firstView);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        }
        return sharedFragment;
    }

    /**
     * A factory method to create a fragment of the specified type, with a root data object
     *
     * @param type   the type of fragment to instantiate
     * @param parent the root data object to be passed to the instantiated fragment
     * @return the newly created (and not yet initialized) fragment
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newInstance(Class<T> type, K parent) {
        T sharedFragment = null;
        try {
            sharedFragment = SharedFragment.newInstance(type);
            sharedFragment.setRootObject(parent);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        }
        return sharedFragment;
    }

    /**
     * A factory method to create a fragment of the specified type, with a root data list
     *
     * @param type the type of fragment to instantiate
     * @param list the root data list to be passed to the instantiated fragment
     * @return the newly created (and not yet initialized) fragment
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newListInstance(Class<T> type, List<K> list) {
        T sharedFragment = null;
        try {
            sharedFragment = SharedFragment.newInstance(type);
            sharedFragment.setRootList(list);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + type.getSimpleName() + " failed. " + e.toString());
        }
        return sharedFragment;
    }

    /**
     * Instantiates the given type through its no-argument constructor.
     *
     * @param type the type of the fragment to instantiate
     * @return the created fragment
     * @throws java.lang.InstantiationException if the type cannot be instantiated
     * @throws IllegalAccessException           if the constructor is not accessible
     */
    protected static <T> T newInstance(Class<T> type) throws java.lang.InstantiationException, IllegalAccessException {
        // Class.newInstance needs a public no-argument constructor; subclasses must provide one.
        return type.newInstance();
    }

    /**
     * Set the data for a root list fragment.
     *
     * @param parentList the list to use
     */
    @SuppressWarnings("unchecked")
    protected void setRootList(List<? extends C> parentList) {
        // Clearing the object first keeps getParentObject from returning a stale object after
        // switching to list mode; setRootObject sets it again afterwards.
        this.parentObject = null;
        this.parentList = parentList;
    }

    /**
     * Set the data for a root object fragment.
     *
     * @param parent the root object
     */
    public final void setRootObject(C parent) {
        // A root object is stored as a one-element list too, so list-based code and state saving
        // (onSaveInstanceState) see it.
        List<C> parentList = new ArrayList<>(1);
        parentList.add(parent);

        setRootList(parentList);

        this.parentObject = parent;
    }

    /**
     * Set the start point from which this fragment will animate from, to fill the screen.
     *
     * @param firstView the view from where the fragment is triggered
     */
    protected final void setSharedElementFromOldFragment(View firstView) {
        // A null view leaves isSharedElementAnimated false, so the fragment appears without the
        // shared element animation.
        if (firstView != null) {
            isSharedElementAnimated = true;

            int[] firstListItemLocation = new int[2];

            firstView.getLocationOnScreen(firstListItemLocation);

            animationStartLeft = firstListItemLocation[0];
            animationStartTop = firstListItemLocation[1];
            animationItemWidth = firstView.getWidth();
            animationItemHeight = firstView.getHeight();
        }
    }

    /**
     * @return this fragment's root data list
     */
    public List<C> getParentList() {
        // Unchecked cast; setRootList accepts List<? extends C>, so callers must only read from
        // the returned list, not add other C types to it.
        return (List<C>) parentList;
    }

    /**
     * An explicit root object wins; otherwise a one-element list is treated as the root object. A
     * list of zero or several items yields null.
     */
    public C getParentObject() {
        if (parentObject != null) {
            return parentObject;
        }

        if (parentList != null && parentList.size() == 1) {
            return parentList.get(0);
        }

        return null;
    }

    /**
     * @return {@code true} if the fragment has been created using an old fragment's view
     */
    public final boolean isSharedElementAnimated() {
        return isSharedElementAnimated;
    }

    public <O extends SharedFragment<C>> O setActionBarTitle(CharSequence title) {
        this.actionBarTitle = title;
        return (O) this;
    }


    protected SharedMain getMainActivity() throws FragmentDetachedException {
        if (getActivity() == null) {
            throw new FragmentDetachedException("Fragment is detached!");
        }

        return ((SharedMain) getActivity());
    }

    /**
     * Enabled analytics navigation events (and thus analytics report generation) for this fragment.
     *
     * @param enabled enable or disable analytics navigation events
     * @return this fragment
     */
    public <O extends SharedFragment<C>> O setAnalyticsNavigationEnabled(boolean enabled) {
        this.addAnalyticsNavigationEvents = enabled;

        return (O) this;
    }

    protected void startPlaybackOf(CommonInfo info) throws FragmentDetachedException {
        getMainActivity().startPlaybackOf(info, false);
    }

    public void notifyPlaybackChanged(CommonInfo info) {
        // On phones, playback changes redraw the fragment unless it is in full screen, where the
        // view is hidden.
        if (!LayoutUtils.isTablet() && !isFullScreenPlayback) {
            refresh();
        }
    }

    /**
     * @return {@code true} if analytics navigation events will be/are generated
     */
    public boolean isAnalyticsNavigationEnabled() {
        return addAnalyticsNavigationEvents;
    }

    /**
     * @return the type of this fragment
     */

    public abstract ItvFragmentType getType();

    // =============== Fragment lifecycle methods =============================================

    /**
     * Provides no other functionality than logging.
     */

    @Override
    public void onStart() {
        ItvLog.d(TAG, getClass().getSimpleName() + " starting");

        super.onStart();
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, getClass().getSimpleName() + " pausing");

        super.onPause();

        // State is saved on every pause, so getSavedState reflects the last pause, not only
        // configuration changes.
        saveState(mBundle);
    }

    protected void saveState(Bundle bundle) {
        //default impl does nothing. override in childs
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, getClass().getSimpleName() + " destroyed");
        try {
            // Exit is reported before super.onDestroy while the activity may still be attached; if
            // detached, only an error is logged.
            getMainActivity().notifyFragmentExit(getType(), isAnalyticsNavigationEnabled());
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending promises are dropped with the view so their callbacks do not touch a destroyed
        // view tree.
        hopes.drop();

        super.onDestroyView();
    }

    // =============== View construction and manipulation, screen layout methods ==============

    /**
     * Add the specified layout to the main UI tree, so as to present it on the screen. Also perform the
     * transition effect that starts the animation of a subview that currently fills the whole screen.
     *
     * @param v specifies the new hierarchy of which to present this fragment
     */
    final protected void presentView(View v) {
        presentView(v, true);
    }

    /**
     * Add the specified layout to the main UI tree, so as to present it on the screen.
     *
     * @param v                specifies the new hierarchy of which to present this fragment
     * @param doEntranceAnimation specifies the whether to animate the entrance of this fragment
     */
    final protected void presentView(View v, boolean doEntranceAnimation) {
        // Get the container views, where we want to put the new view
        ViewGroup content = (ViewGroup) v.findViewById(R.id.content);
        ViewGroup title = (ViewGroup) v.findViewById(R.id.title);
        // Layouts lacking either container are left untouched, with no content or title built.
        if (content == null || title == null) {
            return;
        }

        // Layout the new hierarchy
        View newContent = getContentView(content);
        View newTitle = getTitleView(title);

        // Remove everything from current container
        content.removeAllViews();
        title.removeAllViews();

        // And add the newly laid-out view
        content.addView(newContent);

        // The controller is hidden when the fragment has no title view, so no empty title bar
        // remains.
        View controller = v.findViewById(R.id.fragment_controller);
        if (null != controller) {
            if (null != newTitle) {
                controller.setVisibility(View.VISIBLE);
                title.addView(newTitle);
            } else {
                controller.setVisibility(View.GONE);
            }
        }

        if (doEntranceAnimation) {
            performSharedElementEntranceTransition(content);
        }
    }

    /**
     * Animate the initial appearance of this fragment. The animation will start from the coordinates
     * of the list item that this fragment represents, until the desired size is reached.
     *
     * @param content the container fragment where the initial view will be transferred and finally presented
     */
    private void performSharedElementEntranceTransition(final ViewGroup content) {
        if (!isSharedElementAnimated || content == null) {
            return;
        }

        //Animating the content view
        //The content should be set to the same position
        ViewTreeObserver vto = content.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw, so the entry animation runs
                // once per presentView and does not restart on later frames.
                content.getViewTreeObserver().removeOnPreDrawListener(this);

                // The callback may fire after the view has been torn down; returning true lets the
                // frame draw without animating.
                View f = getView();
                if (f == null) {
                    return true;
                }

                View targetView = f.findViewById(R.id.content);

                int[] targetViewLocation = new int[2];
                targetView.getLocationOnScreen(targetViewLocation);

                int targetLeft = targetViewLocation[0];
                int targetTop = targetViewLocation[1];

                // Offsets from the final content position to the item's screen position, so
                // translation 0 is the resting layout.
                int xDelta = (int) (animationStartLeft - targetLeft);
                int yDelta = (int) (animationStartTop - targetTop);

                int targetViewWidth = targetView.getWidth();
                int targetViewHeight = targetView.getHeight();

                // Scaling starts at the item's size relative to the content. Example: a 200x150
                // item over a 1000x600 content gives scales 0.2 and 0.25, growing to 1.
                final float widthRatio = (float) animationItemWidth / (float) targetViewWidth;
                final float heightRatio = (float) animationItemHeight / (float) targetViewHeight;

                // Pivot at the top-left corner so the scale keeps the content's left/top edge at
                // the translated start point instead of shrinking toward the centre.
                targetView.setPivotX(0);
                targetView.setPivotY(0);

                targetView.setScaleX(widthRatio);
                targetView.setScaleY(heightRatio);
                targetView.setTranslationX(xDelta);
                targetView.setTranslationY(yDelta);
                targetView.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setInterpolator(new DecelerateInterpolator());

                return true;
            }
        });
    }

    public void performSharedElementExitTransition(AnimatorListenerAdapter listener) {
        // With no view there is nothing to animate, so the listener is ended at once with a null
        // animator; callers waiting on onAnimationEnd still continue.
        if (getView() == null) {
            listener.onAnimationEnd(null);
            return;
        }

        final View targetView = getView().findViewById(R.id.content);
        final View targetViewTitle = getView().findViewById(R.id.fragment_controller);

        int[] targetViewLocation = new int[2];
        targetView.getLocationOnScreen(targetViewLocation);

        int targetLeft = targetViewLocation[0];
        int targetTop = targetViewLocation[1];
        int targetTitleHeight = targetViewTitle != null ? targetViewTitle.getHeight() : 0;

        int xDelta = (int) (animationStartLeft - targetLeft);
        // The title/controller height is added to the vertical start so the content shrinks back
        // to the item's spot below the controller. Example: item top 300, title 56, content top
        // 120 gives yDelta 236.
        int yDelta = (int) (animationStartTop + targetTitleHeight - targetTop);

        int targetViewWidth = targetView.getWidth();
        int targetViewHeight = targetView.getHeight();

        final float widthRatio = (float) animationItemWidth / (float) targetViewWidth;
        final float heightRatio = (float) animationItemHeight / (float) targetViewHeight;

        // ViewPropertyAnimator.x()/y() set absolute positions, unlike the entry's translation, so
        // the deltas are used as coordinates relative to the parent here, not as offsets.
        targetView.animate().scaleX(widthRatio).scaleY(heightRatio).x(xDelta).y(yDelta).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(listener);
    }

    /**
     * @param content the container of this fragment's layout
     * @return the view to embed in {@code content}
     */
    abstract protected View getContentView(ViewGroup content);


    /**
     * @param content the container of this fragment's layout
     * @return the view to embed in {@code content}
     */
    abstract protected View getTitleView(ViewGroup content);

    /**
     * If this fragment's data or state need updated, alter them and call this method. It presents the
     * current view again (on non-tablet layouts only).
     *
     * @see #postRefresh()
     */
    public void refresh() {
        // On tablets refresh does nothing; the view is not rebuilt.
        if (!LayoutUtils.isTablet()) {
            View v = getView();
            if (v != null) {
                presentView(v);
            }
        }
    }

    public void refresh(final Pair<VideoDetails, Playable> pair) {
        refresh();
    }

    /**
     * Similar to {@link #refresh()}, except that it guarantees the UI update code executes on the UI
     * thread. Prefer using this method from non-UI thread callbacks, when you can't predict the thread
     * the callback will execute on.
     */
    final protected void postRefresh() {
        // Nothing is posted when there is no view; the refresh is skipped, not queued.
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    SharedFragment.this.refresh();
                }
            });
        }
    }

    /**
     * Display an error to the user, should a communication error happen.
     *
     * @param strRes the error to display in the content area of this fragment
     */
    public void onCommError(int strRes) throws FragmentDetachedException {
        if (getView() != null) {
            int commErrorLayout = R.layout.comm_error;

            // Assumes the content container is a FrameLayout; the error view replaces all current
            // content.
            FrameLayout contentContainer = ((FrameLayout) getView().findViewById(R.id.content));
            contentContainer.removeAllViews();

            final TextView commError = (TextView) LayoutInflater.from(getMainActivity())
                    .inflate(commErrorLayout, contentContainer, false);
            commError.setText(strRes);

            contentContainer.addView(commError);
        }
    }


    /**
     * Automatically resolves the error string and displays it.
     */
    public void onCommError() throws FragmentDetachedException {
        onCommError(getDefaultCommErrorMessage());
    }

    public int getDefaultCommErrorMessage() {
        return R.string.comm_error;
    }

    /**
     * Update the adapter (if any) of this fragment's UI, due to alteration of the adapted data.
     *
     * @param manager        the manager where the changed data are kept
     * @param data           the changed data themselves
     * @param effectiveError when an error has completely stopped the target operation, which caused
     *                       the data change; {@code null} when no error occurred
     */
    public void notifyDataChanged(AbsDataManager manager, CommonInfo data, Exception effectiveError) {
    }

    /**
     * Called when the parental lock state changes; schedules a refresh of this fragment.
     */
    public void notifyParentalLockChanged() {
        postRefresh();
    }

    public void onFullScreenPlaybackStarted() {
        isFullScreenPlayback = true;

        // Posted to the main looper so the TokTv call runs on the UI thread whichever thread
        // reports the change.
        new Handler(Looper.getMainLooper()).post(() -> TokTvWrapper.setFullscreenPlayback(true));
    }

    public void onFullScreenPlaybackStopped() {
        isFullScreenPlayback = false;

        new Handler(Looper.getMainLooper()).post(() -> TokTvWrapper.setFullscreenPlayback(false));
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is saved only if it is non-empty and its first element is Parcelable; only the
        // first element is checked. The list is copied into an ArrayList for the bundle.
        if (getParentList() != null && getParentList().size() > 0 && getParentList().get(0) instanceof Parcelable) {
            outState.putParcelableArrayList("ITV_PARENT_LIST", new ArrayList<Parcelable>((List) getParentList()));
        }

        // Subclass state is saved into the same mBundle that onPause also fills, and that bundle
        // is stored under SAVED_SHARED_FRAGMENT_STATE_KEY.
        saveState(mBundle);

        outState.putBundle(SAVED_SHARED_FRAGMENT_STATE_KEY, mBundle);
    }

    protected ManagerHolder getManagers() {
        return managers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            // A restored list goes through setRootList, so parentObject stays null and
            // getParentObject falls back to the single element case.
            ArrayList arrayList = savedInstanceState.getParcelableArrayList("ITV_PARENT_LIST");
            if (arrayList != null) {
                setRootList(arrayList);
            }

            if(savedInstanceState.containsKey(SAVED_SHARED_FRAGMENT_STATE_KEY)) {
                // Replaces the empty default bundle, so getSavedState returns the restored
                // subclass state from here on.
                mBundle = savedInstanceState.getBundle(SAVED_SHARED_FRAGMENT_STATE_KEY);
            }
        }

        // Managers are taken from the hosting activity only if not already set; when detached they
        // stay null and getManagers returns null.
        if (managers == null) {
            try {
                this.managers = getMainActivity().getManagers();
            } catch (FragmentDetachedException e) {
                this.managers = null;
            }
        }
    }

    public void notifyPlayableUpdated() {
        // Here the refresh runs only in full screen or on tablets, the reverse of
        // notifyPlaybackChanged.
        if (isFullScreenPlayback || LayoutUtils.isTablet()) {
            refresh();
        }
    }

    public boolean showDetails(CommonInfo info) {
        try {
            getMainActivity().showDetails(info, null);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, "fragment detached");
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The activity is told first, then the view and title are rebuilt; when detached all
            // three are skipped silently.
            getMainActivity().onFragmentResumed(this);

            refresh();
            updateActionbarTitle();
        } catch (FragmentDetachedException e) {
        }
    }

    public boolean isDrawerSupported() {
        return true;
    }

    public boolean isActionBarEnabled() {
        return true;
    }

    public boolean usesMainToolbar() {
        return true;
    }

    public void updateActionbarTitle() {
        updateActionbarTitle(actionBarTitle);
    }

    public void updateActionbarTitle(CharSequence title) {
        try {
            ActionBar actionBar = getActionBar();

            // The title is stored before touching the action bar so later calls reuse it.
            this.actionBarTitle = title;

            actionBar.setIcon(null);

            actionBar.setHomeButtonEnabled(isHomeEnabled());
            actionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());

            // A null title falls back to the action bar's current title, when there is one.
            if (this.actionBarTitle == null && actionBar.getTitle() != null) {
                this.actionBarTitle = actionBar.getTitle().toString();
            }

            setTitle(this.actionBarTitle);
        } catch (FragmentDetachedException e) {
        }
    }

    public void setTitle(CharSequence title) {
        this.actionBarTitle = title;

        TextView titleTv = getTitleTv();
        ImageView logo = getLogo();
        if (titleTv != null && logo != null){
            // An empty title or the ACTIONBAR_NO_TITLE marker shows the logo instead of text. Both
            // views must exist, else nothing changes.
            if(TextUtils.isEmpty(title) || "ACTIONBAR_NO_TITLE".equals(""+title)) {
                titleTv.setVisibility(View.GONE);
                logo.setVisibility(View.VISIBLE);
            } else {
                titleTv.setVisibility(View.VISIBLE);
                titleTv.setText(title);
                logo.setVisibility(View.GONE);
            }
        }
    }

    private ImageView getLogo() {
        return getViewWithId(R.id.toolbar_logo);
    }

    private TextView getTitleTv() {
        return getViewWithId(R.id.toolbar_title);
    }

    private <V extends View> V getViewWithId(int rId) {
        V v = null;
        if(getActivity() != null) {
            // Looks up toolbar views in the activity, not this fragment's view; returns null when
            // detached.
            v = getActivity().findViewById(rId);
        }
        return v;
    }

    protected ActionBar getActionBar() throws FragmentDetachedException {
        return getMainActivity().getSupportActionBar();
    }

    public boolean isHomeEnabled() {
        return true;
    }

    public boolean isRootFragment() {
        return true;
    }

    public void disableTitleAndLogo() {
        // Only sets the flag and hides views now; setTitle ignores it and can make them visible
        // again.
        mTitleAndLogoDisabled = true;

        View l  = getLogo();
        if(l != null) {
            l.setVisibility(View.GONE);
        }

        View t = getTitleTv();
        if(t != null) {
            t.setVisibility(View.GONE);
        }
    }

    public boolean isTitleAndLogoShouldBeDisabled() {
        return mTitleAndLogoDisabled;
    }

    public CharSequence getActionbarTitle() {
        return actionBarTitle;
    }

    public final Bundle getSavedState() {
        return mBundle;
    }
}
