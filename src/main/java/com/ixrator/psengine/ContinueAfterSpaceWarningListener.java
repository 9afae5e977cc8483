/*
 * Runs when the user goes ahead despite the free-space warning. It switches to the progress
 * layout, binds its views into the downloader and starts checkAndDownload, the same steps
 * StartDownloadClickListener takes when there is enough space.
 */
package com.ixrator.psengine;

import android.view.WindowManager;

import com.ixrator.polda2eng.R;

final class ContinueAfterSpaceWarningListener implements android.content.DialogInterface.OnClickListener
{
	private StartDownloadClickListener clickOwner;
	
	ContinueAfterSpaceWarningListener(StartDownloadClickListener creator) {
		clickOwner = creator;
	}

	@Override
	public final void onClick(android.content.DialogInterface dialog, int whichButton) {
		ObbDownloader downloader = clickOwner.downloader;
		
		downloader.activity.setContentView(R.layout.dw_progress);
		downloader.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        downloader.activity.findViewById(R.id.button1).setOnClickListener(downloader.cancelListener);

    	downloader.progressBar = downloader.activity.findViewById(R.id.progressBar1);
    	// The bar counts kilobytes, so both its maximum and the progress set in updateProgress
    	// divide bytes by 1024; for example, 3 GB gives a maximum of 3145728.
    	downloader.progressBar.setMax((int) (downloader.totalSize / 1024));

    	downloader.speedView = downloader.activity.findViewById(R.id.textView7);
    	downloader.speedView.setText(ObbDownloader.formatSize(downloader.totalSize));

    	downloader.speedView = downloader.activity.findViewById(R.id.textView8);
    	downloader.progressView = downloader.activity.findViewById(R.id.textView5);
        downloader.timeView = downloader.activity.findViewById(R.id.textView10);

        downloader.updateProgress();

        downloader.checkAndDownload();
	}
}
