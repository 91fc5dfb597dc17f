/*
 * Shows a screen saying Bluetooth is off, with an inline link that asks BLEManager to turn it on.
 * onCreateView builds the text as HTML with an anchor and converts it to spans. It then installs a
 * movement method whose touch handling finds the link under the finger and calls onLinkClick. The
 * options menu's add item is hidden while this screen is shown.
 */
package com.alrorio.author.authorid.view;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;
import com.alrorio.author.authorid.logic.BLEManager;

public class FragmentBluetoothDisabled extends Fragment {
    public FragmentBluetoothDisabled() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onPrepareOptionsMenu is not called for this fragment and the add item
        // would stay visible.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluetooth_disabled, container, false);
        setupEnableBluetoothLink(rootView);
        return rootView;
    }

    void setupEnableBluetoothLink(View view) {
        // The href is only there to create a URLSpan. The click handler ignores the URL and
        // enables Bluetooth whatever it holds.
        String txt = this.getActivity().getString(R.string.fragment_bluetooth_disabled_text)
                    + " <a href=\"com.alrorio.author.authorid://enableBluetooth\">"
                    + this.getActivity().getString(R.string.fragment_bluetooth_disabled_button_enable)
                    + "</a>";

        Spanned spanned;
        // The two-argument fromHtml exists from API 24 (N). Older releases use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(txt);
        }

        TextView textView = view.findViewById(R.id.text_bluetooth_disabled);
        textView.setText(spanned);
        textView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url, TextView widget) {
                widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                BLEManager.enableBluetooth(FragmentBluetoothDisabled.this.getActivity());
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_add).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    // Helper class for handling URL clicks inside TextViews
    public abstract class TextViewLinkHandler extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(@NonNull TextView widget, @NonNull Spannable buffer, @NonNull MotionEvent event) {
            int action = event.getAction();

            // On finger lift, the tap is turned from view coordinates into layout coordinates by
            // removing the padding and adding the scroll offset, then mapped to a line and
            // character offset. For example, a tap at x 50 with 16 pixels of left padding and no
            // scroll lands at layout x 34.
            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-width range at the offset returns the URLSpans covering that character.
                // Only the first one is used.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    onLinkClick(link[0].getURL(), widget);
                }
                // The lift is consumed whether or not a link was hit, so LinkMovementMethod never
                // opens the URL itself.
                return true;
            } else {
                // Other touch phases keep LinkMovementMethod's default handling, such as
                // scrolling.
                return super.onTouchEvent(widget, buffer, event);
            }
        }

        public abstract void onLinkClick(String url, TextView view);
    }

}
