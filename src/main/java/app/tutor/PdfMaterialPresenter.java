package app.tutor;

import android.view.LayoutInflater;
import android.view.View;

import com.danalienyi.nicev.NicePdfViewer;
import com.gallatec.distinctionpro.jamb.R;

import app.numeric.AssetReader;
import app.numeric.BackgroundTask;

import g4.LectureItem;

import java.io.File;

/**
 * Shows PDF materials and stores page progress in the session stats.
 */
public class PdfMaterialPresenter extends MaterialViewer {
    NicePdfViewer pdfViewer;

    LectureItem material;

    public PdfMaterialPresenter(LectureHost host) {
        super(host);
    }

    @Override
    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(host.getContext());

        pdfViewer = (NicePdfViewer) inflater
                .inflate(R.layout.lecture_pdf_material_viewer, null);
        //set the document page complete in context
        pdfViewer.setOnPageChangedEvent(new Runnable() {
            @Override
            public void run() {
                //translate 0-based index to 1-based index
                int pageNum = pdfViewer.getCurrentPage()+1;

                // The viewer's page index is 0-based: index 2 of 12 pages is page 3, and integer
                // math gives 25. A document whose pages can't be counted counts as one page.
                int percent = pageNum *100 / Math.max(1, pdfViewer.getPageCount());

                //set the page number
                ProgressRecord progress = host.getSession().getStats();
                // pageViewCount keeps the highest page reached, not a count of visits.
                progress.pageNumber = pageNum;
                //increment page view count
                progress.pageViewCount = Math.max(progress.pageViewCount, progress.pageNumber);
                //update acquired progress
                host.getSession().setProgress(progress);

                //report the value to the parent activity
                host.reportProgress(percent);
            }
        });

        return pdfViewer;
    }

    private void  openPdf(File file){
        // A null file leaves the viewer untouched.
        if(file!=null) {
            //load the file directly
            pdfViewer.loadFile(file
                    .getAbsolutePath());
            //restore the last viewed page
            ProgressRecord progress = host.getSession().getStats();
            // Resume one page before the last recorded page: pageNum 5 goes to 0-based index 3,
            // which is page 4. Page 1 needs no jump.
            int pageNum = progress.pageNumber;
            // 0 means no page has been recorded yet, so progress starts at page 1.
            if(pageNum == 0){
                //set the new page number to 1
                progress.pageNumber = 1;
                //update view count
                progress.pageViewCount = Math.max(progress.pageViewCount, progress.pageNumber);
                //save the progress
                host.getSession().setProgress(progress);
                host.reportProgress(progress.pageNumber  *100 / Math.max(1, pdfViewer.getPageCount()));
            }
            else if(pageNum > 1)
                //if not the first page, jump back near the last viewed page
                pdfViewer.goToPage(Math.max(0, pageNum -2));
        }
    }

    @Override
    public void release() {
        pdfViewer.close();
    }

    @Override
    public void bindMaterial(LectureItem material) {
        this.material = material;

        // The one-element array lets the background callback hand the file to onComplete, because the
        // anonymous class can capture only effectively final locals. getFile runs in
        // doInBackground, and openPdf runs in onComplete.
        File[] destFile= new File[1];
        //asynchronously get the pdf and open it
        BackgroundTask loader = new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                openPdf(destFile[0]);
            }

            @Override
            public void doInBackground() {
                //get the pdf file
                destFile[0] = material.getFile();

                //open the asset
                AssetReader.readAsset(host.getContext(), material.file.Filename, true);
            }
        });
        //run the loader
        loader.execute();
    }
}
