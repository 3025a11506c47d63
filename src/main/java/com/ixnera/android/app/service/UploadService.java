/*
 * Runs a started service that uploads design records and their files to Parse, one design at a
 * time per request, with several designs able to be in progress at once. A request enters through
 * addDesignToUpload, and onStartCommand rebuilds the design from the intent, skipping it when the
 * same local id is already being uploaded. Each upload is a chain of asynchronous callbacks. It
 * saves the design to get a server object, uploads the source file, then the first thumbnail and
 * the second thumbnail, and finally saves the design again. After each step UploadStatus moves
 * through 20, 40, 60, 80 and 100 in the local database. Any failed step writes -1 and drops the
 * design from the in-memory list. The service stops itself when that list empties.
 */
package com.ixnera.android.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.util.FileUtils;
import com.ixnera.android.app.util.StringUtils;

import java.util.ArrayList;

public class UploadService extends Service {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;
	
	/**
	 * Keys for the start intent: the boolean flag and the design bundle must both be present, or
	 * onStartCommand ignores the intent.
	 */
	public static final String EXTRA_UPLOAD_DESIGN = "com.dedeniu.cases.uploadDesign";
	public static final String EXTRA_DESIGN = "com.dedeniu.cases.design";
	
	private MDatabaseHelper db;
	/**
	 * In-memory only: designs leave this list when their upload succeeds or fails, and it is lost
	 * when the service is destroyed. The service stops itself once the list is empty.
	 */
	private ArrayList<Design> uploadingDesignList;
	/**
	 * Latest start id, passed to stopSelf so the service stops only against the most recent start
	 * request.
	 */
	private int lastStartID;
	
	public static void addDesignToUpload(Design design, Context mContext) {
		Intent i = new Intent(mContext, UploadService.class);
		i.putExtra(EXTRA_UPLOAD_DESIGN, true);
		// The design travels as a Bundle, so the service works on a new Design rebuilt from it,
		// not on the caller's object.
		i.putExtra(EXTRA_DESIGN, design.toBundle());
		mContext.startService(i);
		
		if (DEBUGLOG) Log.i("case", "UploadService requested to upload " 
				+ design.getmDesignIdLocal());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (DEBUGLOG) Log.i("case", "UploadService onCreate");
		// Database handle used by every step to persist progress and server URLs under the
		// design's local id.
		db = MDatabaseHelper.get(getApplicationContext());
		uploadingDesignList = new ArrayList<Design>();	
	}
	
	/** Takes the design off the uploading list; the service stops once nothing is left to upload. */
	private void removeFromUploading(Design design) {
		uploadingDesignList.remove(design);
		// Called on success and on every failure path, so every chain that starts ends with
		// exactly one removal.
		if (uploadingDesignList.isEmpty()) stopSelf(lastStartID);
	}

	/**
	 * when started look for design file and upload
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Recorded before any checks, so even ignored or duplicate intents update the id used by
		// stopSelf.
		lastStartID = startID;
		if (intent != null) {
			if (intent.getBooleanExtra(EXTRA_UPLOAD_DESIGN, false)
					&& intent.hasExtra(EXTRA_DESIGN)) {
				
				Design currentDesign = new Design();
				currentDesign.loadFromBundle(intent.getBundleExtra(EXTRA_DESIGN));
				// start only if current design is not already being uploaded
				if (! isCurrentUploading(currentDesign)) { 
					if (DEBUGLOG) Log.i("case", "UploadServer added to queue " 
							+ currentDesign.getmDesignIdLocal());
					uploadDesignFiles(currentDesign);
				} else {
					if (DEBUGLOG) Log.i("case", "UploadServer design is already in uploading queue " 
							+ currentDesign.getmDesignIdLocal());
				}	
			}
		}	
		// START_NOT_STICKY: if the process is killed, the service is not restarted, and
		// in-progress uploads are not resumed by this service.
		return START_NOT_STICKY;
	}
	
	private void uploadDesignFiles(final Design design) {
		
		// The design is added to the list before the first async call, so a repeat request that
		// arrives while step 1 is pending is treated as a duplicate.
		design.setmUser(ParseUser.getCurrentUser());
		uploadingDesignList.add(design);
		
		// 1- save design to create objectId
		design.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				// Step 1 succeeded: the server id is saved locally, and status 20 marks that the
				// design exists on the server before any file is sent.
				if (e == null) {
					if (DEBUGLOG) Log.i("case", "UploadService: design parse objected created " 
								+ design.getObjectId() + " for " + design.getmDesignIdLocal());
					
					// save server objectId.
					db.updateDesignInDatabase(design.getmDesignIdLocal(), "DesignIdParse", 
							design.getmDesignIdParse());
					
					design.setmUploadStatus(20);
					db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
							design.getmUploadStatus());
					
					contUploadDesignFiles1(design);
				} else {
					Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles failed for " 
								+ design.getmDesignIdLocal() + ". " + e.getMessage());
					Log.w("case", e);
					
					// A failure at any step writes -1 both to the object and to the database and
					// ends the chain; later steps never run.
					design.setmUploadStatus(-1);
					db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
							-1);
					
					removeFromUploading(design);
					Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles remove " 
										+ design.getmDesignIdLocal() + " from uploading queue");
					
					Crashlytics.logException(e);
					
				}
			}
		});
	}
	
	/**
	 * Step 2 uploads the source file when its path is non-empty and the file exists, and then
	 * continues to step 3 either way. A missing file is not treated as a failure.
	 */
	private void contUploadDesignFiles1(final Design design) {
		
		// 2- upload source file
		if (! StringUtils.isEmptyString(design.getmSourceFileLocal()) 
				&& FileUtils.isFileExist(design.getmSourceFileLocal())) {
			
			// The file bytes are read into memory here, on the calling thread, before the
			// background save starts.
			final ParseFile sourPF = new ParseFile(FileUtils.getFileName(design.getmSourceFileLocal()), 
					 FileUtils.getFileData(UploadService.this, design.getmSourceFileLocal()));
			sourPF.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if (e == null) {
						
						if (DEBUGLOG) Log.i("case", "UploadService: design source parseFile created for " + design.getmDesignIdLocal());
						design.setmSourceFileServer(sourPF);
						design.setmSourceFileServerUrl(sourPF.getUrl());
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "SourceServerUrl", 
								sourPF.getUrl());
						
						design.setmUploadStatus(40);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
								40);
						
						contUploadDesignFiles2(design);
					} else {
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles1 failed for " 
												+ design.getmDesignIdLocal() + "." + e
												.getMessage());
						if (DEBUGLOG) Log.w("case", e);
						
						design.setmUploadStatus(-1);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus",
								-1);
						
						removeFromUploading(design);
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles1 remove " 
											+ design.getmDesignIdLocal() + " from uploading queue");
						
						Crashlytics.logException(e);
						
					}
				}
			});
			
		} else {
			Log.e("case", "UploadServer uploadDesignFiles1 skipped because sourceFileLocal is empty for " 
									+ design.getmDesignIdLocal());
			// Clears the server file keys so the final save in step 4 stores no source file for
			// this design; status still advances to 40.
			design.remove("SourceServer");
			design.remove("SourceServerUrl");
			design.setmUploadStatus(40);
			db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
					40);
			contUploadDesignFiles2(design);
		}
		
	}
	
	/**
	 * Step 3 follows the same pattern as the source upload for the first thumbnail, advancing
	 * status to 60 whether it uploads or skips.
	 */
	private void contUploadDesignFiles2(final Design design) {
		
		// 3- upload thumb first
		if (! StringUtils.isEmptyString(design.getmThumbFileOneLocal()) 
				&& FileUtils.isFileExist(design.getmThumbFileOneLocal())) {
			
			final ParseFile pre1PF = new ParseFile(FileUtils.getFileName(design.getmThumbFileOneLocal()), 
					FileUtils.getFileData(UploadService.this, design.getmThumbFileOneLocal()));
			pre1PF.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if (e == null) {
						
						if (DEBUGLOG) Log.i("case", "UploadService: design thumbOne parseFile created for " 
								+ design.getmDesignIdLocal());
						
						design.setmThumbFileOneServer(pre1PF);
						design.setmThumbFileOneServerUrl(pre1PF.getUrl());
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "Thumb1ServerUrl", 
								pre1PF.getUrl());
						
						design.setmUploadStatus(60);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
							60);
						contUploadDesignFiles3(design);
					} else {
						
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles2 failed for " 
										+ design.getmDesignIdLocal() + "." + e
										.getMessage());
						if (DEBUGLOG) Log.w("case", e);
						
						design.setmUploadStatus(-1);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
								-1);
						
						removeFromUploading(design);
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles2 remove " 
										+ design.getmDesignIdLocal() + " from uploading queue");
						
						Crashlytics.logException(e);
					}
				}
			});
		} else {
			Log.e("case", "UploadServer uploadDesignFiles2 skipped because thumbFileOne is empty for " 
										+ design.getmDesignIdLocal());
			// Clears the first-thumbnail keys for the final save when there is no local file.
			design.remove("Thumb1Server");
			design.remove("Thumb1ServerUrl");
			design.setmUploadStatus(60);
			db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
					60);
			contUploadDesignFiles3(design);
		}
		
	}
	
	
	/**
	 * Step 4 uploads the second thumbnail only when it exists and its path differs from the first
	 * thumbnail's. When both paths are equal, the upload is skipped and the second-thumbnail keys
	 * are cleared.
	 */
	private void contUploadDesignFiles3(final Design design) {
		
		// 4 - upload thumb second
		if (! StringUtils.isEmptyString(design.getmThumbFileTwoLocal())
				&& ! design.getmThumbFileTwoLocal().equals(design.getmThumbFileOneLocal())
				&& FileUtils.isFileExist(design.getmThumbFileTwoLocal())) {
			
			final ParseFile pre2PF = new ParseFile (FileUtils.getFileName(design.getmThumbFileTwoLocal()),
					FileUtils.getFileData(UploadService.this, design.getmThumbFileTwoLocal()));
			pre2PF.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					if (e == null) {
						
						if (DEBUGLOG) Log.i("case", "UploadService: design thumbTwo parseFile created for " 
								+ design.getmDesignIdLocal());
						
						design.setmThumbFileTwoServer(pre2PF);
						design.setmThumbFileTwoServerUrl(pre2PF.getUrl());
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "Thumb2ServerUrl", 
								pre2PF.getUrl());
						
						design.setmUploadStatus(80);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
								80);
						contUploadDesignFiles4(design);
					} else {
								
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles3 failed for " 
										+ design.getmDesignIdLocal() + ". " + e.getMessage());
						if (DEBUGLOG) Log.w("case", e);
								
						design.setmUploadStatus(-1);
						db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
								-1);
								
						removeFromUploading(design);
						Crashlytics.log(Log.ERROR, "case", "UploadServer uploadDesignFiles3 remove " 
										+ design.getmDesignIdLocal() + " from uploading queue");
							
						Crashlytics.logException(e);
					}
				}
			});
		} else {
			Log.e("case", "UploadServer uploadDesignFiles3 skipped because thumbFileTwo is empty or same as "
					+ "thumbFileOne for " + design.getmDesignIdLocal());
			design.remove("Thumb2Server");
			design.remove("Thumb2ServerUrl");
			design.setmUploadStatus(80);
			db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
					80);
			contUploadDesignFiles4(design);
		}
	}
	
	/**
	 * The second design save sends the file references and URLs set in the earlier steps; only its
	 * success reaches status 100.
	 */
	private void contUploadDesignFiles4(final Design design) {
		
		// 5 - save design again
		design.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e==null) {
					design.setmUploadStatus(100);
					db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
						100);
					// On success the design leaves the list the same way as on failure; status 100
					// in the database is what tells the two apart.
					removeFromUploading(design);
					if (DEBUGLOG) Log.d("cases", "UploadServer uploadDesignFiles successful for " 
						+ design.getmDesignIdLocal());
				} else {
					Crashlytics.log(Log.ERROR, "case", "UploadServer contUploadDesignFiles4 failed to save design parse." 
								+ e.getMessage());
					if (DEBUGLOG) Log.w("case", e);

					design.setmUploadStatus(-1);
					db.updateDesignInDatabase(design.getmDesignIdLocal(), "UploadStatus", 
							-1);

					removeFromUploading(design);
					Crashlytics.log(Log.ERROR, "case", "UploadServer contUploadDesignFiles4 remove "
										+ design.getmDesignIdLocal() + " from uploading queue");

					Crashlytics.logException(e);
				}
			}
		});
	}
	
	
	/**
	 * Matches by local design id, not object identity, because each request builds a new Design
	 * from its bundle. An empty list returns false without scanning.
	 */
	private boolean isCurrentUploading(Design toCompareDesign) {
		if (! uploadingDesignList.isEmpty()) {
			boolean match = false;
			// The loop keeps scanning after a match; the result is true if any entry shares the
			// local id.
			for (int i =0; i< uploadingDesignList.size(); i++) {
				Design d = uploadingDesignList.get(i);
				if (d.getmDesignIdLocal().equals(toCompareDesign.getmDesignIdLocal()))
					match = true;
			}
			return match;
		}
		return false;
	}

}
