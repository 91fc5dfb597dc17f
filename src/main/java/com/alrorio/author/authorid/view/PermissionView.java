/*
 * A FrameLayout that inflates the Bluetooth permission layout and fills its title, description and
 * icon from the PermissionView XML attributes. The only constructor takes an AttributeSet, so it
 * is meant for layout inflation. Callers then attach a click listener and switch the action button
 * between its enabled and disabled states.
 */
package com.alrorio.author.authorid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.alrorio.author.authorid.R;

public class PermissionView extends FrameLayout {

    private AppCompatButton actionButton;

    public PermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public void initViews(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the inflated layout as children, so the findViewById
        // lookups below find its views.
        inflate(context, R.layout.fragment_bluetooth_permission, this);

        AppCompatTextView title = findViewById(R.id.title);
        AppCompatTextView description = findViewById(R.id.description);
        AppCompatImageView icon = findViewById(R.id.icon);
        actionButton = findViewById(R.id.activation_button);

        // With null attrs the layout's own texts and icon stay unchanged.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PermissionView);

            // A missing attribute yields null. An exception while reading is printed and
            // swallowed, and finally recycles the TypedArray in every case.
            try {
                title.setText(array.getString(R.styleable.PermissionView_permissionTitle));
                description.setText(array.getString(R.styleable.PermissionView_permissionDescription));
                icon.setImageDrawable(array.getDrawable(R.styleable.PermissionView_permissionIcon));

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                array.recycle();
            }
        }
    }

    public void setActionClickListener(View.OnClickListener clickListener) {
        // actionButton is set in initViews during construction, so this is valid right after the
        // view is created.
        actionButton.setOnClickListener(clickListener);
    }

    public void setActionEnabled(boolean enabled) {
        // true shows the not-granted title and a clickable button; false shows the granted title
        // and disables the button.
        int text = enabled
                ? R.string.fragment_permissions_not_granted_action_button_title
                : R.string.fragment_permissions_granted_action_button_title;
        actionButton.setText(text);
        actionButton.setEnabled(enabled);
    }
}
