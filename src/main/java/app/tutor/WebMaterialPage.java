/*
 * Shows one lecture item in a WebView with JavaScript, file access and zoom enabled. The item's
 * file attribute chooses the path: text has line breaks turned into <br> and is wrapped, images
 * are decoded and inlined as a base64 PNG data URI, and HTML is loaded as is. Progress is reported
 * as 100 after each successful load, but not when an image fails.
 */
package app.tutor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.cqu.LectureFileAttribute;

import g4.LectureItem;

import java.io.InputStream;

import app.numeric.BadgeRenderer;
import app.numeric.TextUtil;
import app.numeric.HtmlWrapper;

public class WebMaterialPage extends  MaterialViewer {
    WebView webView;

    LectureItem material ;
    public WebMaterialPage(LectureHost host) {
        super(host);

    }

    /**
     * Must run before bindMaterial, since bindMaterial writes into the WebView found here.
     */
    @Override
    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(host.getContext());
        View view = inflater.inflate(R.layout.lecture_web_material_viewer, null);

        webView = view.findViewById(R.id.webview);
        // Prepare web view
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        return view;
    }

    @Override
    public void release() {

    }

    @Override
    public void bindMaterial(LectureItem item) {
        material = item;
        LectureFileAttribute attrib = material.file;
        if(attrib.IsText()) {
            // CRLF is replaced before the single LF so each line break gives exactly one <br>.
            String messageText = HtmlWrapper.wrap(material.getText().replace("\r\n", "<br>").replace("\n", "<br>") );
            TextUtil.loadHtml(webView, messageText);
            host.reportProgress(100);

        }else  if(attrib.IsImage())
        {
            // The stream is closed when the block ends; any failure to open, decode or encode the
            // image shows a fallback message instead.
            try (InputStream stream = material.openStream()) {
                Bitmap image = BitmapFactory.decodeStream(stream);
                String imageCode = "data:image/png;base64," + BadgeRenderer.toBase64(image);
                String webDoc = "<img style=\"width:100%;\" alt=\"Image\" src=\""+imageCode+"\">";
                TextUtil.loadHtml(webView, HtmlWrapper.wrap(webDoc));

                host.reportProgress(100);

            }catch (Exception ex)
            {
                TextUtil.loadHtml(webView, HtmlWrapper.wrap("Unable to show image"));
            }

        }else if(attrib.IsHTML())
        {
            TextUtil.loadHtml(webView, material.getText());
            host.reportProgress(100);
        }
    }
}
