/*
 * Replaces PrintManager.print so that the job is recorded and then, on a later main-looper turn,
 * laid out and written to a temp file, with no dialog shown. The job's info becomes completed when
 * onWriteFinished is called, or failed if an exception escapes.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's print spooler, which Robolectric lacks: {@code print} queues a job and
 * then, on the main thread, lays out and writes the app's document to a file and finishes the
 * adapter, as the system print dialog does when the user prints.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    /** Every job queued in this process, oldest first, with the file each one was written to. */
    public static final List<PrintJob> JOBS = new ArrayList<>();
    public static final List<File> OUTPUTS = new ArrayList<>();
    @RealObject private PrintManager manager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_QUEUED);
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
        JOBS.add(job);
        new Handler(Looper.getMainLooper()).post(() -> spool(adapter, attributes, info));
        return job;
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (PrintJob job : JOBS) {
            if (job.getId().equals(printJobId)) return ReflectionHelpers.getField(job, "mCachedInfo");
        }
        return null;
    }

    private static void spool(PrintDocumentAdapter adapter, PrintAttributes attributes, PrintJobInfo info) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                try {
                    File output = File.createTempFile("print-job", ".out");
                    output.deleteOnExit();
                    OUTPUTS.add(output);
                    ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                            ParcelFileDescriptor.parseMode("w"));
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    info.setState(PrintJobInfo.STATE_COMPLETED);
                                }
                            });
                    // The destination is closed as soon as onWrite returns, so only output written
                    // within that call is kept.
                    destination.close();
                } catch (Exception failure) {
                    info.setState(PrintJobInfo.STATE_FAILED);
                }
                adapter.onFinish();
            }
        }, new Bundle());
    }
}
