/*
 * Gives typed access to the views of the settings layout, a LinearLayout holding a toolbar, a
 * start-URL field, status texts and a set of buttons. inflate creates the tree from
 * fragment_settings and passes its root to bind. bind resolves twenty-one children by id, one
 * after another, and stops at the first one missing, throwing with that id's resource name. A
 * binding therefore exists only with all fields set and non-null.
 */
package uk.co.pelvirel.murtapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uk.co.pelvirel.murtapp.R;

public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * The root of the bound layout. bind casts it to LinearLayout only after all lookups succeed,
     * so a wrong root type surfaces as a ClassCastException rather than as the missing-view error.
     */
    private final LinearLayout rootView;

    public final TextView diagnosticsText;
    /**
     * Looked up with the LinearLayout type, so the layout must declare this id on a LinearLayout
     * or a subclass of it; any other class fails the typed assignment in bind.
     */
    public final LinearLayout grantsContainer;
    public final MaterialButton openAppSettingsButton;
    public final MaterialButton reloadStartUrlButton;
    public final MaterialButton requestLocationButton;
    public final MaterialButton requestNotificationButton;
    public final MaterialButton resetUrlButton;
    public final MaterialButton saveUrlButton;
    public final TextInputEditText startUrlInput;
    /**
     * Bound separately from startUrlInput, so both the input and its TextInputLayout id must exist
     * in the layout.
     */
    public final TextInputLayout startUrlLayout;
    public final TextView statusBridge;
    public final TextView statusKeepAwake;
    public final TextView statusLocation;
    public final TextView statusNotifications;
    public final TextView statusVibration;
    public final MaterialButton testJsBridgeButton;
    public final MaterialButton testKeepAwakeButton;
    public final MaterialButton testLocationButton;
    public final MaterialButton testNotificationButton;
    public final MaterialButton testVibrationButton;
    public final MaterialToolbar toolbar;

    /**
     * Private, so a binding comes only from bind. It stores exactly the references bind passes, in
     * parameter order.
     */
    private FragmentSettingsBinding(LinearLayout rootView, TextView diagnosticsText,
            LinearLayout grantsContainer, MaterialButton openAppSettingsButton,
            MaterialButton reloadStartUrlButton, MaterialButton requestLocationButton,
            MaterialButton requestNotificationButton, MaterialButton resetUrlButton,
            MaterialButton saveUrlButton, TextInputEditText startUrlInput,
            TextInputLayout startUrlLayout, TextView statusBridge, TextView statusKeepAwake,
            TextView statusLocation, TextView statusNotifications, TextView statusVibration,
            MaterialButton testJsBridgeButton, MaterialButton testKeepAwakeButton,
            MaterialButton testLocationButton, MaterialButton testNotificationButton,
            MaterialButton testVibrationButton, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.diagnosticsText = diagnosticsText;
        this.grantsContainer = grantsContainer;
        this.openAppSettingsButton = openAppSettingsButton;
        this.reloadStartUrlButton = reloadStartUrlButton;
        this.requestLocationButton = requestLocationButton;
        this.requestNotificationButton = requestNotificationButton;
        this.resetUrlButton = resetUrlButton;
        this.saveUrlButton = saveUrlButton;
        this.startUrlInput = startUrlInput;
        this.startUrlLayout = startUrlLayout;
        this.statusBridge = statusBridge;
        this.statusKeepAwake = statusKeepAwake;
        this.statusLocation = statusLocation;
        this.statusNotifications = statusNotifications;
        this.statusVibration = statusVibration;
        this.testJsBridgeButton = testJsBridgeButton;
        this.testKeepAwakeButton = testKeepAwakeButton;
        this.testLocationButton = testLocationButton;
        this.testNotificationButton = testNotificationButton;
        this.testVibrationButton = testVibrationButton;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached: layout attributes on the root are not resolved against any parent, and
     * nothing is added to a hierarchy.
     */
    public static FragmentSettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentSettingsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attachment is deferred to addView so that the returned view is the layout's own root.
        // Passing attachToParent true with a null parent fails in addView.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets id, looks up the view, and breaks out of missingId on null. The block is left
     * normally only through the return, so reaching the lines after it always means a lookup
     * failed. The order decides which id is reported when several are missing: with both
     * startUrlInput and toolbar absent, bind stops at startUrlInput, the ninth lookup, and toolbar
     * is never checked.
     */
    public static FragmentSettingsBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.diagnosticsText;
            // Searches only the descendants of rootView, never rootView itself.
            TextView diagnosticsText = ViewBindings.findChildViewById(rootView, id);
            if (diagnosticsText == null) {
                break missingId;
            }

            id = R.id.grantsContainer;
            LinearLayout grantsContainer = ViewBindings.findChildViewById(rootView, id);
            if (grantsContainer == null) {
                break missingId;
            }

            id = R.id.openAppSettingsButton;
            MaterialButton openAppSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (openAppSettingsButton == null) {
                break missingId;
            }

            id = R.id.reloadStartUrlButton;
            MaterialButton reloadStartUrlButton = ViewBindings.findChildViewById(rootView, id);
            if (reloadStartUrlButton == null) {
                break missingId;
            }

            id = R.id.requestLocationButton;
            MaterialButton requestLocationButton = ViewBindings.findChildViewById(rootView, id);
            if (requestLocationButton == null) {
                break missingId;
            }

            id = R.id.requestNotificationButton;
            MaterialButton requestNotificationButton = ViewBindings.findChildViewById(rootView,
                    id);
            if (requestNotificationButton == null) {
                break missingId;
            }

            id = R.id.resetUrlButton;
            MaterialButton resetUrlButton = ViewBindings.findChildViewById(rootView, id);
            if (resetUrlButton == null) {
                break missingId;
            }

            id = R.id.saveUrlButton;
            MaterialButton saveUrlButton = ViewBindings.findChildViewById(rootView, id);
            if (saveUrlButton == null) {
                break missingId;
            }

            id = R.id.startUrlInput;
            TextInputEditText startUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (startUrlInput == null) {
                break missingId;
            }

            id = R.id.startUrlLayout;
            TextInputLayout startUrlLayout = ViewBindings.findChildViewById(rootView, id);
            if (startUrlLayout == null) {
                break missingId;
            }

            id = R.id.statusBridge;
            TextView statusBridge = ViewBindings.findChildViewById(rootView, id);
            if (statusBridge == null) {
                break missingId;
            }

            id = R.id.statusKeepAwake;
            TextView statusKeepAwake = ViewBindings.findChildViewById(rootView, id);
            if (statusKeepAwake == null) {
                break missingId;
            }

            id = R.id.statusLocation;
            TextView statusLocation = ViewBindings.findChildViewById(rootView, id);
            if (statusLocation == null) {
                break missingId;
            }

            id = R.id.statusNotifications;
            TextView statusNotifications = ViewBindings.findChildViewById(rootView, id);
            if (statusNotifications == null) {
                break missingId;
            }

            id = R.id.statusVibration;
            TextView statusVibration = ViewBindings.findChildViewById(rootView, id);
            if (statusVibration == null) {
                break missingId;
            }

            id = R.id.testJsBridgeButton;
            MaterialButton testJsBridgeButton = ViewBindings.findChildViewById(rootView, id);
            if (testJsBridgeButton == null) {
                break missingId;
            }

            id = R.id.testKeepAwakeButton;
            MaterialButton testKeepAwakeButton = ViewBindings.findChildViewById(rootView, id);
            if (testKeepAwakeButton == null) {
                break missingId;
            }

            id = R.id.testLocationButton;
            MaterialButton testLocationButton = ViewBindings.findChildViewById(rootView, id);
            if (testLocationButton == null) {
                break missingId;
            }

            id = R.id.testNotificationButton;
            MaterialButton testNotificationButton = ViewBindings.findChildViewById(rootView, id);
            if (testNotificationButton == null) {
                break missingId;
            }

            id = R.id.testVibrationButton;
            MaterialButton testVibrationButton = ViewBindings.findChildViewById(rootView, id);
            if (testVibrationButton == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // This is the last lookup; once it succeeds, all twenty-one references are non-null.
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The arguments are positional, and many share the type TextView or MaterialButton, so
            // they must follow the constructor's parameter order exactly. A swap would still
            // compile but bind the wrong views.
            return new FragmentSettingsBinding((LinearLayout) rootView, diagnosticsText,
                    grantsContainer, openAppSettingsButton, reloadStartUrlButton,
                    requestLocationButton, requestNotificationButton, resetUrlButton,
                    saveUrlButton, startUrlInput, startUrlLayout, statusBridge, statusKeepAwake,
                    statusLocation, statusNotifications, statusVibration, testJsBridgeButton,
                    testKeepAwakeButton, testLocationButton, testNotificationButton,
                    testVibrationButton, toolbar);
        }
        // id still holds the id of the lookup that failed, and its full resource name becomes the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
