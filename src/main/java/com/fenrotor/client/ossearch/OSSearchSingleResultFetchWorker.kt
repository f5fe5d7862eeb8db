/*
 * Fetches the search result for one place id in the background and turns each returned item into a
 * stored shortcut with a thumbnail. The companion schedules the work under one unique name,
 * passing the place id as input data. doWork builds the request from that id, calls the
 * notifications interface, then, for each item in turn, resolves a thumbnail, creates a shortcut
 * and stores it. Per-run counts go to ShortcutMetrics, which is reset before the fetch and
 * recorded only on success. Errors other than cancellation ask WorkManager to retry.
 */
package com.fenrotor.client.ossearch

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import config.AppComponentProvider
import com.fenrotor.platform.http.postbody.notifications.SearchResultRequestItem
import com.fenrotor.platform.http.postbody.notifications.SingleOSSearchResultPostBody
import com.fenrotor.platform.http.returntypes.ossearch.SearchIndexItem
import com.fenrotor.platform.http.returntypes.ossearch.SearchResultIdentifier
import shortcut.ShortcutHelper
import shortcut.ShortcutResult
import logging.Logger
import java.util.concurrent.CancellationException
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class OSSearchSingleResultFetchWorker(
  appContext: Context,
  params: WorkerParameters
) : CoroutineWorker(appContext, params) {

  /**
   * Used both for the thumbnail cache setup and for each store call, so all disk work stays off
   * the caller's thread.
   */
  val dispatcher: CoroutineDispatcher = Dispatchers.IO

  /**
   * Wraps the id in a one-item request, so an input of 42 yields a body listing only identifier
   * 42.
   */
  private fun buildPostBody(): SingleOSSearchResultPostBody? {
    // A missing or non-positive place id means there is nothing to fetch.
    val placeId = inputData.getLong(KEY_PLACE_ID, -1).takeIf { it > 0 } ?: return null
    return SingleOSSearchResultPostBody(listOf(SearchResultRequestItem(SearchResultIdentifier(placeId))))
  }

  override suspend fun doWork(): Result {
    val tag = "OSSearchSingleResultFetchWorker"
    Logger.info(tag, "Starting OS search result fetch")

    // The cache is created once per run and shared by every item's thumbnail lookup.
    val thumbnailCache = withContext(dispatcher) {
      ThumbnailCache.create()
    }

    return coroutineScope {
      val postBody = buildPostBody()
      if (postBody == null) {
        // Failure rather than retry, since rerunning with the same input would still have no id.
        return@coroutineScope Result.failure()
      }
      ShortcutMetrics.reset()

    val processedItems = mutableListOf<SearchIndexItem>()
    val shortcutResults = mutableListOf<ShortcutResult>()

    // Items are handled one after another; an exception at any step stops the loop, and shortcuts
    // already stored in this run are kept.
    val result = runCatching {
      val response = AppComponentProvider.getNotificationsInterface().fetchSingleOSSearchResult(postBody)
      response.items.forEach { searchResult ->
        val shortcutResult = ShortcutHelper.fetchThumbnail(
          item = searchResult,
          thumbnailCache = thumbnailCache,
          dispatcher = dispatcher,
          appContext = applicationContext
        )

        val shortcut = ShortcutHelper.createShortcut(
          searchItem = searchResult,
          bitmap = shortcutResult.bitmap,
          appContext = applicationContext
        )

        withContext(dispatcher) {
          ThumbnailStore.store(applicationContext, shortcut)
        }

        processedItems += searchResult

        shortcutResults += shortcutResult
      }
      response
    }

    return@coroutineScope when {
      result.isSuccess -> {
        result.getOrNull()?.let { response ->
          Logger.info(tag, "OS search result fetch completed. Set ${response.items.size} shortcuts.")
          val total = response.items.size
          val withThumb = response.items.count { it.thumbnailUrl.isNotEmpty() }
          // A result counts as resolved only when it has a bitmap and did not come from the cache.
          // For three results (fresh with bitmap, cached, uncached without bitmap) the counts are
          // resolved 1, cached 1, missing 1.
          val resolved = shortcutResults.count { !it.cached && it.bitmap != null }
          val cached = shortcutResults.count { it.cached }
          val missingBitmap = shortcutResults.count { it.bitmap == null }
          ShortcutMetrics.record(
              ShortcutMetrics.ShortcutStats(
                  total = total,
                  withThumbnailUrl = withThumb,
                  resolved = resolved,
                  cached = cached,
                  missingBitmap = missingBitmap,
                  shortcutsSet = response.items.size
              )
          )
        }
        Result.success()
      }

      else -> when (val throwable = result.exceptionOrNull()) {
        is CancellationException -> {
          // Cancellation ends the work without retry.
          Result.failure()
        }

        else -> {
          Logger.error(tag, "Error fetching OS search results: ${throwable?.message}")
          // Any other error, network failure included, leaves WorkManager to schedule the retry.
          Result.retry()
        }
      }
    }
    }
  }

  companion object {

    /**
     * Input key shared by enqueueFetch, which writes it, and buildPostBody, which reads it.
     */
    private const val KEY_PLACE_ID = "place_id"
    /**
     * One unique name ties enqueueFetch and cancelPendingFetch to the same chain of work.
     */
    private const val FETCH_SINGLE_UNIQUE_JOB_NAME = "fetch_unique_search_result"

    /**
     * Cancels any pending fetch jobs.
     *
     * @param context An instance of [Context].
     */
    fun cancelPendingFetch(context: Context) {
      WorkManager.getInstance(context.applicationContext)
          .cancelUniqueWork(FETCH_SINGLE_UNIQUE_JOB_NAME)
    }

    /**
     * Schedules a fetch of the supplied [placeId]'s [SearchIndexItem]s to run once a network
     * connection is available. If a fetch is already queued, this one is appended after it.
     */
    fun enqueueFetch(context: Context, placeId: Long) {
      Logger.info(
          "OSSearchSingleResultFetchWorker",
          "Scheduling immediate OS search index sync")

      with(WorkManager.getInstance(context.applicationContext)) {
        val workRequest =
            OneTimeWorkRequest.Builder(OSSearchSingleResultFetchWorker::class.java)
                .setInputData(Data.Builder().put(KEY_PLACE_ID, placeId).build())
                .setConstraints(Constraints(NetworkType.CONNECTED, false, false, true))
                .build()

        // APPEND_OR_REPLACE queues this request after any pending one, but starts a fresh chain
        // when the earlier work failed or was cancelled.
        enqueueUniqueWork(
            FETCH_SINGLE_UNIQUE_JOB_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest)
      }
    }
  }
}
