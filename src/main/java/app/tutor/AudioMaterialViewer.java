/*
 * Plays an audio lecture item inside a WebView and reports listening progress to the host.
 * bindMaterial loads an HTML page whose audio element points at the item's file and whose script
 * keeps elapsedTime updated. The WebView client answers audio requests from the item's own stream.
 * A main-thread handler polls elapsedTime every five seconds, turns it into a percentage of the
 * file duration and stores it in the session, until release blanks the page and cancels the poll.
 */
package app.tutor;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallatec.distinctionpro.jamb.R;

import g4.LectureItem;
import app.numeric.HtmlWrapper;

import java.io.File;
import java.io.InputStream;

public class AudioMaterialViewer extends MaterialViewer {
    WebView webView;
    LectureItem material;
    Handler handler;
    Runnable progressPoller;

    public AudioMaterialViewer(LectureHost host) {
        super(host);
    }

    @Override
    public View createView() {
        Context context = host.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.lecture_web_material_viewer, null);
        webView = view.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the elapsedTime script that the poller reads.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String filename = request.getUrl().toString();
                String mimeType = "";
                if (filename.endsWith(".mp3")) {
                    mimeType = "audio/mpeg";
                }
                else if (filename.endsWith(".wav")) {
                    mimeType = "audio/wav";
                }
                else if (filename.endsWith(".ogg")) {
                    mimeType = "audio/ogg";
                }
                if (mimeType.length() > 0) {
                    InputStream data = material.openStream();
                    return new WebResourceResponse(mimeType, "UTF-8", data);
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        handler = new Handler(context.getMainLooper());
        // The runnable reschedules itself, so the single post from bindMaterial starts a poll that
        // repeats until release removes it.
        progressPoller = new Runnable() {
            @Override
            public void run() {
                pollElapsedTime();
                handler.postDelayed(progressPoller, 5 * 1000);
            }
        };
        return view;
    }

    @Override
    public void release() {
        // Replacing the page with empty content stops playback.
        webView.loadData("", "text/html", "utf-8");
        handler.removeCallbacks(progressPoller);
    }

    /**
     * Example: 90 s into a 120 s file gives 75; 130 s gives min(1, 1.08) × 100 = 100.
     */
    private void pollElapsedTime() {
        webView.evaluateJavascript("elapsedTime;", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // An undefined variable (page not loaded, or blanked by release) comes as "null".
                if (s != null && !s.equals("null")) {
                    // The value arrives JSON-encoded, so any surrounding quotes are stripped
                    // before it is parsed.
                    s = s.replaceAll("^\"|\"$", "");
                    double time = Double.valueOf(s);
                    double percent = Math.min(1, time / material.file.Duration) * 100;
                    percent = Math.round(percent);
                    ProgressRecord progress = host.getSession().getStats();
                    // The raw playback position is stored in videoTime, and the rounded percentage
                    // is reported separately.
                    progress.videoTime = time;
                    host.reportProgress((int) percent);
                    host.getSession().setProgress(progress);
                }
            }
        });

    }

    @Override
    public void bindMaterial(LectureItem item) {
        material = item;
        File file = item.getFile();
        // MP3 is the default type; only the .wav and .ogg extensions, compared case-insensitively,
        // change it.
        String mimeType = "audio/mpeg";
        if (item.file.FileExtension.equalsIgnoreCase(".wav")) {
            mimeType = "audio/wav";
        } else if (item.file.FileExtension.equalsIgnoreCase(".ogg")) {
            mimeType = "audio/ogg";
        }
        String content = "<audio id=\"audio_elem\" style=\"width:100%;\" controls><source src=\"file://" + file.getPath() + "\" type=\""+mimeType+"\">Unable to play audio </audio>"
                + "<script type=\"text/javascript\">\nvar elapsedTime = 0;\nvar audio = document.getElementById('audio_elem');\naudio.addEventListener('timeupdate', function() {\n    elapsedTime = audio.currentTime;\n});\n</script>";
        content = HtmlWrapper.wrap(content);
        webView.loadDataWithBaseURL(null, content,"text/html", "utf-8", null);

        // Poll the playback position every 5 seconds
        handler.postDelayed(progressPoller, 5 * 1000);
    }
}
