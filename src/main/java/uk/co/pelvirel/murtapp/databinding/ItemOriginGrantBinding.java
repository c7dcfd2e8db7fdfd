/*
 * Binds the three children of the origin-grant item layout, whose root is a MaterialCardView, to
 * typed fields. inflate creates one item from item_origin_grant. bind resolves grantsText,
 * originText and revokeButton in that order and throws with the name of the first id that is
 * missing.
 */
package uk.co.pelvirel.murtapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import uk.co.pelvirel.murtapp.R;

public final class ItemOriginGrantBinding implements ViewBinding {
    private final MaterialCardView rootView;

    public final TextView grantsText;
    public final TextView originText;
    public final MaterialButton revokeButton;

    private ItemOriginGrantBinding(MaterialCardView rootView, TextView grantsText, TextView originText,
            MaterialButton revokeButton) {
        this.rootView = rootView;
        this.grantsText = grantsText;
        this.originText = originText;
        this.revokeButton = revokeButton;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * Returns an item that is not yet in any hierarchy; the caller must add getRoot wherever it
     * belongs.
     */
    public static ItemOriginGrantBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOriginGrantBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The item is inflated against parent without attaching and then added explicitly. When
        // attachToParent is true, each call adds one more card to parent.
        View root = inflater.inflate(R.layout.item_origin_grant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemOriginGrantBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.grantsText;
            TextView grantsText = ViewBindings.findChildViewById(rootView, id);
            if (grantsText == null) {
                break missingId;
            }

            id = R.id.originText;
            TextView originText = ViewBindings.findChildViewById(rootView, id);
            if (originText == null) {
                break missingId;
            }

            id = R.id.revokeButton;
            MaterialButton revokeButton = ViewBindings.findChildViewById(rootView, id);
            if (revokeButton == null) {
                break missingId;
            }

            // The root cast happens only after all three lookups pass. A root that is not a
            // MaterialCardView throws ClassCastException instead of the missing-view error.
            return new ItemOriginGrantBinding((MaterialCardView) rootView, grantsText, originText,
                    revokeButton);
        }
        // Reached only through a break, with id naming the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
