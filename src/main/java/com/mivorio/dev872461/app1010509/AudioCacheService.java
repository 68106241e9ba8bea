/*
 * Keeps an in-memory audio cache map for a named cache file and hands loading, saving, downloading
 * and updates of other caches to helper services started by intent. The four inner receivers take
 * the helpers' local broadcasts back, update the map and rebroadcast public results. Requests
 * arrive through onStartCommand actions or through the AudioCacheControl methods of the bound
 * service. The fields currentFile, loadingFile, savingFile and pendingFile keep loads and saves
 * from overlapping, while activeDownloads and queuedUrls track the downloads this service owns.
 * After the last of those ends, the map is saved if lastChangeTime is newer than lastSaveTime and
 * the service leaves the foreground. The static caches map shares maps by file name with the
 * saver.
 */
package com.mivorio.dev872461.app1010509;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev872461.app1010509.AudioCacheControl.AudioCacheListener;
import com.mivorio.dev872461.app1010509.AudioCacheMap.CacheListener;
import com.mivorio.dev872461.app1010509.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its AudioCacheControl methods delegate to the field cache. When cache is null, as it is after
 * onDestroy, they return "", false or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	
	/**
	 * Request actions that onStartCommand checks. ACTION_START and ACTION_SET_ITEM are accepted
	 * there but do nothing.
	 */
	public static final String ACTION_START			    = "com.mivorio.dev872461.app1010509.AudioCache.action.START";
	public static final String ACTION_SET_ITEM			= "com.mivorio.dev872461.app1010509.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD			= "com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE			= "com.mivorio.dev872461.app1010509.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE		= "com.mivorio.dev872461.app1010509.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE		= "com.mivorio.dev872461.app1010509.AudioCache.action.SAVE_CACHE";

	/**
	 * Carries the item key to AudioCacheUpdater and is read back from its SAVED, CANCELLED and
	 * ERROR broadcasts.
	 */
	public static final String EXTRA_KEY				= "com.mivorio.dev872461.app1010509.extra.KEY";

	public static final String EXTRA_FROM_URI			= "com.mivorio.dev872461.app1010509.extra.FROM_URI";
	public static final String EXTRA_AUTOPLAY			= "com.mivorio.dev872461.app1010509.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT	= "com.mivorio.dev872461.app1010509.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE			= "com.mivorio.dev872461.app1010509.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED	= "com.mivorio.dev872461.app1010509.extra.ONLY_IF_CHANGED";

	/**
	 * Sent by broadcastStatusChange, with EXTRA_STATUS holding the CacheState name and EXTRA_FILE
	 * the item key.
	 */
	public static final String ACTION_STATUS_CHANGE		= "com.mivorio.dev872461.app1010509.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_FILE				= "com.mivorio.dev872461.app1010509.extra.FILE";

	public static final String ACTION_SAVED				= "com.mivorio.dev872461.app1010509.AudioCache.broadcast.SAVED";
	public static final String ACTION_CANCELLED			= "com.mivorio.dev872461.app1010509.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR				= "com.mivorio.dev872461.app1010509.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILENAME			= "com.mivorio.dev872461.app1010509.extra.FILENAME";

	public static final String ACTION_DOWNLOADING		     = "com.mivorio.dev872461.app1010509.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_ALREADY_IN_CACHE	     = "com.mivorio.dev872461.app1010509.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADED		     = "com.mivorio.dev872461.app1010509.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_LOADED                 = "com.mivorio.dev872461.app1010509.AudioCache.broadcast.LOADED";
	public static final String ACTION_DELETED			     = "com.mivorio.dev872461.app1010509.AudioCache.broadcast.DELETED";
	public static final String EXTRA_TO_PATH		         = "com.mivorio.dev872461.app1010509.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE	         = "com.mivorio.dev872461.app1010509.extra.ERROR_MESSAGE";

	public static final String EXTRA_TIMESTAMP				= "com.mivorio.dev872461.app1010509.extra.TIMESTAMP";

	/**
	 * Extras used only between this service and its helpers. EXTRA_MERGE_AND_DELETE marks a loader
	 * request made by mergeFile, so the loader receiver merges the result instead of switching to
	 * it.
	 */
	private static final String EXTRA_STATUS					= "com.mivorio.dev872461.app1010509.extra.STATUS";
	private static final String EXTRA_PATH						= "com.mivorio.dev872461.app1010509.extra.PATH";
	private static final String EXTRA_MERGE_AND_DELETE			= "com.mivorio.dev872461.app1010509.extra.MERGE_AND_DELETE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME		= "com.mivorio.dev872461.app1010509.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ACCEPT_HEADER				= "com.mivorio.dev872461.app1010509.extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES			= "com.mivorio.dev872461.app1010509.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES				= "com.mivorio.dev872461.app1010509.extra.TOTAL_BYTES";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES	= "com.mivorio.dev872461.app1010509.extra.UNACCEPTABLE_MIME_TYPES";

	// Actions and broadcasts of the helper services
	private static final String DOWNLOADER_ACTION_CANCEL	= "com.mivorio.dev872461.app1010509.FileDownloader.action.CANCEL";
	/**
	 * Results from FileDownloader. onCreate registers a filter for exactly these five, handled by
	 * FileDownloaderReceiver.
	 */
	private static final String DOWNLOADER_DOWNLOADED		= "com.mivorio.dev872461.app1010509.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING		= "com.mivorio.dev872461.app1010509.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_PROGRESS			= "com.mivorio.dev872461.app1010509.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED		= "com.mivorio.dev872461.app1010509.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR			= "com.mivorio.dev872461.app1010509.FileDownloader.broadcast.ERROR";

	/**
	 * Saver results, matched against savingFile by AudioCacheSaverReceiver.
	 */
	private static final String SAVER_SAVED					= "com.mivorio.dev872461.app1010509.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED				= "com.mivorio.dev872461.app1010509.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_ERROR					= "com.mivorio.dev872461.app1010509.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Loader results. LOADED and FILE_NOT_FOUND can come from a normal load or from a
	 * merge-and-delete load.
	 */
	private static final String LOADER_LOADED				= "com.mivorio.dev872461.app1010509.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_FILE_NOT_FOUND		= "com.mivorio.dev872461.app1010509.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED			= "com.mivorio.dev872461.app1010509.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_ERROR				= "com.mivorio.dev872461.app1010509.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Sent to AudioCacheUpdater when a finished download belongs to a cache file other than
	 * currentFile.
	 */
	private static final String UPDATER_ACTION_SET_DOWNLOADED	= "com.mivorio.dev872461.app1010509.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_SAVED					= "com.mivorio.dev872461.app1010509.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_CANCELLED				= "com.mivorio.dev872461.app1010509.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_ERROR					= "com.mivorio.dev872461.app1010509.AudioCacheUpdater.broadcast.ERROR";

	// This is the notification channel for downloads.
    private static final String CHANNEL_DOWNLOAD = "audio_cache";

	/**
	 * Two kinds of load reach this receiver: a normal one from startLoad, which set loadingFile,
	 * and a merge from mergeFile, flagged with EXTRA_MERGE_AND_DELETE, which never touches
	 * loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String intentAction = intent.getAction();

	        if (LOADER_LOADED.equals(intentAction)) {
	        	// A cache file was loaded, either to use it
	        	//  or to merge it into the current one.
	        	
        		String file = intent.getStringExtra(EXTRA_FILENAME);
        		
        		boolean success = false;

        		// Merge path: the map registered under file absorbs the current map, becomes the
        		// current map and is registered under currentFile, and the source file is then
        		// deleted and forgotten. If nothing is registered under file, nothing changes and
        		// no LOADED broadcast is sent.
        		if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
        			// Merge and delete the file
        			
        			if ((file != null) && (file.length() > 0) && (!file.equals(currentFile))) {
            			AudioCacheMap cache = getCache(file);
            			if (cache != null) {
            					cache.mapListener = mapListener;
            					cache.changeListener = cacheListener;
            					
                    			// The skip when both are the same object keeps a map from merging
                    			// into itself.
                    			if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                            		cache.merge(AudioCacheService.this.cache);
                            	}
                            	// It is registered under currentFile rather than file, so the
                            	// merged map now stands for the current cache file.
                            	AudioCacheService.this.cache = cache;
                            	// Replace the in-map version with the merged one
                            	registerCache(currentFile, AudioCacheService.this.cache);
            				
	        				// getFileStreamPath resolves the bare name inside the app's private
	        				// files directory.
	        				File cacheFile = getFileStreamPath(file);
	        				final String deleteFile = cacheFile.getAbsolutePath();
	        				if (cacheFile.exists()) {
	        					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
	        						@Override
	        						public final void onComplete(boolean success) {
	        							// Nothing to do once the merged file is gone
	        						}
	        					});
	        					deleteTask.execute(deleteFile);
	        				}
	        				
	        				// Marking it not found makes mergeFile refuse this name from now on,
	        				// whether or not the asynchronous delete succeeds.
	        				markNotFound(AudioCacheService.this, file);
                            if ((file != null) && (file.length() > 0)) {
                            	if (caches != null)	caches.remove(file);
                            }
                            success = true;
            			}
        			}
        			// Stamping lastChangeTime makes hasUnsavedChanges true, so the merged map is
        			// written by the next saveIfChanged.
        			if (success) {
	        			lastChangeTime = System.currentTimeMillis();
	        			broadcastLoaded(file);
        			}
        			
        			// Returning here keeps a merge result from clearing loadingFile, which may
        			// belong to a normal load still running.
        			return;
        		}

        		// The user may have switched files while this load ran. Only a result for the file
        		// that is still current is applied. Others are dropped, and no longer block a
        		// later load of their file.
        		if ((file == null) || (file.length() <= 0) || !file.equals(currentFile)) {
        			// This load has been superseded...
        			if ((file != null) && file.equals(loadingFile)) loadingFile = "";
	        		return;
	        	}
        		
        		// Adopts the map registered under file, merging the in-memory one into it. If
        		// nothing is registered, switchCache makes an empty map and calls startLoad, which
        		// does nothing while loadingFile still equals file.
        		switchCache(file, true);
        		
        		if ((file != null) && (file.length() > 0) && file.equals(pendingFile)) {
   					// We've finally loaded this file
   					pendingFile = "";
        		}
        		
        		success = true;
        		
	        	if (success) {
	        		
	            	lastChangeTime = System.currentTimeMillis();
	                broadcastLoaded(file);
	        	}
	        	// Clearing loadingFile lets a later startLoad of the same name run again.
	        	loadingFile = "";
	        	
	        } else if (LOADER_CANCELLED.equals(intentAction)) {
	        	
	        	// Cancel any pending request
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
	           	
	           	// Only the load in flight is reported. A cancel for any other name is dropped.
	           	if ((file != null) && (file.equals(loadingFile))) {
	               	broadcastCancelled(file);
		           	loadingFile = "";
	        	}
	        	
	        } else if (LOADER_FILE_NOT_FOUND.equals(intentAction)) {
	        	
	        	// Pending load failed
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
	           	
	        	// If this is a file set for deletion, remember this
	            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
	            	// A merge source that is missing is recorded, so mergeFile stops asking for
	            	// it.
	            	markNotFound(AudioCacheService.this, file);
	            	
	            } else if ((file != null) && (file.equals(loadingFile))) {
	               	// broadcastError sends an empty EXTRA_FILE, so listeners learn only that the
	               	// current load failed.
	               	broadcastError();
		           	loadingFile = "";
	        	}
	        	
	        } else if (LOADER_ERROR.equals(intentAction)) {
	        	
	        	// Pending load failed
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
	           	
	        	// Errors on files set for deletion are ignored
	            if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
	            		&& (file != null) && (file.equals(loadingFile))) {
               	broadcastError();
	           	loadingFile = "";
	        	}
	        }
	    }
	}

	/**
	 * Each of the three results counts only when its file name equals savingFile. It then clears
	 * savingFile and starts any load recorded in pendingFile that was waiting for the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	        String intentAction = intent.getAction();

	        if (SAVER_SAVED.equals(intentAction)) {
	        	
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
        		if ((file != null) && (file.equals(savingFile))) {
	        		// lastSaveTime moves only on success, so after a cancel or an error
	        		// hasUnsavedChanges stays true and the next saveIfChanged tries again.
	        		lastSaveTime = System.currentTimeMillis();
	        	
	        		broadcastSaved(file);
	        		savingFile = "";
	        		
	        		if ((pendingFile != null) && (pendingFile.length() > 0)) {
	        			// startLoad clears pendingFile itself only when it actually starts.
	        			// Clearing it again here also covers the case where that name was already
	        			// loading.
	        			startLoad(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        	
	        } else if (SAVER_CANCELLED.equals(intentAction)) {
	        	
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
        		if ((file != null) && (file.equals(savingFile))) {
	        		broadcastCancelled(file);
	        		savingFile = "";
	        		
	        		if ((pendingFile != null) && (pendingFile.length() > 0)) {
	        			startLoad(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        	
	        } else if (SAVER_ERROR.equals(intentAction)) {
	        	
	        	String file = intent.getStringExtra(EXTRA_FILENAME);
        		if ((file != null) && (file.equals(savingFile))) {
	        		broadcastError();
	        		savingFile = "";
	        		
	        		if ((pendingFile != null) && (pendingFile.length() > 0)) {
	        			startLoad(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        }
	    }
	}

	/**
	 * isCurrentCache is true when the download was started for currentFile, since startDownload
	 * stamps EXTRA_AUDIO_CACHE_FILENAME with it. A download for another cache is still handled
	 * here if the current map holds the same key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String intentAction = intent.getAction();

	        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
	        // Worked out once for every action. A missing cache file name counts as not current.
	        boolean isCurrentCache = (cacheFile != null) && cacheFile.equals(currentFile);

	        if (DOWNLOADER_DOWNLOADING.equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle downloads for the current cache or items it holds
                	if (isCurrentCache || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setStatus(fromUri, CacheState.DOWNLOADING);

                		// Recording the key in queuedUrls makes startDownload return early for it,
                		// and makes the end-of-download handlers treat it as owned.
                		markQueued(fromUri);

						// Broadcast the downloading message
						broadcastDownloading(fromUri, toPath);
					}
				}
	        }

	        // This is a separate if, not an else-if, but DOWNLOADING and DOWNLOADED are different
	        // actions, so at most one of the two blocks runs for an intent.
	        if (DOWNLOADER_DOWNLOADED.equals(intentAction)) {

				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle downloads for the current cache or items it holds
                	if (isCurrentCache || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setCached(fromUri, true);

						cache.setStatus(fromUri, CacheState.DOWNLOADED);

						// The autoplay PendingIntent is fired only when the flag was set. If its
						// creator has cancelled it, the send throws and the request is dropped.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();

								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Ownership must be read before the key is removed from queuedUrls below,
						// because isQueued returns false afterwards.
						boolean ownedDownload = isCurrentCache || isQueued(fromUri);

						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						// Broadcast the downloaded message
						broadcastDownloaded(fromUri, toPath);

						// Only update if we owned this download...
						if (ownedDownload) {
							// Each owned end pairs with one ++ in startForegroundDownload.
							// Clamping at 0 absorbs extra ends. The end that reaches 0 saves if
							// needed, and stopForeground(true) also removes the download
							// notification.
							--activeDownloads;
							if (activeDownloads <= 0) {
								// No more active downloads: save and leave the foreground
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}

                	// This runs whether or not the block above matched. For a cache file that is
                	// not current, the updater gets every original extra plus explicit cache name,
                	// key and path, and records the item in that other cache.
                	if (!isCurrentCache) {
                		// The download belongs to another cache; let the updater record it there

                		String path = intent.getStringExtra(EXTRA_TO_PATH);

                		if ((cacheFile != null) && (!cacheFile.isEmpty()) &&
                			(fromUri != null) && (!fromUri.isEmpty()) &&
                			(path != null) && (!path.isEmpty())) {

	                		Intent updateIntent = new Intent(
			                		UPDATER_ACTION_SET_DOWNLOADED, null,
			                		getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
							updateIntent.putExtra(EXTRA_KEY, fromUri);
							updateIntent.putExtra(EXTRA_PATH, path);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}

	        } else if (DOWNLOADER_PROGRESS.equals(intentAction)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle downloads for the current cache or items it holds
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Both counts default to 0 when the downloader omits them.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Takes the text after the last '/', or else after the last '\\'. For
                        // example "/cache/a1.mp3" gives "a1.mp3", and "a1.mp3" with no separator
                        // stays whole.
                        String fileName = "";
                        if (toPath != null) {
							int idx = toPath.lastIndexOf('/');
							if (idx < 0) {
								idx = toPath.lastIndexOf('\\');
							}
                            if (idx >= 0) {
                                fileName = toPath.substring(idx + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        // The builder is shared, and this notification uses the same id as
                        // startForeground, so each progress update replaces the foreground
                        // notification rather than adding one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

	        } else if (DOWNLOADER_CANCELLED.equals(intentAction)) {

				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					// Only handle downloads for the current cache or items it holds
                	if (isCurrentCache || cache.hasItem(fromUri)) {
						// The status is set even for a download this service does not own. Only
						// owned downloads change the counters.
						cache.setStatus(fromUri, CacheState.CANCELLED);

						// Only update if we owned this download...
						if (isCurrentCache || isQueued(fromUri)) {
							if (queuedUrls != null) {
								queuedUrls.remove(fromUri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								// No more active downloads: save and leave the foreground
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

	        } else if (DOWNLOADER_ERROR.equals(intentAction)) {

				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0) {
					// Only handle downloads for the current cache or items it holds
                	if (isCurrentCache || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheState.ERROR);

						// A message from the downloader is forwarded with the item key. Without
						// one, the generic error with an empty EXTRA_FILE is sent.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if ((message != null) && (message.length() > 0)) {
							Intent errorIntent = new Intent();

							errorIntent.setAction(ACTION_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

							errorIntent.putExtra(EXTRA_FILE, fromUri).putExtra(EXTRA_ERROR_MESSAGE, message);

							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

                		// Only update if we owned this download...
						if (isCurrentCache || isQueued(fromUri)) {
							if (queuedUrls != null) {
								queuedUrls.remove(fromUri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								// No more active downloads: save and leave the foreground
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
	        }
	    }
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in cache files other than
	 * the current one. A key in queuedUrls is counted as an owned download ending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String intentAction = intent.getAction();

			if (UPDATER_SAVED.equals(intentAction)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if ((key == null) || (key.length() <= 0))
	                return;

				String path = intent.getStringExtra(EXTRA_PATH);

				// Autoplay is honoured here because for another cache this is when the file is
				// really in place.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				if (isQueued(key)) {
					if (queuedUrls != null) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}

					// Broadcast the downloaded message
					broadcastDownloaded(key, path);

					--activeDownloads;
					if (activeDownloads <= 0) {
						// No more active downloads: save and leave the foreground
						activeDownloads = 0;

						saveIfChanged();
						stopForeground(true);
					}

					return;
				}

				// A key that is not queued still gets a DOWNLOADED broadcast, but the counters
				// stay as they are.
				broadcastDownloaded(key, path);
	        } else if (UPDATER_CANCELLED.equals(intentAction)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if ((key == null) || (key.length() <= 0))
	                return;

                // Cancel and error send no broadcast of their own here. They only release an owned
                // download.
                if (isQueued(key)) {
	                if (queuedUrls != null) {
		                queuedUrls.remove(key);
		                if (queuedUrls.isEmpty()) {
			                queuedUrls = null;
		                }
                	}

	                --activeDownloads;
	                if (activeDownloads <= 0) {
		                // No more active downloads: save and leave the foreground
		                activeDownloads = 0;

		                saveIfChanged();
		                stopForeground(true);
	                }
	            }
	        } else if (UPDATER_ERROR.equals(intentAction)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if ((key == null) || (key.length() <= 0))
					return;

                if (isQueued(key)) {
	                if (queuedUrls != null) {
		                queuedUrls.remove(key);
		                if (queuedUrls.isEmpty()) {
			                queuedUrls = null;
		                }
                	}

	                --activeDownloads;
	                if (activeDownloads <= 0) {
		                // No more active downloads: save and leave the foreground
		                activeDownloads = 0;

		                saveIfChanged();
		                stopForeground(true);
	                }
                }
	        }
	    }
	}

	/**
	 * Name of the cache file whose map is in cache. Empty means none has been chosen yet, which
	 * switchFile treats as the merge case.
	 */
	private String currentFile = "";

	// pendingFile holds a cache file to load
	//  once the running save has finished
	private String savingFile;
	private String loadingFile;
	private String pendingFile = "";
	
	/**
	 * Attached to every map the service adopts. It turns the map's file-deletion reports into
	 * DELETED or ERROR broadcasts.
	 */
	private CacheListener mapListener = new CacheListener() {
		
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
				
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The current cache.
	// The service can keep several caches (see caches),
	//  but this is the one in use.
	private AudioCacheMap cache = new AudioCacheMap(1024, mapListener);

	/**
	 * When non-null, it gets each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheListener listener;

	/**
	 * Static, so maps outlive a destroyed service and the saver can look them up by file name. It
	 * is a ConcurrentHashMap created on first registerCache.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * hasUnsavedChanges compares the two. For example, a change at 5000 and a save at 4000 means
	 * unsaved, and a later SAVED at 6000 makes it saved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads started in the foreground and not yet ended. queuedUrls holds their keys
	 * and is set back to null whenever it becomes empty.
	 */
	private int activeDownloads;
	private Set<String> queuedUrls;

	/**
	 * broadcastManager is set first, because every receiver below registers with it. The channel
	 * is created only on API 26 and later, where notifications need one.
	 */
	@Override
	public void onCreate() {
	    super.onCreate();

	    broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_DOWNLOAD,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

	    // The field initializer already made a map. This check covers a null or EMPTY value so
	    // later code can rely on a live map.
	    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(1024, mapListener);
		}
	    // cacheListener is declared after cache, so it was still null when the field initializer
	    // built the map. It is attached here instead.
	    cache.changeListener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile and loadingFile become "" only together with their receivers, and
				// onDestroy resets them the same way.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Clients that bind get a ServiceBinder holding this instance and call its AudioCacheControl
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
    }

	/**
	 * ACTION_SAVE_CACHE and ACTION_LOAD_CACHE fall back to currentFile when no name is given.
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
			
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if ((file == null) || (file.length() == 0)) {
				file = currentFile;
			}
			if ((file != null) && (file.length() > 0)) {
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With EXTRA_ONLY_IF_CHANGED set and lastChangeTime not past lastSaveTime, no save
				// is started.
				if (!onlyIfChanged || hasUnsavedChanges()) {
					saveCache(file);
				}
			}
			
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if ((file == null) || (file.length() == 0)) {
				file = currentFile;
			}
			// startLoad itself ignores an empty name and a name already loading.
			startLoad(file);
			
		} else if (action.equals(ACTION_SET_ITEM)) {
			
        } else 	if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			
			deleteCache(fromUri);
			
		}
			
        return START_NOT_STICKY;
    }

	/**
	 * Matches the 1024 passed to every AudioCacheMap constructor in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so helper results arriving later cannot reach a service
	 * whose cache is about to be nulled. saveIfChanged still reads cache, so it runs before the
	 * field is cleared.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}
		
		saveIfChanged();

		// The map stays in the static caches. Detaching its listeners stops it from calling back
		// into this destroyed instance.
		if (cache != null) {
			cache.changeListener = null;
			cache.mapListener = null;
		}
		cache = null;
		
	    super.onDestroy();
	}

	@Override
	public void onLowMemory(){
	    super.onLowMemory();
	}
	
	/**
	 * Saves only currentFile. While currentFile is empty, startSave does nothing and the changes
	 * stay unsaved.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, cache);
		}
	}
	
	private void saveCache(String name) {
		startSave(name, cache);
	}
	
	/**
	 * The saver intent carries only the file name, so the map is registered first for the saver to
	 * look it up. A save of the same name already in flight is refused. A different name replaces
	 * savingFile, and the earlier save's result is then ignored.
	 */
	private void startSave(String file, AudioCacheMap cache) {
		if ((file != null) && (file.length() > 0) && (cache != null) && (!file.equals(savingFile))) {
			
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			
			registerCache(file, cache);
			
			// We'll ask the saver to save from the registered cache
			//	rather than passing the cache here
			saveIntent.putExtra(EXTRA_FILENAME, file);
	        savingFile = file;

	        ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * Uses startService rather than a foreground start. Setting loadingFile before the request
	 * goes out means a quick result is still recognised as the current load.
	 */
	final void startLoad(String file) {
		if ((file != null) && (file.length() > 0) && (!file.equals(loadingFile))) {
			
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, file);
			loadingFile = file;
			startService(loadIntent);
			
			if (file.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * A null map removes the entry. A null or empty name is ignored.
	 */
	public static void registerCache(String file, AudioCacheMap cache) {
		if ((file != null) && (file.length() > 0)) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(file, cache);
				} else {
					caches.remove(file);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name, for a name never registered, or before any registration has
	 * happened.
	 */
	public static AudioCacheMap getCache(String file) {
		if ((file != null) && (file.length() > 0) && (caches != null)) {
			return caches.get(file);
		}
		
		return null;
	}
	
	/**
	 * Skips names marked not found and the current file. The flagged loader request is handled by
	 * the merge path of AudioCacheLoaderReceiver, and since loadingFile is not set, a merge can
	 * run beside a normal load.
	 */
	public final void mergeFile(String file) {

		if ((file.length() > 0) &&
			(!isNotFound(this, file)) &&
			(!file.equals(currentFile))) {
			
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, file);
			loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			
			startService(loadIntent);
			
		}
	}
	
	/**
	 * Registers before saving so that switchCache can later find this same in-memory map under the
	 * old name.
	 */
	private void persistCurrent() {
		registerCache(currentFile, cache);
		saveCache(currentFile);
	}
	
	/**
	 * A registered map for file is adopted with its listeners attached again, because onDestroy
	 * may have detached them, and with merge it absorbs the current map's items. Otherwise a fresh
	 * map is registered under file and a load is started. currentFile changes last in both cases.
	 */
	private void switchCache(String file, boolean merge) {
		AudioCacheMap other = getCache(file);
		
		if (other == null) {
			
			cache = new AudioCacheMap(1024, mapListener);
			cache.changeListener = cacheListener;
			
			registerCache(file, cache);
			
			startLoad(file);
			
		} else {
			other.mapListener = mapListener;
			other.changeListener = cacheListener;
			
			if (merge && (cache != null) && (other != cache)) {
				other.merge(cache);
			}
			cache = other;
		}
		
		// Set the new file
		currentFile = file;
	}
	
	/**
	 * Same file does nothing. With no current file, the new file's map absorbs whatever was
	 * gathered beforehand. Otherwise the current map is registered and saved first, then replaced
	 * without merging. If cache is null, it switches without saving.
	 */
	public final void switchFile(String file) {

		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) {
					return;
				}
				
				if ((currentFile == null) || (currentFile.length() <= 0)) {
					// If there's no current cache file,
					//	then merge any existing in-memory cache data
					switchCache(file, true);
					return;
				}

				persistCurrent();
			}

			switchCache(file, false);
		}
	}

	/**
	 * Example: lastChangeTime 7000 against lastSaveTime 7000 gives false, because only a strictly
	 * newer change counts.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the ArraySet on first use. A repeated key is stored once, since the DOWNLOADING
	 * broadcast marks again a key startDownload already marked.
	 */
	private void markQueued(String fromUri) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<>();
		}

		queuedUrls.add(fromUri);
	}

    /**
     * Also returns false for a null key, so callers need no check of their own.
     */
    final boolean isQueued(String fromUri) {
        return (queuedUrls != null) && (fromUri != null) && queuedUrls.contains(fromUri);
    }

	/**
	 * A plain download: no overwrite, no autoplay.
	 */
	public final boolean download(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}

	/**
	 * Built once and reused, so content text and progress set by one caller stay on later builds
	 * unless they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_DOWNLOAD)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
		}

        return notificationBuilder;
    }

	/**
	 * Returns true when the key is already queued, when a cached copy exists on disk, or when a
	 * download was started. It returns false for a null cache, an empty key or disabled caching.
	 * An item marked cached whose file is gone is downloaded again.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isQueued(fromUri)) {
			return true;
		}

		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getItemPath(fromUri);

				if (new File(toPath).exists()) {
					// We actually have this file in the cache,
					//	so broadcast that it's already in our cache
					cache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);

					return true;
				}
			}

            if (CacheSettings.isCacheEnabled()) {
		// Run in the foreground while downloading.
		// Each finished download decrements the active count;
		//	when none are left, the cache is saved and the service leaves the foreground.

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Goes foreground and counts this download before the downloader starts, so its end always
		// finds a matching count.
		startForegroundDownload(notification);

                cache.setStatus(fromUri, CacheState.QUEUED);

                // Creates the cache directory if needed. The return value is not checked.
                File cacheDir = new File(cache.getCachePath());
                cacheDir.mkdirs();
                // The generated name is stored on the item before getItemPath is read for
                // EXTRA_TO_PATH.
                String fileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // Stamps the cache file this download belongs to, which FileDownloaderReceiver
                // compares with currentFile.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                	downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader always gets false. The overwrite argument only decides whether an
                // existing cached copy is skipped above.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(downloadIntent);

                markQueued(fromUri);

				return true;
            }
		}

		return false;
	}

	/**
	 * A cancel request goes out only while the item is QUEUED or DOWNLOADING. The outcome comes
	 * back as DOWNLOADER_CANCELLED.
	 */
	public final void cancelDownload(String fromUri) {
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheState state = cache.getStatus(fromUri);
			if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
				Intent downloadIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);

				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);

				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

				startService(downloadIntent);
			}
		}
	}

	/**
	 * Returns true for any cached item, even when its path is empty and nothing is done. It
	 * returns false when the item is not cached, caching is disabled or there is no cache.
	 * Deleting a file on disk is asynchronous, and the result is broadcast from the task's
	 * callback.
	 */
	public final boolean deleteCache(final String uri) {
		if ((cache != null) && (uri != null) && (uri.length() > 0) && CacheSettings.isCacheEnabled()) {

			if (cache.isCached(uri)) {
        		final String path = cache.getItemPath(uri);

				if ((path != null) && (path.length() > 0)) {
					if (new File(path).exists()) {
						// The map is kept here, since a service destroyed meanwhile drops its field.
						final AudioCacheMap map = cache;
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                            @Override
                            public final void onComplete(boolean success) {

                                if (success) {
                                    map.setCached(uri, false);
                                    map.setStatus(uri, CacheState.READY);

                                    broadcastDeleted(uri, path);

                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);

					} else {
						// The file isn't on disk; just reset the item to ready.
						cache.setCached(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}

				return true;
            }
		}

		return false;
	}

	/**
	 * These accessors all fall back to "", false, CacheItem.empty() or no action when cache is
	 * null.
	 */
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		}

		return "";
	}

	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}

		return CacheItem.empty();
	}
	
	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);
		}

		return false;
	}
	
	public final boolean isCached(String fromUri) {
		if (cache != null) {
            return cache.isCached(fromUri);
		}

		return false;
	}
	
	public final void setCached(String fromUri, boolean cached) {
		if (cache != null) {
			cache.setCached(fromUri, cached);
		}
	}

    public final void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    public final void setStatus(String fromUri, CacheState status) {
		if (cache != null) {
	        cache.setStatus(fromUri, status);
		}
    }

    public final void setProgressAndStatus(String fromUri, int percentLoaded, CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, percentLoaded, status);
        }
    }

    public final String getItemPath(String fromUri) {
		if (cache != null) {
	        return cache.getItemPath(fromUri);
	    }
	    
	    return "";
	}

    public final String getItemFileName(String fromUri) {
		if (cache != null) {
	        return cache.getItemFileName(fromUri);
	    }
	    
	    return "";
	}
	
	/**
	 * Every outgoing broadcast adds CATEGORY_DEFAULT, so a listener's IntentFilter must include
	 * that category to match.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an empty EXTRA_FILE. broadcastErrorMessage is the form that names the item and carries
	 * a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");
        
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();

		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, file);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stored in the private preferences file "AudioCacheService" under "notfound_" plus the name,
	 * for example "notfound_old.cache". It lasts across restarts, and apply writes it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String name) {
		if ((name != null) && (name.length() > 0)) {
			SharedPreferences sharedPreferences = 
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean(
							"notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Reads the same key markNotFound writes. An empty or null name counts as not marked.
	 */
	private static boolean isNotFound(Context context, String name) {
		if ((name != null) && (name.length() > 0)) {
			SharedPreferences sharedPreferences = 
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				return sharedPreferences.getBoolean("notfound_" + name, false);
			}
		}
		return false;
	}

	/**
	 * Set in onCreate. Each receiver field stays null until registered and is nulled again in
	 * onDestroy.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Every status change stamps lastChangeTime, which saveIfChanged relies on to decide whether a
	 * save is due.
	 */
	private AudioCacheListener cacheListener = new AudioCacheListener() {
		
		@Override
		public final void onStatusChanged(String key, CacheState status) {
			
			lastChangeTime = System.currentTimeMillis();

			// We want to ensure we always broadcast the status changes
			broadcastStatusChange(key, status);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	private void broadcastStatusChange(String key, CacheState status) {
		Intent intent = new Intent();

		intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status travels as the enum name string, which a receiver can turn back with
		// CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Repeated startForeground calls with the same id only replace the notification. Each call
	 * still counts one more active download.
	 */
	private void startForegroundDownload(Notification notification) {
		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);
	}

}
