/*
 * Shows the camera's recorded files in a grid and lets the user open, delete or download them, or
 * leave for the live stream or the phone album. The file list is read in batches:
 * DownloadFileListTask empties the list and reads from offset zero, then ContinuedDownloadTask
 * repeats from the offset kept in mfrom until the FileBrowser reports completion, appending every
 * batch to the static mFileList that FileListAdapter draws. Downloads run one file at a time:
 * checked grid positions are packed into temp_position, and downloadFile together with
 * DownloadTask.onPostExecute steps Download_count through them. Many views and flags are static so
 * the static download code can reach them, so onCreateView must have run before any download
 * starts. Deletes are sent to the camera as CameraCommand requests, each followed by a fresh list
 * read.
 */
package tw.com.WELLELIA.IPCamViewer.FileBrowser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tw.com.WELLELIA.IPCamViewer.CameraCommand;
import tw.com.WELLELIA.IPCamViewer.FileBrowser.Model.FileNode;
import tw.com.WELLELIA.IPCamViewer.MainActivity;
import tw.com.WELLELIA.IPCamViewer.R;
import tw.com.WELLELIA.IPCamViewer.Viewer.Checkurl;

/**
 * Fragment that is also its grid's multi-choice listener, so the selection-mode callbacks below
 * keep the action bar count, the select-all icon, mSelectMap and the shared checkedItems snapshot
 * in step with what the user has checked.
 */
public class FileBrowserFragment extends Fragment implements AbsListView.MultiChoiceModeListener{
	private static final String TAG = "FileBrowserFragment";
    public static final String DEFAULT_PATH = "/cgi-bin/Config.cgi";
    /**
     * Camera directory read when no directory argument is given; it is also shown in the action
     * bar title while a read is in progress.
     */
    public static final String DEFAULT_DIR = "DCIM";
    private static final String KEY_PATH = "path";
    private static final String KEY_DIRECTORY = "directory";  
    private static final String KEY_IP = "ip";
    /**
     * Buttons and layouts are static so the static helpers downloadFile, downloadstate and
     * no_downloadstate and the static DownloadTask can change them; they hold the views of the
     * most recent onCreateView.
     */
    private static ImageButton BackButton;
    private static ImageButton phone_album;
    private static ImageButton download_button;
    private static ImageButton deletebutton;
    public static LinearLayout Download_Progress_layout;   
    public static LinearLayout ImageBtulayout;
    public static ProgressDialog deleteDialog;
	private static ProgressDialog mProgressDialog;
	public static FrameLayout download_process_frame;
    public static TextView loading_text;
    public static ProgressBar download_progress;
    public static boolean file_downloading = false;
    public static boolean readfile = false;
    public static boolean filelist = false;
    public static int filelistcount = 1;
    /**
     * False from onResume until setWaitingIndicator ends the wait state after a list read, true
     * after that.
     */
    public static boolean androidbackbutton = false;
	private String mIp;
    private String mPath;
    private String mDirectory;
    private String mFileBrowser;
    private String mItems;
    private String mReading;
    /**
     * Localized overwrite prompt, loaded in onCreateView so the static downloadFile can show it
     * without its own access to resources.
     */
    private static String FileExists;
    private static long[] cancel_download_position = new long[1000];
    /**
     * Grid positions queued for download, packed from slot 0; only the first Download_size entries
     * belong to the current queue. The multi-delete handler also writes into this array. It has
     * 1000 slots.
     */
    private static int[] temp_position = new int[1000];
	/**
	 * True while a download queue runs. The download button then shows the cancel icon and acts as
	 * cancel, and the Back key, Back button, album button and detectSensor all branch on it.
	 */
	private static boolean cancel_download = false;
    public static long downloadID=0;
    /**
     * Index into temp_position of the next file to fetch. downloadFile increments it before the
     * transfer starts, so once the first file is running it already reads 1.
     */
    private static int Download_count = 0;
    /**
     * Number of valid entries in temp_position for the current queue, set by the download button
     * before the first downloadFile call.
     */
    private static int Download_size = 0;
    /**
     * The running single-file task, kept so the cancel handlers can call cancel(true); its
     * onPostExecute sets it back to null.
     */
    private static DownloadTask sDownloadTask = null;
    /**
     * Incremented for every notification posted, so each finished, failed or cancelled download
     * gets its own notification id instead of replacing the previous one.
     */
    private static int sNotificationCount = 0;

    private static Handler mHandler;
    /**
     * Offset returned by retrieveFileList. It is reset to 0 before a fresh read and passed back in
     * by each ContinuedDownloadTask, so every batch continues where the previous one ended.
     */
    private int mfrom;

    private FileBrowser result_temp;  
    
    private GridView fileListView;
    private static FileListAdapter mFileListAdapter;
    
    /**
     * Static list shared by the adapter, both list tasks and downloadFile. Grid positions and
     * queued download positions index straight into it.
     */
    private static ArrayList<FileNode> mFileList = new ArrayList<FileNode>();
    
    /**
     * Stop flag shared with DownloadTask: its onPreExecute clears it, the cancel handlers set it,
     * and the copy loop checks it after every chunk.
     */
    static boolean mCancelled;
    public static Boolean No_Item;
    private static ActionBar bar;
    private TextView mActionText;
    /**
     * Position to checked state, filled from the selection callbacks and the select-all menu; the
     * adapter reads it to draw each cell's check mark.
     */
    private Map<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
    private boolean mWaitingState = false;
    private boolean mWaitingVisible = false;
    /**
     * Snapshot of the grid's checked positions, refreshed on every check change. The download and
     * delete handlers iterate it, so it is only set once the user has checked at least one cell.
     */
    public static SparseBooleanArray checkedItems;
    private static final int MENU_SELECT_ALL = 0;
    private static final int MENU_UNSELECT_ALL = 1;
    /**
     * Select-all menu item captured in onCreateActionMode so later check changes can swap its
     * icon.
     */
    public static MenuItem select_item;
	/**
	 * Builds the fragment storing only the non-null arguments, so onCreate can tell which values
	 * are missing and fill in defaults for them.
	 */
	public static FileBrowserFragment newInstance(String ip, String url, String directory) {
		FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        if (ip != null) {
            args.putString(KEY_IP, ip);
        }
        if (url != null) {        	
        	args.putString(KEY_PATH, url);
         }
        if (directory != null) {
            args.putString(KEY_DIRECTORY, directory);
        }
    	fragment.setArguments(args);
        return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);        
        // With no IP argument this falls back to the Wi-Fi DHCP gateway, converted by
        // MainActivity.intToIp; a missing DhcpInfo or a zero gateway leaves mIp null.
        mIp = getArguments().getString(KEY_IP);
        if (mIp == null) {
        	WifiManager wm = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        	DhcpInfo info = wm.getDhcpInfo();
        	if (info != null && info.gateway != 0) {
        		mIp = MainActivity.intToIp(info.gateway);
        	}
        }
        
        mPath = getArguments().getString(KEY_PATH);
        if (mPath == null) {
            mPath = DEFAULT_PATH;
        }
        // Directory
        mDirectory = getArguments().getString(KEY_DIRECTORY);
        if (mDirectory == null) {
            mDirectory = DEFAULT_DIR;
        }
    }
    public static Executor threadpoolexecutor;
    public static DownloadFileListTask downloadfileListTask;	
    public static DownloadManager downloadManager;
    private static DownloadManager Singledownloadmanager;
    private static DownloadManager Multidownloadmanager;

    
    private static void downloadFile(final Context context, final String ipAddress){
    	if (Download_count < Download_size) {	    		
	    		FileNode file = mFileList.get(temp_position[Download_count]);
	    	   	Download_count++;
	            cancel_download = true;
	    	   	mFileListAdapter.notifyDataSetChanged();	            
		    	// Local name is the part after the last slash, so a node named /a/b.jpg is saved
		    	// as b.jpg.
		    	String filename = file.mName.substring(file.mName.lastIndexOf("/") + 1);
				final String ipUrl = "http://" + ipAddress + file.mName;
            
	   			Log.i("Path", "downloadFile---filename = " + filename);

	   			File appDir = MainActivity.getAppDir();
	   			final File file_existfilename = new File(appDir, filename);
                Log.i("Path", appDir.getPath() + File.separator + filename);
	   			if(file_existfilename.exists()){
	   				final AlertDialog fileexists = new AlertDialog.Builder(context).create();
		    	   	fileexists.setTitle(filename);
		    	   	fileexists.setMessage(FileExists);    	
		    		// Skipping resets the button icon, the progress view and cancel_download, then
		    		// recurses. If files remain, the recursive call sets cancel_download and,
		    		// through DownloadTask, the progress view again; if none remain the queue
		    		// simply stops here.
		    		fileexists.setButton(AlertDialog.BUTTON_NEGATIVE, "NO" , new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				no_downloadstate();
		    				download_button.setImageResource(R.drawable.download);
		    				cancel_download = false;
		    				downloadFile(context,ipAddress);
		    	        }
		    	    });	
		    	   	// Overwriting deletes the local copy first, then shows the progress view and
		    	   	// cancel icon and starts a DownloadTask for this file.
		    	   	fileexists.setButton(AlertDialog.BUTTON_POSITIVE, "YES" , new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				file_existfilename.delete();
		    	           try {
		    	        	   downloadstate();	  	        					   
		    		   			download_button.setImageResource(R.drawable.cancel_download);
		    		   			cancel_download = true;
		    		   			sDownloadTask = new DownloadTask(context);
								sDownloadTask.execute(new URL(ipUrl));	
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
		    	        	dialog.dismiss();
		                }
	
		    	    });
		    		fileexists.show();
		    	}
				else{
					// No local copy exists, so the transfer starts at once with the same progress
					// and button state as an overwrite.
					try {
       				 downloadstate();
					 download_button.setImageResource(R.drawable.cancel_download);
					 cancel_download = true;
	   				 sDownloadTask = new DownloadTask(context);
					 sDownloadTask.execute(new URL(ipUrl));
				    } catch (MalformedURLException e) {
                    e.printStackTrace();
    			    }				
				}	  	     
        	}
    }    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	downloadfileListTask = new DownloadFileListTask();
        Multidownloadmanager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        final View view = inflater.inflate(R.layout.browser, container, false);
        // The action bar is kept in a static field so the list tasks can write the reading and
        // item-count titles into it.
        bar = getActivity().getActionBar();
        bar.show();
        bar.setDisplayShowHomeEnabled(false);
        ImageBtulayout = (LinearLayout)view.findViewById(R.id.ImageBtulayout);
        mFileListAdapter = new FileListAdapter(inflater, mFileList);	
        mHandler = new Handler();
        // The screen stays on while this view is alive.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        download_progress = (ProgressBar)view.findViewById(R.id.download_progress);
        loading_text = (TextView)view.findViewById(R.id.Download_Percent);
        mFileBrowser = getActivity().getResources().getString(R.string.label_file_browser);
        mReading = getActivity().getResources().getString(R.string.label_reading);
        mItems = getActivity().getResources().getString(R.string.label_items);
        FileExists = getActivity().getResources().getString(R.string.fileexists);
        mFileListAdapter.setContext(getActivity());
    	// Spinner shown while deletes run; setWaitingIndicator dismisses it when the list read
    	// that follows a delete ends the wait state.
    	deleteDialog = new ProgressDialog(getActivity());
		deleteDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		deleteDialog.setMessage(getResources().getString(R.string.delete_dialog));    	
        fileListView = (GridView)view.findViewById(R.id.browserList);
        fileListView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        fileListView.setMultiChoiceModeListener(this);
        fileListView.setGravity(Gravity.CENTER);
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Pool of 60 core and up to 80 threads with a bounded queue of 80 tasks, stored in a
        // static field; threads above the core count end after 10 idle seconds.
        int KEEP_ALIVE_TIME = 10;
        int CORE_POOL_SIZE = 60;
        int MAXIMUM_POOL_SIZE = 80;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);
        threadpoolexecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,MAXIMUM_POOL_SIZE,KEEP_ALIVE_TIME,TimeUnit.SECONDS,workQueue);
        // Landscape gets 6 columns and portrait 4; either way any existing selection is cleared.
        boolean ratio_widthisbigger = display.getWidth() > display.getHeight(); // false: width < height
	  	if(ratio_widthisbigger){
	  		fileListView.setNumColumns(6);	
	  		onDestroyActionMode(null);
	  	}
	  	else{			
	  		fileListView.setNumColumns(4);	
	  		onDestroyActionMode(null);
	  	}
	  	view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back is handled only on its non-down key events, so a press is acted on once, at
        // release, and consumed; down events and other keys return false. Back first clears a
        // selection; with none, it asks to cancel a running download queue; otherwise it returns
        // to the stream.
        view.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
            	if (event.getAction() != KeyEvent.ACTION_DOWN) { 
            		if(keyCode == KeyEvent.KEYCODE_BACK){ //選單後點擊手機backbutton
            			if(fileListView.getCheckedItemCount() != 0){
            				Log.i(TAG,"onKey1111");
            				onDestroyActionMode(null);           				
            			}
            			else{
                          if(cancel_download){
                        		Log.i(TAG,"onKey2222");
                          	  final AlertDialog cancel_download_quit = new AlertDialog.Builder(getActivity()).create();
        		              cancel_download_quit.setTitle(R.string.cancel_download_quit);
    		        	      // Confirming restores the idle button, cancels the running task,
    		        	      // restores sensor rotation and posts backtoStream 500 ms later
    		        	      // rather than switching fragments inside the dialog callback.
    		        	      cancel_download_quit.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									download_button.setImageResource(R.drawable.download);		
							  			cancel_download = false;
		        					  	Log.i(TAG,"cancel_download1----------------" + cancel_download);
		        					  	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		        					  	Log.i(TAG,"cancel_download5----------------" + cancel_download);
		        					    mFileListAdapter.notifyDataSetChanged();	        						        					    
			        			        mCancelled = true;
			        			         if (sDownloadTask != null) {
			        			            sDownloadTask.cancel(true);
			        			        }
								    	dialog.dismiss();
								    	onDestroyActionMode(null);								    	
								    	mHandler.postDelayed(backtoStream, 500);
        							}
									});
		        				   	  cancel_download_quit.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
       									public void onClick(DialogInterface dialog, int which) {	                             
       										dialog.dismiss();
		        						}
				        				});		        				   	  
			        			  cancel_download_quit.show();		        						        					    
                          }
		                  else{
            			   onDestroyActionMode(null);
		                   closefragment();
                           addStreamFragment();
                          }
            			} 
            		return true; 
            	} 

            }
            	return false;
        	}
        });
           // Same three-way logic as the Back key: clear a selection, else confirm cancelling a
           // running queue, else go back to the stream.
           BackButton = (ImageButton)view.findViewById(R.id.BackButton);
           BackButton.setOnClickListener(new View.OnClickListener() {
  			 public void onClick(View v) {
            	if(fileListView.getCheckedItemCount() != 0){
   				Log.i(TAG,"onKey1111");
   				onDestroyActionMode(null);           				
            	}
            	else{
                 if(cancel_download){
                  final AlertDialog cancel_download_quit = new AlertDialog.Builder(getActivity()).create();
        		  cancel_download_quit.setTitle(R.string.cancel_download_quit);
    		      cancel_download_quit.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
							download_button.setImageResource(R.drawable.download);					  			
				  			cancel_download = false;
	        					  	Log.i(TAG,"cancel_download1----------------" + cancel_download);
	    					  	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    					  	Log.i(TAG,"cancel_download5----------------" + cancel_download);
							        mCancelled = true;
    							 if (sDownloadTask != null) {
    			                 	sDownloadTask.cancel(true);
    			                 }
						    	mFileListAdapter.notifyDataSetChanged();
    							dialog.dismiss();
    							onDestroyActionMode(null);    						    	
						    	mHandler.postDelayed(backtoStream, 500);
								}
						});
		        			   	 cancel_download_quit.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	                             
										dialog.dismiss();
		        					}
		        				});		        				   	  
		        			   	 cancel_download_quit.show();
		        						        					    
                   }
		           else{
		        	  onDestroyActionMode(null);
	                  closefragment();
                      addStreamFragment();
                     }
                    }
                   }
  			 });
          
          //                  next page to local phone album
         phone_album = (ImageButton)view.findViewById(R.id.phone_album);
         // Opens the phone's local album. Unlike Back it does not first clear a selection, but it
         // likewise asks before abandoning a running download queue.
         phone_album.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				Log.i(TAG,"phone_album-----onClick()");
				Log.i(TAG,"phone_album-----onClick()---file_downloading = " + file_downloading);
                 if(cancel_download){
                  final AlertDialog cancel_download_quit = new AlertDialog.Builder(getActivity()).create();
        		  cancel_download_quit.setTitle(R.string.cancel_download_quit);
    		      cancel_download_quit.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog, int which) {	
						    dialog.dismiss();
							download_button.setImageResource(R.drawable.download);	
                            cancel_download = false;
						    onDestroyActionMode(null);
				  			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    					Log.i(TAG,"cancel_download5----------------" + cancel_download);
	    					no_downloadstate();
    					     mCancelled = true;
    						 if (sDownloadTask != null) {
    			              sDownloadTask.cancel(true);
    			             }
	                        // The album fragment is opened 500 ms later through tolocalphone,
	                        // after the dialog has been dismissed and the task cancelled.
	                        mHandler.postDelayed(tolocalphone, 500);
                        }
						});
		        			   	 cancel_download_quit.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	                             
										dialog.dismiss();
		        					}
		        				});		        				   	  
		        			   	 cancel_download_quit.show();
		   }
		   else{
			  onDestroyActionMode(null);
		      closefragment();
		      MainActivity.addFragment(FileBrowserFragment.this, new LocalFileBrowserFragment());
		   }  		
		}
      });

	      fileListView.setAdapter(mFileListAdapter);	       
	      // Tapping a cell opens a dialog for that file with Cancel and Delete, plus Open only
	      // when the node's format is mov or MOV.
	      fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	  
	              ViewTag tag = (ViewTag) view.getTag();	 
	       	  
	              if (tag != null) {
	            	  
	                  FileNode file = tag.mFileNode;
	                  // The name comes from the cell's ViewTag and the format from the list entry
	                  // at the tapped position.
	                  final FileNode fileNode = mFileList.get(position);
	                  final String fileUrl= file.mName;
	                  final String filename = file.mName.substring(file.mName.lastIndexOf("/") + 1);
	                  final String ipUrl = "http://" + mIp + file.mName;
	                  final AlertDialog list_file = new AlertDialog.Builder(FileBrowserFragment.this.getActivity()).create();
	                  list_file.setTitle(filename);
	        		  // The video is streamed from the camera over HTTP with a fixed video/3gp
	        		  // type, leaving the choice of player to the system.
	        		  if(fileNode.mFormat == FileNode.Format.mov || fileNode.mFormat == FileNode.Format.MOV){
	        		  list_file.setButton(AlertDialog.BUTTON_NEGATIVE,view.getResources().getString(R.string.label_open) , new DialogInterface.OnClickListener() {
	        			  	public void onClick(DialogInterface dialog, int id) {
	        					if(fileNode.mFormat == FileNode.Format.mov || fileNode.mFormat == FileNode.Format.MOV){
	        						Intent intent = new Intent(Intent.ACTION_VIEW);
	        					    intent.setDataAndType(Uri.parse("http://" + mIp + fileNode.mName), "video/3gp");
	        					    startActivity(intent);
	        					}
	        				}
	        			});
	        		  }
	        		  list_file.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int id) {
	                     dialog.dismiss();
	                }
	              });
	        		  // Delete shows the spinner, sends the camera's delete command for this file
	        		  // and then rereads the whole list; the spinner is dismissed when that read
	        		  // ends the wait state.
	        		  list_file.setButton(AlertDialog.BUTTON_POSITIVE, view.getResources().getString(R.string.label_delete), new DialogInterface.OnClickListener() {
			        	  public void onClick(DialogInterface dialog, int id) {
			        	   deleteDialog.show();		       					  	
			        	   // When commandSetdeletesinglefileUrl returns null no request is sent,
			        	   // but the list is still reread.
			        	   URL url = CameraCommand.commandSetdeletesinglefileUrl(fileUrl);
			        	   if (url != null) {
			        	            CameraCommand.SendRequest task = new CameraCommand.SendRequest();
			        	            task.execute(url);		        	
		    				}
			        	   	dialog.dismiss();	
			        	   	try {
							new DownloadFileListTask().execute(new FileBrowser(new URL("http://"+ mIp + mPath), 16));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
		                }
	        		  });
	                  list_file.show(); 
	              }
	          }
	      });

               // Deletes every checked file after a confirmation whose title includes the count;
               // with nothing checked it only shows a notice.
               deletebutton = (ImageButton)view.findViewById(R.id.deleteButton);
               deletebutton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View view) {
	        	if(fileListView.getCheckedItemCount() != 0){
	                final AlertDialog delete_item = new AlertDialog.Builder(getActivity()).create(); 		
	    		    delete_item.setTitle(DeleteString(fileListView.getCheckedItemCount()));
	          	  	delete_item.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.YES) , new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int which) {
		                	Log.i(TAG,"deletebutton--mFileList.size() = " + mFileList.size());
	                	   deleteDialog.show();	   			    					   
	        				// checkedItems can hold positions that were unchecked again, so
	        				// valueAt filters them out; each remaining position gets its own
	        				// delete request.
	        				for (int i = 0; i <  checkedItems.size(); i++) {
	        					if (checkedItems.valueAt(i)) {
	        						int key=checkedItems.keyAt(i);
	    	        				temp_position[i] = key;
	        						FileNode fileNode = mFileList.get(temp_position[i]);
	        						String filename = fileNode.mName.substring(fileNode.mName.lastIndexOf("/") + 1);
	        						String ipUrl = "http://" + mIp + fileNode.mName;
	        						
	        						URL url = CameraCommand.commandSetdeletesinglefileUrl(fileNode.mName);
	        						Log.i(TAG,"url = " + url);
	        						if (url != null) {
			        	        		CameraCommand.SendRequest task = new CameraCommand.SendRequest();
	       		        	            task.execute(url);
	        						}							
	        					}
					}
    				// The selection is cleared before the reread, which empties the list and
    				// refills it from the camera.
    				onDestroyActionMode(null);
	        		try {
						new DownloadFileListTask().execute(new FileBrowser(new URL("http://"+ mIp + mPath), 16));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
		           }
		       });
	           delete_item.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	                             
						dialog.dismiss();
					}
				});		        				   	  
			   delete_item.show();
	      }
	      else{
	    	  final AlertDialog no_select_item = new AlertDialog.Builder(getActivity()).create();      		    	   
	          no_select_item.setTitle(R.string.No_select_item);  
	    	  no_select_item.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			  });         		    	   
	          no_select_item.show();
	      }
      }
	         
    });
         
	     download_button = (ImageButton)view.findViewById(R.id.download_button);
	     // The button doubles as start and cancel, chosen by cancel_download: idle it queues the
	     // checked files, during a queue it asks to cancel.
	     download_button.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
                 if(!cancel_download){
                  if(fileListView.getCheckedItemCount() != 0){
                   final AlertDialog download_item = new AlertDialog.Builder(getActivity()).create(); 
                   download_item.setTitle(DialogString(fileListView.getCheckedItemCount()));
	      			   	 download_item.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.YES) , 
	      			   		new DialogInterface.OnClickListener(){
			      			   		public void onClick(DialogInterface dialog, int id) {
				      			   			download_item.dismiss();
						      			   	dialog.dismiss();
							      			   	// Rotation is locked for the queue's duration;
							      			   	// detectSensor keeps reapplying the lock every 500
							      			   	// ms while cancel_download is true.
							      			   	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								      			download_button.setImageResource(R.drawable.cancel_download);
				    		   					cancel_download = true;
				    		   					Download_count = 0;
									      		Log.i(TAG,"cancel_download4----------------" + cancel_download);
									      		// only positions that are still checked are queued
									      		int selected = 0;
			   					  	            for (int i = 0; i <  checkedItems.size(); i++) {
			   					  	              if (checkedItems.valueAt(i)) {			   					  	            	
				   					  	           	Log.i(TAG,"startMultipleDownload--item.size() = " + checkedItems.size());
				   					  	        	Log.i(TAG,"startMultipleDownload--item.valueAt(i) = " + checkedItems.size());
				    	   				            // Positions are packed from slot 0. Example: entries
				    	   				            // 2 true, 3 false and 5 true give temp_position {2,
				    	   				            // 5} and selected 2.
				    	   				            int key=checkedItems.keyAt(i);
				    	   				            temp_position[selected++] = key;
			   	    			            }
					   					  	}
										    downloadstate();
									        // Download_size must be set before downloadFile, which
									        // compares Download_count against it.
									        Download_size = selected;
									        downloadFile(getActivity(), mIp);
									        // The selection is cleared only after the positions
									        // were copied, because checkedItems is the grid's own
									        // array and clearing sets those entries to false.
									        onDestroyActionMode(null);
										}
								});
	      			   	 download_item.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	                             
										dialog.dismiss();
										
		        					}
	    			   	 		});
	    			   	 	download_item.show();
	                  }
			  		  else{
			    	    final AlertDialog no_check_downloading = new AlertDialog.Builder(getActivity()).create();  
			            no_check_downloading.setTitle(R.string.No_select_item);
			    	    no_check_downloading.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
			    	    });    
			            no_check_downloading.show();
			      	  }
    	          }
                  else{  //取消下載
                    final AlertDialog cancel_download_text = new AlertDialog.Builder(getActivity()).create();  
	                cancel_download_text.setTitle(R.string.cancel_download);
	    	        // Confirming restores the idle controls and sensor rotation, then stops the
	    	        // current transfer.
	    	        cancel_download_text.setButton(AlertDialog.BUTTON_NEUTRAL, view.getResources().getString(R.string.sure) , new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							download_button.setImageResource(R.drawable.download);
				  			cancel_download = false;
			        		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					  	    Log.i(TAG,"cancel_download5----------------" + cancel_download);
	        					no_downloadstate();
	    					     mCancelled = true;
	    						 // cancel(true) interrupts the task and mCancelled stops the copy
	    						 // loop at its next chunk, which deletes the partial file. A
	    						 // cancelled task gets onCancelled instead of onPostExecute, so
	    						 // the queue does not advance and Download_count stays until
	    						 // onPause resets it.
	    						 if (sDownloadTask != null) {
	    			              sDownloadTask.cancel(true);
	    			             }
	    			            mFileListAdapter.notifyDataSetChanged();
			        	        
	        				}
			    	    });
	        		    cancel_download_text.setButton(AlertDialog.BUTTON_NEGATIVE, view.getResources().getString(R.string.NO),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {	                             
									dialog.dismiss();
	        					}
	        				});
	        		   cancel_download_text.show();
                  }
	         }
	       });    
        return view;
    }
	 
    /**
     * Only an actual change of state reaches setWaitingIndicator; a repeated call with the same
     * value only logs.
     */
    private void setWaitingState(boolean newState) {
        if (mWaitingState != newState) {
            mWaitingState = newState;
        	setWaitingIndicator(mWaitingState, mWaitingVisible);
            }
        Log.i(TAG,"mFileList.size()---setwait = " + mFileList.size());
		 Log.i(TAG,"readfile = " + readfile);
		if(!readfile){
    		 Log.i(TAG,"readfile111 = " + readfile);
    	 }
    }
    
    /**
     * Acts only when update is true, which the callers pass as mWaitingVisible or constant true.
     * Ending the wait dismisses the delete spinner, sets androidbackbutton and re-enables Back and
     * Delete, which onResume disabled until a list read finishes.
     */
    private void setWaitingIndicator(boolean wait, boolean update) {
    	 if (update) {
             Activity activity = getActivity();
             if (activity != null) {
         		activity.setProgressBarIndeterminate(true);
                activity.setProgressBarIndeterminateVisibility(wait);	
                if(wait == false){
                  deleteDialog.dismiss();
                  androidbackbutton = true;
                  BackButton.setEnabled(true);
                  deletebutton.setEnabled(true);
                }
             }
         }
	}
    /**
     * Called from onPause; through the wait-false path it also re-enables Back and Delete and
     * dismisses the delete spinner.
     */
    private void clearWaitingIndicator() {
    	 mWaitingVisible = false;
    	 setWaitingIndicator(false, true);
    }

    /**
     * Called from onResume; shows the indicator again if a list read is still marked as waiting.
     */
    private void restoreWaitingIndicator() {
    	 mWaitingVisible = true;
    	 setWaitingIndicator(mWaitingState, true);
    }

    /**
     * Pops the top entry of the activity's fragment back stack.
     */
    private void closefragment() {
    	getActivity().getFragmentManager().popBackStack(); 
    	Log.i("FileBrowser----closefragment","closefragment");
    }
    /**
     * Runs Checkurl with an empty URL array, passing it the activity and this fragment.
     */
    private void addStreamFragment() {
      
    	Checkurl checkurl = new Checkurl(getActivity(), this);
    	checkurl.execute(new URL[0]);
    }
    	
	 /**
	  * Order: the indicator is restored, the loading dialog shown and the orientation watcher
	  * started at once; after 2 s the dialog is dismissed and the list read begins. Back and
	  * Delete stay disabled until that read ends.
	  */
	 @Override
	 public void onResume() {
		restoreWaitingIndicator();
		showprogressdialog();
		mHandler.post(detectSensor); 
		mHandler.postDelayed(stopprogressdialog, 2000);
		mHandler.postDelayed(getfilelist, 2000);
        bar.setTitle(mFileBrowser + " : " + mReading +  " " +mDirectory);
        androidbackbutton = false;
        BackButton.setEnabled(false);
        deletebutton.setEnabled(false);
        super.onResume();
        Log.i(TAG,"FileBrowserFragment----onResume");
	 }
	 
	 /**
	  * The dialog field is static and hideProgress may already have dismissed and nulled it, hence
	  * the null check before dismissing.
	  */
	 final Runnable stopprogressdialog = new Runnable() {
	      
	        public void run() {	                
	        	Log.i(TAG,"stopprogressdialog------");
	        	if(mProgressDialog != null && mProgressDialog.isShowing()){
	        		Log.i(TAG,"stopprogressdialog------"+"Dialog is null && Dialog is showing");
	        		mProgressDialog.dismiss();
	        		mProgressDialog = null;	
	                }
	        	}
     };
     
     /**
      * After opening the album, removeCallbacks drops any other pending post of this runnable so
      * it does not run twice.
      */
     final Runnable tolocalphone = new Runnable() {
 	      
        public void run() {	
        	Log.i(TAG,"tolocalphone------");
 		    closefragment();
 		    MainActivity.addFragment(FileBrowserFragment.this, new LocalFileBrowserFragment());
 		    mHandler.removeCallbacks(this);    	    
        	}
      };
      
      /**
       * Same as tolocalphone but returns to the stream through addStreamFragment.
       */
      final Runnable backtoStream = new Runnable() {
 	      
        public void run() {	
        	Log.i(TAG,"backtoStream------");
        	closefragment();
        	addStreamFragment();
	        mHandler.removeCallbacks(this);
        	}
      };

     /**
      * The dialog cannot be dismissed by the user; stopprogressdialog or hideProgress close it.
      */
     private void showprogressdialog(){
    	Activity activity = getActivity();
     	mProgressDialog = new ProgressDialog(activity, R.style.filedialog);
     	mProgressDialog.setMessage("loading...");
		mProgressDialog.setCancelable(false);	
		mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small); 			
		mProgressDialog.show();
	 }
     
     final Runnable getfilelist = new Runnable() {
	      
         public void run() {		        	    
        	 try {
	        	 new DownloadFileListTask().execute(new FileBrowser(new URL("http://"+ mIp + mPath), 16));
   			} catch (MalformedURLException e) {
   				e.printStackTrace();
   			} 	
         }
      };
      /**
       * Reposts itself every 500 ms from onResume until onDestroy removes it, locking rotation
       * while a download queue runs and following the sensor otherwise.
       */
      final Runnable detectSensor = new Runnable() {
	      
          public void run() {	                
          	if(!cancel_download){
          	 getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
          	}
          	else{
          		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
          	}
	    	mHandler.postDelayed(this, 500);
          	}
      };
      /**
       * Starts a new list read only when the list is empty or readfile is false.
       */
      final Runnable readfilelistcheck = new Runnable() {

          public void run() {
          	if(mFileList.size() == 0 || !readfile){
          	 try {
          		 new DownloadFileListTask().execute(new FileBrowser(new URL("http://"+ mIp + mPath), 16));
          	 } catch (MalformedURLException e) {
          		 e.printStackTrace();
          	 }
          	}
          }
      };
      /**
       * Starts a fresh list read regardless of the current list.
       */
      final Runnable getfilelisterror = new Runnable() {

          public void run() {
          	Log.i(TAG,"getfilelisterror-----");
          	Log.i(TAG,"getfilelisterror-----mFileList.size() = " + mFileList.size());
          	Log.i(TAG,"getfilelisterror-----readfile = " + readfile);
          	try {
          		new DownloadFileListTask().execute(new FileBrowser(new URL("http://"+ mIp + mPath), 16));
          	} catch (MalformedURLException e) {
          		e.printStackTrace();
          	}
          }
      };
     @Override
     public void onPause() {
         // A dialog dismissal still pending from onResume is dropped here.
         mHandler.removeCallbacks(stopprogressdialog);
         clearWaitingIndicator();
		 // Resets the queue index, unless a queue is running on (screen off, home).
		 if (!cancel_download) {
			 Download_count = 0;
		 }
		 new DownloadFileListTask().cancel(true);
		 // Any selection is cleared so the fragment resumes without checked cells.
		 onDestroyActionMode(null);
 		 Log.i(TAG,"FileBrowserFragment----onPause");        
   	     super.onPause();
   	     
   	 }
     @Override
     public void onDestroy() {
         // Ends the repeating orientation watcher started in onResume.
         mHandler.removeCallbacks(detectSensor);
		 Log.i(TAG,"FileBrowserFragment----onDestroy");        
		 super.onDestroy();
   	     
   	 }
 
       @Override
       public void onStart() {
            super.onStart();
        }

	   /**
	    * The select menu toggles: unless every cell is already checked it checks all and records
	    * them in mSelectMap, otherwise it unchecks all and empties the map, switching the icon to
	    * match.
	    */
	   @Override
	   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {	
		   	Log.i(TAG, "item.getItemId() = " + item.getItemId());
		    switch (item.getItemId()) {
		        case R.id.menu_select:
	           Log.i(TAG, "fileListView.getCheckedItemCount() = " + fileListView.getCheckedItemCount());
	           Log.i(TAG, "fileListView.getCount() = " + fileListView.getCount());
		           if(fileListView.getCheckedItemCount() != fileListView.getCount()){
		               for (int i = 0; i < fileListView.getCount(); i++) {
		  					fileListView.setItemChecked(i, true);
							mSelectMap.put(i, true);
		               }
						select_item.setIcon(R.drawable.select_all);
		           }
		           else{
						for (int i = 0; i < fileListView.getCount(); i++) {
		  					fileListView.setItemChecked(i, false);
							mSelectMap.clear();
		               }
						select_item.setIcon(R.drawable.no_select);
		    	   }
	           break;
		   }
		   return true;
	   }

	   /**
	    * Puts a custom view showing the checked count into the action mode, inflates the action
	    * menu and keeps its select item for later icon changes.
	    */
	   @Override
	   public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    View v = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout, null);
		    mActionText = (TextView) v.findViewById(R.id.action_text);
			mActionText.setText(formatString(fileListView.getCheckedItemCount()));
			mode.setCustomView(v);
		    MenuInflater inflater = getActivity().getMenuInflater(); 
		    inflater.inflate(R.menu.action_menu, menu);
			select_item = menu.findItem(R.id.menu_select);			
	       Log.i(TAG, "FileBrowserFragment--onCreateActionMode");
		   return true;
	   }

		/**
		 * Static so DownloadTask can call it; it needs the views set in onCreateView.
		 */
		private static void no_downloadstate(){//show backbutton and deletebutton, hide download progress
            download_progress.setVisibility(View.GONE);
		    loading_text.setVisibility(View.GONE);
            deletebutton.setVisibility(View.VISIBLE);						
            BackButton.setVisibility(View.VISIBLE);							        
			}
			
		/**
		 * Static so downloadFile can call it before each transfer; it needs the views set in
		 * onCreateView.
		 */
		private static void downloadstate(){//show download progress, hide backbutton and deletebutton
            download_progress.setVisibility(View.VISIBLE);
            loading_text.setVisibility(View.VISIBLE);
            deletebutton.setVisibility(View.GONE);						
            BackButton.setVisibility(View.GONE);	
	}
	   
	/**
	 * The selection string resource is a format string that receives the checked count.
	 */
	private String formatString(int count) {
	 return String.format(getString(R.string.selection), count);
	}
       private String DialogString(int count) {
       return String.format(getString(R.string.download_item), count);
	 }
       private String DeleteString(int count) {
	   return String.format(getString(R.string.delete_item), count);
	 }
	   
	   /**
	    * Called by the system and directly with a null mode to clear a selection; mode is not
	    * used. It unchecks every checked position and redraws the grid.
	    */
	   @Override
	   public void onDestroyActionMode(ActionMode mode) {
		    SparseBooleanArray checkedItems = fileListView.getCheckedItemPositions(); 
  		    Log.i(TAG,"checkedItems = " + checkedItems);
		    if (checkedItems != null) {  		    
		      for (int i = 0; i < checkedItems.size(); i++) { 		    	
			    if (checkedItems.valueAt(i)) {		    			    	
	                int temp_position = checkedItems.keyAt(i);	                
                    fileListView.setItemChecked(temp_position, false);
		      }
		    }
		    }
		    mFileListAdapter.notifyDataSetChanged();
	       Log.i(TAG, "FileBrowserFragment--onDestroyActionMode");
	   }

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		     // The first menu item, the select toggle, is always enabled.
		     menu.getItem(0).setEnabled(true);
		     Log.i(TAG, "FileBrowserFragment--onPrepareActionMode");
			 return true;
		}
		/**
		 * Keeps the title count, the select icon and mSelectMap in step with each toggle, and
		 * refreshes the static checkedItems that download and delete read. The icon shows
		 * select_all only when every cell is checked, e.g. 4 of 4; 3 of 4 shows no_select.
		 */
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			mActionText.setText(formatString(fileListView.getCheckedItemCount()));
		    if(fileListView.getCheckedItemCount() != fileListView.getCount()){
		    	select_item.setIcon(R.drawable.no_select);
		    }
		    else if(fileListView.getCheckedItemCount() == fileListView.getCount()){
		    	select_item.setIcon(R.drawable.select_all);
		    }
			Log.i(TAG, "position = " + position);
			Log.i(TAG, "checked = " + checked);
			mSelectMap.put(position, checked);
			// invalidate makes the system call onPrepareActionMode again.
			mode.invalidate();
			checkedItems = fileListView.getCheckedItemPositions(); 
  		    Log.i(TAG,"checkedItems = " + checkedItems);
		    if (checkedItems != null) {  		    
		      for (int i = 0; i < checkedItems.size(); i++) { 		    	
			    if (checkedItems.valueAt(i)) {
	  		    Log.i(TAG,i + " was selected");
		        Log.i(TAG,"checkedItems.size() = " + checkedItems.size());
    			}
		     }				
		    } 
		    mFileListAdapter.notifyDataSetChanged();
	       Log.i(TAG, "FileBrowserFragment--onItemCheckedStateChanged");
		}

		//reading file
	 private class DownloadFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {	
         
		 @Override
		 protected void onPreExecute() {
			Log.i(TAG,"DownloadFileListTask-----onPreExecute()");
		    setWaitingState(true);
	       // The list is emptied before the background read, so the grid shows nothing until
	       // batches arrive.
	       mFileList.clear();
		    mFileListAdapter.notifyDataSetChanged();
			 mfrom = 0;
	    	bar.setTitle(mFileBrowser + " : " + mReading + " " +  mDirectory);
		    super.onPreExecute();
		 }

		 @Override
		 protected FileBrowser doInBackground(FileBrowser... params) {
			    // retrieveFileList returns the offset to continue from; it is kept in mfrom for
			    // the following ContinuedDownloadTask.
			    mfrom = params[0].retrieveFileList(mDirectory, FileNode.Format.all, 0);
	            return params[0];
	         }

		  @Override
		     protected void onPostExecute(FileBrowser result) {
		    	Log.i(TAG,"DownloadFileListTask-----onPostExecute()");
		        Activity activity = getActivity();
		         if (activity != null) {
			              List<FileNode> fileList = result.getFileList();
			              mFileList.addAll(fileList);
			              Log.i(TAG,"!result.isCompleted() = " + !result.isCompleted());
	   	               	  Log.i(TAG,"fileList.size() = " + fileList.size());
		            	  Log.i(TAG,"!result.isCompleted() && fileList.size() != 0 = " + (!result.isCompleted() && fileList.size() != 0));
	    	   	          Log.i(TAG,"!result.isCompleted() || fileList.size() == 0 = " + (!result.isCompleted() || fileList.size() == 0));
		               if(!result.isCompleted() && fileList.size() > 0) {
		            	Log.i(TAG,"DownloadFileListTask-----onPostExecute()-----ContinuedDownloadTask");
				        Log.i(TAG,"fileList.size()3333 = " + fileList.size());
			            new ContinuedDownloadTask().execute(result);
				    }
		               else if(!result.isCompleted()){
				        Log.i(TAG,"DownloadFileListTask-----onPostExecute()-----fileError");
		            	new ContinuedDownloadTask().execute(result);
					}
				    else{
		            	Log.i(TAG,"DownloadFileListTask-----onPostExecute()-----stop");
                        mFileListAdapter.notifyDataSetChanged();						        
		                // The title shows the total number of nodes between the browser and items
		                // labels.
		                bar.setTitle(mFileBrowser + " : " + mFileList.size() + " " + mItems);
			            setWaitingState(false);
		            }
				    }
		           }

	/**
	 * Reads the next batch starting at the current mfrom, writes the new offset back and chains
	 * another instance until the browser reports completion.
	 */
	private class ContinuedDownloadTask extends AsyncTask<FileBrowser, Integer, FileBrowser>{	

		  @Override
		  protected FileBrowser doInBackground(FileBrowser... params) {
			 Log.i(TAG,"ContinuedDownloadTask-----doInBackground()");
		        mfrom = params[0].retrieveFileList(mDirectory, FileNode.Format.all, mfrom);
		        return params[0];
		    }

		  @Override
		     protected void onPostExecute(FileBrowser result) {
			   Log.i(TAG,"ContinuedDownloadTask-----onPostExecute()");
	    	   	 Activity activity = getActivity();
		         // If the fragment is detached the chain stops here without ending the wait state.
		         if (activity != null) {
		        	   List<FileNode> fileList = result.getFileList();
	                   mFileList.addAll(fileList);
		            	Log.i(TAG,"fileList.size() = " + fileList.size());
	   	               Log.i(TAG,"!result.isCompleted() = " + !result.isCompleted());
	   	               Log.i(TAG,"fileList.size() = " + fileList.size());
	   	               Log.i(TAG,"!result.isCompleted() && fileList.size() != 0 = " + (!result.isCompleted() && fileList.size() != 0));
	   	               Log.i(TAG,"!result.isCompleted() || fileList.size() == 0 = " + (!result.isCompleted() || fileList.size() == 0));
			           if(!result.isCompleted() && fileList.size() != 0) {
			            	Log.i(TAG,"ContinuedDownloadTask-----onPostExecute-----ContinuedDownloadTask");
			            	Log.i(TAG,"fileList.size()1111 = " + fileList.size());
			            	new ContinuedDownloadTask().execute(result);
			           }
			           else if(!result.isCompleted()){
			        	    Log.i(TAG,"ContinuedDownloadTask-----onPostExecute-----stop----ContinuedDownloadTask");
							new ContinuedDownloadTask().execute(result);
						}
					    else{
					    	Log.i(TAG,"ContinuedDownloadTask-----onPostExecute()-----stop");
	                        mFileListAdapter.notifyDataSetChanged();
					        bar.setTitle(mFileBrowser + " : " +( mFileList.size()) + " " + mItems);
			                setWaitingState(false);
						}	           
		       }
	        }
	     }
	} 

	 /**
	  * Downloads one URL into the app directory, reporting percent progress to the static bar and
	  * text, and posts a notification with the outcome. Its onPostExecute advances the queue
	  * through downloadFile. The class is static and reaches the fragment only through static
	  * fields.
	  */
	 private static class DownloadTask extends AsyncTask<URL, Long, Boolean> {
	        Context mContext;
	        WifiManager.WifiLock mWifiLock;
	        PowerManager.WakeLock mWakeLock;
	        String mFileName;
	        String mIp;
	        DownloadTask(Context context) {
	            mContext = context;
	        }

	        @Override
	        protected void onPreExecute() {
	            Log.i("DownloadTask", "onPreExecute");
	            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	            // Both locks keep WiFi and the CPU running while the screen may be off. They are
	            // acquired here and released in onPostExecute, or in onCancelled when the task is
	            // cancelled.
	            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadTask");
	            mWifiLock.acquire();
	            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadTask");
	            mWakeLock.acquire();
	            // Cleared for each task so a cancel aimed at an earlier task does not stop this
	            // one.
	            mCancelled = false;
	            super.onPreExecute();
	        }

	        @Override
	        protected Boolean doInBackground(URL... params) {
	            Log.i("DownloadTask", "doInBackground " + params[0]);
	            // Open connection to URL with InputStream.
	            HttpURLConnection connection = null;
	            InputStream is = null;
	            FileOutputStream fos = null;
	            File f = null;
	            try {	    	
	            	mIp = params[0].getHost();
	            	Log.i("DownloadTask", "doInBackground----mIp = " + mIp);
	                String url_path = params[0].getFile();
	                // The local file name is the last segment of the URL path. Any existing file
	                // with that name is replaced. It is taken before connecting, so a failed
	                // transfer still names its file in the notification.
	                mFileName = url_path.substring(url_path.lastIndexOf(File.separator) + 1);
	            	
	                // The connection waits at most 3 s to connect and 10 s per read; a timeout
	                // arrives as an IOException and ends in the failed path.
	                connection = (HttpURLConnection) params[0].openConnection();
	                connection.setRequestMethod("GET");
	                connection.setConnectTimeout(3000);
	                connection.setReadTimeout(10000);
	                connection.setUseCaches(false);
	                connection.setDoInput(true);
	                connection.connect();
	                is = connection.getInputStream();

	                // Create local file.
	                File appDir = MainActivity.getAppDir();
	                f = new File(appDir, mFileName);
	                Log.i("Path", appDir.getPath() + File.separator + mFileName);
	                if (f.exists()) {
	                    f.delete();
	                }
	                f.createNewFile();
	                fos = new FileOutputStream(f);

	                // Copy from InputStream to file.
	                byte[] buf = new byte[1024];
	                int offset;
	                // Progress is published before each write, with the server's content length
	                // and the bytes already on disk; a length of -1 leaves the percentage at 0.
	                while ((offset = is.read(buf)) > 0) {
	                    publishProgress((long) connection.getContentLength(), f.length());
	                    fos.write(buf, 0, offset);
	                    // Checked after each 1 KB chunk; disconnecting and breaking leads to the
	                    // partial file being deleted just below.
	                    if (mCancelled) {
	                        connection.disconnect();
	                        break;
	                    }
	                }
	                if (mCancelled && f.exists()) {
	                    f.delete();
	                    return false;
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                return false;
	            } finally {
	                // Both streams are closed whether the copy succeeded, failed or was cancelled.
	                try {
	                    if (fos != null) {
	                        fos.close();
	                    }
	                    if (is != null) {
	                        is.close();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            return true;
	        }

	        @Override
	        protected void onProgressUpdate(Long... values) {
	        	// values are total length then bytes written. Example: 2,048,000 and 512,000 give
	        	// 25.0, shown as "25%" with the bar at 25.
	        	int nMax = values[0].intValue();
	        	int nProgress = values[1].intValue();
	        	float percent = 0;
	        	if (nMax != -1) {
	        		percent = ((float)nProgress / nMax) * 100;
	        	}
	            String percent_text = String.valueOf((int) percent);
		        loading_text.setText((percent_text) + "%");//download display loading %
		        download_progress.setProgress((int)percent);
	            super.onProgressUpdate(values);
	        }

	        @Override
	        protected void onCancelled() {
	            // Runs instead of onPostExecute after cancel(true), so the locks taken in
	            // onPreExecute are released here; no notification is posted.
	            mWakeLock.release();
	            mWifiLock.release();
	            super.onCancelled();
	        }

	        /**
	         * Sets the shared stop flag that the copy loop checks and redraws the grid.
	         */
	        private static void cancelDownload() {
	            mCancelled = true;
	            mFileListAdapter.notifyDataSetChanged();
	        }

	        /**
	         * Releases both locks, posts one notification for the outcome, then either starts the
	         * next queued file or restores the idle controls and resets the queue.
	         */
	        @Override
	        protected void onPostExecute(Boolean result) {
	            Log.i("DownloadTask", "onPostExecute " + mFileName + " "
	                    + (mCancelled ? "CANCELLED" : (result ? "SUCCESS" : "FAIL")));
	            sDownloadTask = null;
	            mWakeLock.release();
	            mWifiLock.release();

	            if (mContext != null) {
	                // The extension is the text after the last dot, lowercased; a name without a
	                // dot yields the whole name.
	                String ext = mFileName.substring(mFileName.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                    Log.i("DownloadTask","ext----= "+ ext);
                    Log.i("DownloadTask","mFileName----= "+ mFileName);
	                // The same launcher icon is used for every file type.
	                int nIcon = ext.equalsIgnoreCase("jpg") ? R.drawable.ic_launcher : R.drawable.ic_launcher;
	                if (!result) {
                        Log.i("DownloadTask","!result----");
	                    if (!mCancelled) {  //失敗 && 沒被取消---->下載失敗
	                        Notification notification = new Notification.Builder(mContext)
	                            .setContentTitle(mFileName)
	                            .setSmallIcon(nIcon)
	                            .setContentText("Download Failed")
	                            .getNotification();
	                        NotificationManager nm = (NotificationManager) 
	                            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	                        // Auto-cancel removes the notification once the user taps it.
	                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	                        nm.notify(sNotificationCount++, notification);
	                    } else {            //失敗 && 被取消-------> 下載被取消
	                        Notification notification = new Notification.Builder(mContext)
	                            .setContentTitle(mFileName)
	                            .setSmallIcon(nIcon)
	                            .setContentText("Download Cancelled")
	                            .getNotification();
	                        NotificationManager nm = (NotificationManager) 
	                            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	   	                nm.notify(sNotificationCount++, notification);
	   	             }
	                } else {              //成功 && 沒被取消------->下載完成
	                	Log.i("DownloadTask","result----");
	                	// The completed notification opens the local file with a viewer for the
	                	// MIME type looked up from its extension; an extension the map does not
	                	// know gives a null type.
	                	String filename = "file://" + MainActivity.sAppDir + File.separator + mFileName;
	                	Uri uri = Uri.parse(filename);
	                	Log.i("DownloadTask","uri = " + uri);
	                	MimeTypeMap myMime = MimeTypeMap.getSingleton();
	                    String mimeType = myMime.getMimeTypeFromExtension(ext);
                        Log.i("MIME",ext + "  ==>  " + mimeType);
                        Log.i("Path",uri.toString());
	                	Intent intentview = new Intent(Intent.ACTION_VIEW);
	                    intentview.setDataAndType(uri, mimeType);
	                    PendingIntent intentSend = PendingIntent.getActivity(mContext, 0, intentview, 0);
	                    Notification notification = new Notification
	                    		         .Builder(mContext)
	                            .setContentTitle(mFileName)
	                            .setSmallIcon(nIcon)
	                            .setContentText("Download Completed")
	                            .setContentIntent(intentSend)
	                            .getNotification();
	                    NotificationManager nm = (NotificationManager)
	                        mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	                    nm.notify(sNotificationCount++, notification);
	                }
	            }
	            Log.i("DownloadTask", "onPostExecute----mIp = " + mIp);
	            Log.i("DownloadTask", "Download_count---- = " + Download_count);
	            Log.i("DownloadTask", "checkedItems.size()---- = " + Download_size);
	            // continue with the next queued file, or reset the download state
	            if (Download_count < Download_size) {
	                downloadFile(mContext, mIp);
	                Log.i("DownloadTask", "Download_count++---- = " + Download_count);
	            } else {
	                no_downloadstate();
	                Download_count = 0;
	                cancel_download = false;
	                download_button.setImageResource(R.drawable.download);
	                Log.i("DownloadTask", "Download_count---- = " + Download_count);
	            }
	            super.onPostExecute(result);
	        }
	    		/**
	    		 * Only stores the context; no progress view is shown here.
	    		 */
	    		void showProgress(final Context context) {
		            mContext = context;
	    		}

	    		/**
	    		 * Dismisses and clears the fragment's static loading dialog if it is still set.
	    		 */
	    		void hideProgress() {
	    			if (mProgressDialog != null) {
	    	            mProgressDialog.dismiss();
	    	            mProgressDialog = null;
	    	        }
	    		}
	    			  

	 }
		 /**
		  * Adapter over the shared list. As an inner class it reads the fragment's mSelectMap to
		  * draw each cell's check state.
		  */
		 public class FileListAdapter extends BaseAdapter {

		        private static final String TAG = "FileBrowserFragment";
		        private ArrayList<FileNode> mFileList;
		        private LayoutInflater mInflater;
		        private Context mContext;

		        public FileListAdapter(LayoutInflater inflater, ArrayList<FileNode> fileList) {
		            mInflater = inflater;
		            mFileList = fileList;
		        }

		        public void setContext(Context context) {
		    		mContext = context;
		    	}
		    	
		        @Override
		        public int getCount() {
		            // A null list counts as empty.
		            return (mFileList == null) ? 0 : mFileList.size();
		        }

		        @Override
		        public Object getItem(int position) {
		            return (mFileList == null) ? null : mFileList.get(position);
		        }

		        @Override
		        public long getItemId(int position) {
		            // The id is the position itself, matching how the selection code keys its
		            // maps.
		            return position;
		        }

		        /**
		         * Reuses the ViewTag stored on a recycled cell and rebinds it to the node at this
		         * position.
		         */
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
	        		ViewTag tag;
	        		if (convertView == null) {
                 		   	convertView = mInflater.inflate(R.layout.filelist_row, null);
	                    TextView tvFilename = (TextView) convertView.findViewById(R.id.fileListName);
	                    ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.fileListThumbnail);
		    		tvFilename.setSelected(true);
	                tag = new ViewTag(
	                    mContext, ivThumbnail, (ImageView) convertView.findViewById(R.id.select), mFileList.get(position),
	                    tvFilename, (TextView) convertView.findViewById(R.id.fileListSize),(TextView) convertView.findViewById(R.id.fileTime));
	                    convertView.setTag(tag);
	            } else {
	                 tag = (ViewTag) convertView.getTag();
	            }

	            tag.mFileNode = mFileList.get(position);
                String filename = tag.mFileNode.mName.substring(tag.mFileNode.mName.lastIndexOf("/") + 1);
                tag.mTime.setText(tag.mFileNode.mTime);
                tag.mFilename.setText(filename);
                // The first three characters of the displayed name pick the video icon: MOV gives
                // type_video and SOS gives type_avilock, while video names with other prefixes
                // keep the cell's current image. Every non-video format gets type_photo.
                String FileType = (tag.mFilename.getText().toString().substring(0, 3));
                if(tag.mThumbnail != null) {
                 if(tag.mFileNode.mFormat == FileNode.Format.mov || tag.mFileNode.mFormat == FileNode.Format.avi || tag.mFileNode.mFormat == FileNode.Format.MOV){
                	 if(FileType.equalsIgnoreCase("MOV")){ 
                    tag.mThumbnail.setImageResource(R.drawable.type_video);
                     }
                 else if(FileType.equalsIgnoreCase("SOS")){
                  	tag.mThumbnail.setImageResource(R.drawable.type_avilock);
                     }
                   } 
                 else{
                    tag.mThumbnail.setImageResource(R.drawable.type_photo);
                        }
                    }
                	tag.setSize(tag.mFileNode.mSize);
	                // The check mark comes from mSelectMap; a position never toggled reads as
	                // unchecked.
	                tag.setChecked(mSelectMap.get(position) == null ? false : mSelectMap.get(position));
				    Log.i(TAG,"mSelectMap.get(position) = " + mSelectMap.get(position));
                return convertView;
		        }
		    }
}
