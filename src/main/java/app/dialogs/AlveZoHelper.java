/*
 * Opens the system share chooser with an email-style intent that attaches one file through the
 * app's FileProvider. The subject names the selected diver. When a position with both coordinates
 * known is passed in, the body also gets a map link built from it.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import app.dive.LogbookState;
import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AlveZoHelper extends InfoDialogFragment2 {
    
    /**
     * Shares a file without a position, so no map link is added to the body.
     */
    public static void shareFile(String fileName) {
        shareDive(fileName, null);
    }

    public static void shareDive(String fileName, GeoPoint location) {
        Activity uiContext;
        uiContext = (DiveMateActivity)AppSettings.mainActivity;
      	// With no selected diver, the subject keeps only the localized prefix and a trailing
      	// space.
      	String subjectContent = uiContext.getString(R.string.diveinfo_of) + " ";
      	if (LogbookState.getInstance().selectedDiver != null)
      		subjectContent += LogbookState.getInstance().selectedDiver.name;
        String bodyContent = uiContext.getString(R.string.diveinfo_email_attached);
        if (location != null && location.latitude != Dive.UNKNOWN_GPSPOS &&
        		location.longitude != Dive.UNKNOWN_GPSPOS) {
        	// The stored coordinates are divided by a fixed scale factor and printed with seven
        	// decimals. Locale.ENGLISH keeps the decimal separator a dot whatever the device
        	// language is.
        	bodyContent += String.format(Locale.ENGLISH, "\nhttps://www.google.de/maps/@%.7f,%.7f,14z",
        			(double)location.latitude / 1.7453292519943295E06,
        			(double)location.longitude / 1.7453292519943295E06);
        }

        Html.fromHtml(bodyContent + "");
        String uriText = "subject=" + Uri.encode(subjectContent) + "&body=" + Uri.encode(bodyContent);

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectContent);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Any failure while building the content URI is swallowed. The chooser then still opens
        // with subject and body but without the attachment.
        try {
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyContent);
	        Uri uri = FileProvider.getUriForFile(uiContext,
	                "com.brilalix.divemateusb.fileprovider",
	                new File(fileName));
	            ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(uri));
	           emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
	           emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (Exception e) {
        }	        
        // The message/rfc822 type steers the chooser toward email clients.
        emailIntent.setType("message/rfc822");

        uiContext.startActivity(Intent.createChooser(emailIntent, uiContext.getString(R.string.menu_share)));
    }
}
