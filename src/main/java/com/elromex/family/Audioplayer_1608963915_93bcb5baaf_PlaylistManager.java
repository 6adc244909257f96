/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences under "STATUS", so the static query
 * methods can read progress from any context without a service instance. Results go out as local
 * broadcasts, and loaded or expanded playlists are also handed to AudioService and kept in the
 * static currentPlaylist, which SAVE and EXPAND read. CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach work that is already running.
 */
package com.elromex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elromex.family.Playlist.PlaylistExpander;
import com.elromex.family.Playlist.PlaylistLoader;
import com.elromex.family.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608963915_93bcb5baaf_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status 		= PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL in onStartCommand; nothing in this class clears it, so it holds for the rest
	 * of this service instance.
	 */
	private volatile boolean 		cancelled 	= false;
	/**
	 * Holds the helper doing the current load or save so the cancel paths in onStartCommand and
	 * onDestroy can reach it.
	 */
	private volatile PlaylistLoader 		loader 		= null;
	private volatile PlaylistExpander 		expander 	= null;

	/**
	 * Static, so it outlives a single intent; LOAD and EXPAND set it, while SAVE and EXPAND read
	 * it as their input.
	 */
	private static Playlist  currentPlaylist 			= null;

	private LocalBroadcastManager broadcaster;


	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise returns null with
	 * status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist 	= null;
		loader 				= new PlaylistLoader();
		
		if (loader==null)
			return playlist;
		
		try {
			
			// Taken before load so the time spent reading the file does not count toward its age.
			long curTimeMillis = System.currentTimeMillis();
			long fileTimeMillis;
			
			loader.load(this, filename);
			
			// Status stays unchanged here; onHandleIntent sees loader.isCancelled() and reports
			// CANCELLED_LOADING.
			if (loader.isCancelled()) { // cancelled
				
			} else if (loader.isFailed()) { // nothing to load
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			} else {
				
				// find out how old the file is
				fileTimeMillis = loader.timestamp;
				
				long ageMilliSecs = curTimeMillis - fileTimeMillis;
	
				// A max age of zero or less turns the check off. With the default 86400000 (one
				// day), a file stamped 25 hours ago has age 90000000, which is greater, so it is
				// STALE; a timestamp in the future gives a negative age and is also STALE.
				if (maxAgeMillisecs>0 && (ageMilliSecs<0 || ageMilliSecs>maxAgeMillisecs)) { // it is old
	
					// file found, but it is too old
					setStatus(PlaylistStatus.STALE);
					
				} else { // file found, but it isn't too old
					
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
			        
			        // hand the loaded Playlist to the AudioService
			        AudioService.onPlaylistLoaded(playlist);
				}
			}

		} catch (FileNotFoundException e) {
			
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when the key has never been written; it uses the
	 * same preferences name as saveStatus, so it sees what the service stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status 					= PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences 	= context.getSharedPreferences("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager", Context.MODE_PRIVATE);

		if ((sharedPreferences!=null) && (sharedPreferences.contains("STATUS") )){
			
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Ends with a dot so callers can append a name to it.
	 */
	public static String getPackagePrefix() {
		
		return "com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
	 * any loader is made; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist==null) || (filename==null) || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);

		// Replacing the field lets CANCEL and onDestroy reach the helper doing the save.
		loader = new PlaylistLoader(playlist);
		
		if (loader==null)
			return;
		
    	try {
    		
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

        	broadcastPlaylistSaved(filename);
        	
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus("STATUS", this.status);
	}
	

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app process get it.
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", filename);
        
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores the status under the given key in the shared preferences.
	 * @param key the preference key
	 * @param value the status
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences sharedPreferences 	= getSharedPreferences("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager", Context.MODE_PRIVATE);
		
        if (sharedPreferences!=null) {
        	
            Editor editor = sharedPreferences.edit();
            
            if (editor!=null) {
            	
        		editor.putString(key, value.name());
            	// commit writes synchronously, so a receiver that calls getStatus after the
            	// broadcast that follows reads the new value.
            	editor.commit();
            }
        }
	}
	

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.STATUS", status.name());
		
		if (filename!=null)
			broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId!=null)
			broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
    
	/**
	 * Builds an explicit intent aimed at this service with the LOAD action and the filename extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		 Intent intent = new Intent("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.LOAD", null, context, Audioplayer_1608963915_93bcb5baaf_PlaylistManager.class);
		 
		 intent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", filename);
		 intent.putExtra("com.elromex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // in this context we want to load the playlist regardless
		 
		 return intent;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
	
		return status==PlaylistStatus.LOADING || (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
	
		return status==PlaylistStatus.SAVING || (status==PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audioplayer_1608963915_93bcb5baaf_PlaylistManager() {
		super("Audioplayer_1608963915_93bcb5baaf_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses broadcaster; IntentService calls onHandleIntent only after
		// onCreate, so it is set by then.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		 // onStartCommand runs on the main thread before the intent is queued, so handling CANCEL
		 // here reaches the load or expansion in progress instead of waiting behind it in the
		 // queue.
		 if (intent!=null) { // cancel the playlist load
			 
		    String action 			= intent.getAction();
            
            if ("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.CANCEL".equals(action)) {

            	cancelled = true;

            	if (loader!=null) loader.cancelMode = CancelMode.ABORT;
            	
            	if (expander!=null) expander.cancel();
            	
            	stopSelf();
            }
	       }

	   // CANCEL is still passed to super and queued; onHandleIntent takes no action for it.
	   return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		 // cancel everything
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving())) loader.cancelMode = CancelMode.ABORT;
		
		if (expander!=null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
       
        if (intent!=null) {
        	
            final String action = intent.getAction();
            
            if ("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.LOAD".equals(action)) { 

            	// Stored first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String 	filename 				= intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME");
            	// Without the extra the maximum age is one day; createLoadIntent passes 0, which
            	// skips the age check.
            	final long      maxAgeMillisSecs		= intent.getLongExtra("com.elromex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	Playlist playlist = null;

            	if (filename==null || "".equals(filename)) {
            		
             	   setStatus(PlaylistStatus.ERROR_LOADING);
             	   
             	   broadcastError(filename, null);
             	   
             	   return;
             	
            	} else 				   
            	   playlist = loadPlaylist(filename, maxAgeMillisSecs);
               
               // Checked after the load so a cancel from the flag, the loader or the expander is
               // reported as CANCELLED_LOADING rather than as loaded or not loaded.
               if (cancelled || ((loader!=null) && (loader.isCancelled())) || ((expander!=null) && (expander.isCancelled()))) {
            	   
            	   setStatus(PlaylistStatus.CANCELLED_LOADING);
             	   
             	   broadcastError(filename, null);
             	   
     			   return;
               }
         	   
               // Status is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
               if (playlist == null) {

                   Intent broadcastIntent = new Intent();
               	
                   broadcastIntent.setAction("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   
                   broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.STATUS", status.name());
                   broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", filename);
                   	
                   broadcaster.sendBroadcast(broadcastIntent);
                   
               } else {
	               	 // deliver the status to the caller
	                 Intent broadcastIntent = new Intent();
	               	
	                 broadcastIntent.setAction("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                 // Set before the broadcast so a receiver calling getCurrentPlaylist sees the
	                 // new playlist.
	                 currentPlaylist = playlist;

	                 broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.FILENAME", filename);
	                 broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	         	   
	                 broadcaster.sendBroadcast(broadcastIntent);
               }
 
            } else if ("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.SAVE".equals(action)) { 

            	setStatus(PlaylistStatus.SAVING);
		
            	// Saves the static current playlist; when it is null, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist 	playlist 				= currentPlaylist;
            	final String 	filename 				= intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(playlist, filename);
            	
            } else if ("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.EXPAND".equals(action)) { 

            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist 	playlist 				= currentPlaylist;
            	
            	if (playlist == null) {
            		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            		
            		return;
            	}
            	
            	final String    playlistID 				= playlist.id; 
            	// Each resource id defaults to 0 when its extra is missing.
            	final int 		filesResId 				= intent.getIntExtra("com.elromex.family.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int 		titlesResId 			= intent.getIntExtra("com.elromex.family.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int 		descsResId 				= intent.getIntExtra("com.elromex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int 		trackTypesResId 		= intent.getIntExtra("com.elromex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	
            	final String 	filename 				= intent.getStringExtra("com.elromex.family.PlaylistManager.extra.FILENAME");
            	
            	// A null filename passes the empty-string test, since "".equals(null) is false;
            	// savePlaylist then reports ERROR_SAVING.
            	boolean           	saveAfterExpanding 	= !"".equals(filename) && intent.getBooleanExtra("com.elromex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
            	Playlist 		expandedPlaylist 		= null;
            	
            	// Only a CANCEL received earlier by this service instance sets the flag here.
            	if (cancelled) {
            	   
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              	   
              	    broadcastError(null, playlist.id);
              	    
              	    return;
              	    
                } else {
            	
	                 Resources 	resources 				= getResources();
	        
	                 if (resources!=null) {
	
		                 // Stored in the field before building so a CANCEL during the build can
		                 // call expander.cancel().
		                 expander = new PlaylistExpander(playlist.id, playlist.title);
			
		                 if (expander!=null) {
			         	
			                 String[] filesArray 		= resources.getStringArray(filesResId);
			                 String[] titlesArray 		= resources.getStringArray(titlesResId);
			                 String[] descsArray 		= resources.getStringArray(descsResId);
			                 String[] trackTypesArray	= resources.getStringArray(trackTypesResId);
			                 
			                 expander.description 		= playlist.description;
			                 expander.artwork 		= playlist.artwork;
			                 expander.author 	= playlist.author;
			                 
			                 expander.genre 	= playlist.genre;
	
			                 // The four arrays read from resources feed setTracks, and build
			                 // returns the expanded playlist, or null, which leads to
			                 // ERROR_EXPANDING.
			                 expandedPlaylist =  expander.setTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();
		                 }
	                 }
            	} // if cancelled

                // Cancellation is tested before success, so a cancelled expander is reported as
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander!=null && (expander.isCancelled())) {
             	   
              	   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               	   
               	   broadcastError(null, playlistID);
               	   
                } else if (expandedPlaylist!=null) {
                
                	setStatus(PlaylistStatus.EXPANDED);
	
                	// hand the Playlist to the AudioService
           	        AudioService.onPlaylistExpanded(expandedPlaylist);
           	        
            	    // deliver the status to the caller
                    Intent broadcastIntent = new Intent();
                	
                    broadcastIntent.setAction("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers and a later SAVE see the expanded
                    // playlist.
                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra("com.elromex.family.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            	   
                    broadcaster.sendBroadcast(broadcastIntent);
                	
                	// save it
                	if (saveAfterExpanding) {
                		
                		// Runs after the PLAYLIST_EXPANDED broadcast, so receivers get that first,
                		// then PLAYLIST_SAVED or an error, and the final status is SAVED or
                		// ERROR_SAVING.
                		savePlaylist(expandedPlaylist, filename);
                	}   
                } else {
                	
            	   setStatus(PlaylistStatus.ERROR_EXPANDING);

				   broadcastError(null, playlistID);
				   
				   return;
                } 

            } else if ("com.elromex.family.Audioplayer_1608963915_93bcb5baaf.PlaylistManager.action.CANCEL".equals(action)) { 

            	// handled in onStartCommand()
            }
        }

	}

}
