/*
 * Shows an alert dialog whose body is HTML in a WebView, built from either a string resource or a
 * CharSequence. The newInstance factories store title, text, icon and button settings in the
 * arguments Bundle, and onCreate copies them into fields. onCreateDialog builds the dialog from
 * those fields, and the button clicks report origin to the ScreenNavigator singleton as selected
 * or removed. setupWebView wraps the text with buildHtml's font styles and a body prefix before
 * loading it.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dive.settings.AppSettings;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

/**
 * Generic dialog message.
 *
 */
public class MessageDialog extends DialogFragment {

    /**
     * These field defaults mean "not given". onCreate overwrites every field from the arguments,
     * so the values are only meaningful from then on.
     */
    public int iconId = -1;
    public int titleId = -1;
    public int textId = -1;
    public CharSequence title;
    public CharSequence text;
    public int negativeTextId = -1;
    public int affirmativeTextId = -1;
    public int origin = 0;

    public static MessageDialog newInstance(CharSequence title, CharSequence text) {
        // Passes icon -1 on, so the dialog gets the default icon.
        return newInstance(-1, title, text);
    }

    public static MessageDialog newInstance(int icon, CharSequence title, CharSequence text) {
        // Create an instance of the dialog fragment
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();

        args.putInt("iconID", icon);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * This overload stores no title or text CharSequence, so onCreate falls back to a single space
     * for both, and the resource ids drive the dialog.
     */
    public static MessageDialog newInstance(int icon, int dialogTitle, int dialogText) {
        // Create an instance of the dialog fragment
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();

        args.putInt("titleID", dialogTitle);
        args.putInt("textID", dialogText);
        args.putInt("iconID", icon);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Only this overload sets button labels and origin. The others leave them at -1 and 0, which
     * gives a lone OK button that reports origin 0.
     */
    public static MessageDialog newInstance(int icon, CharSequence title, CharSequence text, int affText, int disText, int origin) {
        // Create an instance of the dialog fragment
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();

        args.putInt("iconID", icon);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null, so the fragment has to come from a newInstance factory.
        // Missing or null CharSequences become " ".
        title = getArguments().getCharSequence("title", " ");
        text = getArguments().getCharSequence("text", " ");
        titleId = getArguments().getInt("titleID", -1);
        textId = getArguments().getInt("textID", -1);
        iconId = getArguments().getInt("iconID", -1);
        affirmativeTextId = getArguments().getInt("affTextID", -1);
        negativeTextId = getArguments().getInt("disTextID", -1);
        origin = getArguments().getInt("origin", 0);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        // -1 selects the default icon
        if (iconId == -1)
            iconId = 2131231017;
        FragmentActivity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(com.brilalix.divemateusb.R.layout.dlg_generalscroll_mat, null);

        WebView webView = view.findViewById(R.id.webview);
        setupWebView(webView);

        builder.setView(view);


        // Any label id above zero replaces the default OK text. The click reports origin whether
        // or not a label was given.
        builder.setPositiveButton(affirmativeTextId > 0 ? affirmativeTextId : R.string.info_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ScreenNavigator.getInstance().onItemSelected(origin);
            }
        });

        // -2 means no icon at all
        if (iconId != -2)
            builder.setIcon(iconId);

        // A negative button exists only when a negative label id above zero was passed. Its click
        // reports origin through onItemRemoved.
        if (negativeTextId > 0) {
            builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ScreenNavigator.getInstance().onItemRemoved(origin);
                }
            });
        }

        // A negative titleId means the title comes from the CharSequence. In both branches the
        // whole title is spanned in AppSettings.font.
        if (titleId < 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder(title);
            sb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(sb);
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder(getActivity().getText(titleId));
            sb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(sb);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog ad = (AlertDialog) getDialog();
        if (ad.findViewById(R.id.webview) instanceof TextView) {
            ((TextView) ad.findViewById(com.brilalix.divemateusb.R.id.webview)).setText(textId);
        }
    }

    public final void setupWebView(WebView webView) {
        // Returning true after loadUrl keeps followed links inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        String temp = "";

        // A positive textId takes priority over the text CharSequence. Otherwise text is used, and
        // onCreate's " " default keeps it non-null.
        if (textId > 0)
            temp = getActivity().getString(textId);
        else
            temp = text.toString();

        temp = buildHtml(temp);

        // buildHtml's own output has no "<body>" tag, only "body {" in its style, so this branch
        // depends on the content. Example: for plain text "Hi" the last branch applies and yields
        // htmlPrefix + "<html><head>…</head>Hi</html>" + "</body></html>".
        String replace = "<body>";
        if (temp.contains(replace))
            temp = temp.replace(replace, DiveCommonActivity.htmlPrefix);
        else {
            replace = "<![CDATA[";
            if (temp.contains(replace)) {
                // The prefix goes just inside the CDATA start, and "</body>" goes before every
                // "]]>".
                temp = temp.replace(replace, replace + DiveCommonActivity.htmlPrefix);
                replace = "]]>";
                temp = temp.replace(replace, "</body>" + replace);
            } else
                temp = DiveCommonActivity.htmlPrefix + temp + "</body></html>";
        }

        webView.loadDataWithBaseURL("file:///android_res/drawable/", temp, "text/html", "UTF-8", null);

    }

    public static String buildHtml(String content) {
        String temp = "";

        temp = "<html><head>";
        temp += "<style type=\"text/css\">";
        temp += "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/";
        temp += AppSettings.fontName;
        temp += "_regular.ttf\"); font-style: normal; font-weight: normal; } ";
        temp += "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/";
        temp += AppSettings.fontName;
        temp += "_bold.ttf\"); font-style: normal; font-weight: bold; } ";
        temp += "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/";
        temp += AppSettings.fontName;
        temp += "_italic.ttf\"); font-style: italic; font-weight: normal; } ";
        temp += "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/";
        temp += AppSettings.fontName;
        temp += "_bolditalic.ttf\"); font-style: italic; font-weight: bold; } ";
        temp += "body { font-family: MyFont; } ";
        temp += "</style> </head>";

        temp += content;
        temp += "</html>";

        return temp;

    }

}
