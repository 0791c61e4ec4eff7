/*
 * Shows help pages from the app assets in a zoomable web view. It prefers a locale-specific index
 * named by a string resource and falls back to help.htm. The Back key first steps back through
 * page history, then scrolls to the top, and only then closes the screen.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.IOException;
import java.util.Arrays;

public class HelpDialog extends Activity
{
    private Activity activity;

    private WebView webView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // For work with external methods of this class.
        // In each onCreate method it's necessary assign this variable.
        this.activity = this;

        // web viewer has only one main layout.
        setContentView(R.layout.help_dialog);

        webView = findViewById(R.id.webView1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);

        String indexFileName = getString(R.string.helpIndexFileName);
        // Starts from the localized index; the check below replaces it with the default page if
        // that asset is absent.
        String LocaleSpecificIndexFileName = "file:///android_asset/" + indexFileName;
        boolean isIndexFileExists = false;
        
        String[] fileList = null;
        try {
            // Lists only the root of the assets folder, and contains needs an exact name match. If
            // listing throws, the flag stays false and the default page is used.
            fileList = getResources().getAssets().list("");
            isIndexFileExists = Arrays.asList(fileList).contains(indexFileName);

        } catch (IOException e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
        if (!isIndexFileExists) {
            LocaleSpecificIndexFileName = "file:///android_asset/help.htm";
        }
         
        webView.loadUrl(LocaleSpecificIndexFileName);

        Button buttonHelpClose = findViewById(R.id.buttonHelpClose);
        if (buttonHelpClose != null) {
            buttonHelpClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Closes this instance.
                    HelpDialog helpDialog = (HelpDialog) activity;
                    if (helpDialog != null) {
                        helpDialog.finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // Each press does one step: an earlier page, else a jump to the top, else the normal
            // Back handling.
            if (webView.canGoBack()){
                webView.goBack();
            }
            else if (webView.getScrollY() > 0) {
                // Scrolling by the negative offset puts the view back at the top.
                webView.scrollBy(0, -webView.getScrollY());
            }
            else {
                return super.onKeyDown(keyCode, event);
            }
            // The superclass is not called in either handled branch, so the screen stays open.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
