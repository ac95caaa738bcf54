package com.obvalin.services

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.utility.FileUtils
import com.obvalin.utility.Utils
import java.io.File

/**
 * Runs each queued intent on a worker thread one at a time; the actual transfer is handed to the
 * system DownloadManager, so this service returns as soon as the request is enqueued.
 */
class DownloadService : IntentService(DownloadService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        // All three extras are required: a missing intent or extra throws here, before the try
        // block, so no browser fallback happens.
        intent!!.apply {
            val downloadUrl = getStringExtra("download_path")
            val localPath = getStringExtra("destination_path")
            val fileName = getStringExtra("file_name")
            startDownload(downloadUrl!!, localPath!!, fileName!!)
        }

    }

    /**
     * The file lands at <Downloads>/<localPath>/<fileName>.pdf (the platform takes public downloads
     * only into its standard folders); the same path is deleted first so the new download does not
     * sit beside an older copy.
     */
    private fun startDownload(downloadUrl: String, localPath: String, fileName: String) {
        try {
            // Remove any previous copy of the file before downloading again
            FileUtils.getInstance().deleteFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + localPath + File.separator + fileName + ".pdf"))
            //Main code to download file
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE) // Set if download is allowed on Wifi, mobile data or both networks
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(getString(R.string.export_task) + " : " + fileName)
            request.setVisibleInDownloadsUi(true)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localPath + File.separator + fileName + ".pdf")
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?)?.enqueue(request)
        } catch (ex: Exception) {
            // If building or enqueueing the request fails, the URL is opened for the user instead
            // so the file can still be fetched.
            ex.printStackTrace()
            Utils.redirectUserToUrl(AppManager.getInstance().activity, downloadUrl)
        }
    }


    companion object {
        @JvmStatic
        fun getDownloadService(
            context: Context,
            source: String?, destination: String?, jobId: String?
        ): Intent {
            // The job id is passed as the file name, so each job maps to one PDF that is
            // overwritten on re-export.
            return Intent(context, DownloadService::class.java)
                .putExtra("download_path", source)
                .putExtra("destination_path", destination)
                .putExtra("file_name", jobId)
        }
    }
}
