/*
 * Holds typed references to the views of the main activity layout so callers reach them without
 * repeated lookups. inflate builds the view tree from the activity_main layout and hands its root
 * to bind. bind looks up each required child by id in a fixed order and either returns a fully
 * populated binding or throws, naming the first id it could not find. Every field is final and set
 * once in the private constructor, so a binding comes only from inflate or bind and never holds a
 * null view.
 */
package uk.co.pelvirel.murtapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import uk.co.pelvirel.murtapp.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The view given to bind and returned by getRoot; bind casts it, so it must be a
     * CoordinatorLayout.
     */
    private final CoordinatorLayout rootView;

    public final FrameLayout contentContainer;
    public final FrameLayout customViewContainer;
    public final LinearLayout errorOverlay;
    public final MaterialButton errorSettingsButton;
    public final TextView errorSubtitle;
    public final TextView errorTitle;
    public final LinearLayout loadingOverlay;
    public final TextView loadingSubtitle;
    public final LinearProgressIndicator pageProgress;
    public final MaterialButton retryButton;
    /**
     * The same object as rootView, exposed under the layout's root id. bind takes it by casting
     * rather than by searching, because the child search does not match the root view itself.
     */
    public final CoordinatorLayout root;
    public final FragmentContainerView settingsContainer;
    public final View settingsGestureZone;
    public final WebView webView;

    private ActivityMainBinding(CoordinatorLayout rootView, FrameLayout contentContainer,
            FrameLayout customViewContainer, LinearLayout errorOverlay,
            MaterialButton errorSettingsButton, TextView errorSubtitle, TextView errorTitle,
            LinearLayout loadingOverlay, TextView loadingSubtitle,
            LinearProgressIndicator pageProgress, MaterialButton retryButton,
            CoordinatorLayout root, FragmentContainerView settingsContainer,
            View settingsGestureZone, WebView webView) {
        this.rootView = rootView;
        this.contentContainer = contentContainer;
        this.customViewContainer = customViewContainer;
        this.errorOverlay = errorOverlay;
        this.errorSettingsButton = errorSettingsButton;
        this.errorSubtitle = errorSubtitle;
        this.errorTitle = errorTitle;
        this.loadingOverlay = loadingOverlay;
        this.loadingSubtitle = loadingSubtitle;
        this.pageProgress = pageProgress;
        this.retryButton = retryButton;
        this.root = root;
        this.settingsContainer = settingsContainer;
        this.settingsGestureZone = settingsGestureZone;
        this.webView = webView;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the caller must add getRoot to a view
     * hierarchy itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, and attachment is done by addView afterwards.
        // This keeps the parent's layout parameters applied to the new view while still returning
        // that view rather than the parent. With attachToParent true, parent must be non-null or
        // addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each view is looked up inside the labeled block, and any null lookup breaks out while id
     * still holds the id that failed, so the exception after the block names that view. For
     * example, if pageProgress is absent, the first eight lookups succeed, id is left as
     * R.id.pageProgress, and the message ends with that resource's name.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.contentContainer;
            // findChildViewById searches only below rootView. Its generic result is narrowed to
            // the local's type, so a view of another class under this id fails with a
            // ClassCastException rather than returning null.
            FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.customViewContainer;
            FrameLayout customViewContainer = ViewBindings.findChildViewById(rootView, id);
            if (customViewContainer == null) {
                break missingId;
            }

            id = R.id.errorOverlay;
            LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
            if (errorOverlay == null) {
                break missingId;
            }

            id = R.id.errorSettingsButton;
            MaterialButton errorSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (errorSettingsButton == null) {
                break missingId;
            }

            id = R.id.errorSubtitle;
            TextView errorSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (errorSubtitle == null) {
                break missingId;
            }

            id = R.id.errorTitle;
            TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
            if (errorTitle == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.loadingSubtitle;
            TextView loadingSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (loadingSubtitle == null) {
                break missingId;
            }

            id = R.id.pageProgress;
            LinearProgressIndicator pageProgress = ViewBindings.findChildViewById(rootView, id);
            if (pageProgress == null) {
                break missingId;
            }

            id = R.id.retryButton;
            MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            // No lookup is made for root because it is rootView itself. A rootView that is not a
            // CoordinatorLayout throws ClassCastException here, before the remaining ids are
            // checked.
            CoordinatorLayout root = (CoordinatorLayout) rootView;

            id = R.id.settingsContainer;
            FragmentContainerView settingsContainer = ViewBindings.findChildViewById(rootView, id);
            if (settingsContainer == null) {
                break missingId;
            }

            id = R.id.settingsGestureZone;
            View settingsGestureZone = ViewBindings.findChildViewById(rootView, id);
            if (settingsGestureZone == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Reached only when every lookup has found its view.
            return new ActivityMainBinding((CoordinatorLayout) rootView, contentContainer,
                    customViewContainer, errorOverlay, errorSettingsButton, errorSubtitle,
                    errorTitle, loadingOverlay, loadingSubtitle, pageProgress, retryButton, root,
                    settingsContainer, settingsGestureZone, webView);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
