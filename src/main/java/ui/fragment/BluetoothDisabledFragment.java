/*
 * Shows a screen saying Bluetooth is off, with an inline HTML link that, when tapped, asks
 * BLEManager to enable Bluetooth through EnableBluetoothLinkHandler. It also hides the add action
 * in the options menu while it is shown. LinkTouchListener replaces the default link handling:
 * when the finger lifts, it finds the URL span under the touch and passes its URL to
 * onLinkClicked, without running the span's own click.
 */
package ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alrorio.author.authorid.R;

public class BluetoothDisabledFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_disabled, container, false);

        setupDisabledText(view);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_add);
        // The add action belongs to the host's menu; hiding it here keeps it off this screen.
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    void setupDisabledText(View view) {
        // The href only marks the text as a link; the handler ignores the URL, so any tap on the
        // link enables Bluetooth.
        String htmlText = getActivity().getString(R.string.fragment_bluetooth_disabled_text) +
                " <a href=\"com.alrorio.author.authorid://enableBluetooth\">" +
                getActivity().getString(R.string.fragment_bluetooth_disabled_button_enable) +
                "</a>";

        Spanned htmlSpanned;
        // The flag form of fromHtml exists only from N on; older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlSpanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlSpanned = Html.fromHtml(htmlText);
        }

        TextView textBluetoothDisabled = view.findViewById(R.id.text_bluetooth_disabled);
        textBluetoothDisabled.setText(htmlSpanned);
        textBluetoothDisabled.setMovementMethod(new EnableBluetoothLinkHandler(this));
    }

    public abstract class LinkTouchListener extends LinkMovementMethod {
        public abstract void onLinkClicked(String link, TextView view);

        @Override
        public boolean onTouchEvent(TextView widget, Spannable spannable, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                // Events other than finger-up keep LinkMovementMethod's default handling.
                return super.onTouchEvent(widget, spannable, event);
            }

            // Find the link span under the touch position
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the touch point from view coordinates into text-layout coordinates by
            // removing padding and adding scroll. For example, a touch at y=50 with top padding 10
            // and scroll 100 gives y=140.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            URLSpan[] link = spannable.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                onLinkClicked(link[0].getURL(), widget);
            }
            // Returns true even when no link was hit, so the up event is consumed either way.
            return true;
        }
    }
}
