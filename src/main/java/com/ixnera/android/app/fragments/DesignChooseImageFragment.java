/*
 * Lets the user pick one image for a design from a grid of the device's Camera-folder photos, the
 * system content picker, a Bing web search screen, Facebook albums or Instagram photos, then hands
 * the choice to the host activity. Each source button logs analytics and either starts a picker
 * activity under its own request code or, when a Facebook or Instagram link or a login is missing,
 * shows a dialog that calls back into this fragment through its target-fragment reference.
 * onActivityResult dispatches on the request code, and login, link and authorization results
 * re-run the source click so the flow resumes where it stopped. Every picker path sets one of
 * selectedUri or selectedUrl, nulls the other and calls afterImageSelected, which passes both plus
 * the category to the activity listener.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.FacebookAlbumView;
import com.ixnera.android.app.activities.ImageSearchView;
import com.ixnera.android.app.activities.InstagramAuthView;
import com.ixnera.android.app.activities.InstagramPhotosView;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.bing.BingImage;
import com.ixnera.android.app.facebook.FbPhoto;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.TrackingUtil;

import java.io.File;
import java.util.Arrays;

/**
 * The host activity must implement DesingChooseImageFragInterface, and FragmentChangeInterface for
 * the title; the camera thumbnail grid is fed by a LoaderManager cursor through the callbacks
 * implemented here.
 */
public class DesignChooseImageFragment extends Fragment
      implements LoaderManager.LoaderCallbacks<Cursor> {

   /**
    * Argument key for the category; onCreate reads it back, so the fragment should be built
    * through newInstance, since getArguments() is null when no bundle was set.
    */
   private static final String CATEGORY = "com.ixnera.android.app.fragments.DesignChooseImageFragment.category";

   /**
    * Clickable blocks for the four sources; only click listeners are attached, so any View type in
    * the layout works.
    */
   private View localBtn;
   private View webBtn;
   private View facebookBtn;
   private View instagramBtn;

   private GridView mGridView;
   /**
    * Created in onActivityCreated with no cursor; the loader callbacks swap the MediaStore cursor
    * in and out.
    */
   private DesignImageFragGridCursorAdapter mAdapter;

   /**
    * The current pick: local and camera choices fill the Uri, remote choices fill the URL, and
    * each path nulls the other field before notifying the listener.
    */
   private Uri selectedUri;
   private String selectedUrl;

   /**
    * Copied from the arguments in onCreate and passed unchanged to the listener with every
    * selection.
    */
   private String selectedCategory;

   /**
    * Shared image loader obtained with the application context; the grid adapter uses it to fill
    * thumbnails by MediaStore id.
    */
   private ImageLoader mImageLoader;

   /**
    * startActivityForResult返回时request requestCode 的基数
    */
   private static final int REQUEST_CODE_BASE = 50;
   /**
    * 选择localStore的requestCode
    */
   private static final int REQUEST_CODE_SELECT_LOCAL  = REQUEST_CODE_BASE + 1;
   /**
    * 选择Web的requestCode
    */
   private static final int REQUEST_CODE_SELECT_WEB = REQUEST_CODE_BASE + 2;
   /**
    * 选择Facebook的requestCode
    */
   private static final int REQUEST_CODE_SELECT_FACEBOOK = REQUEST_CODE_BASE + 3;
   /**
    * Facebook登录的requestCode
    */
   private static final int REQUEST_CODE_SELECT_FACEBOOK_LOGIN = REQUEST_CODE_BASE + 4;
   /**
    * Facebook link的requestCode
    */
   public static final int REQUEST_CODE_SELECT_FACEBOOK_CONNECT = REQUEST_CODE_BASE + 5;
   /**
    * Instagram register的requestCode
    */
   public static final int REQUEST_CODE_SELECT_INSTAGRAM_REGISTER = REQUEST_CODE_BASE + 6;
   /**
    * Instagram auth的requestCode
    */
   private static final int REQUEST_CODE_SELECT_INSTAGRAM_AUTH = REQUEST_CODE_BASE + 7;
   /**
    * 选择Instagram的requestCode
    */
   private static final int REQUEST_CODE_SELECT_INSTAGRAM = REQUEST_CODE_BASE + 8;

   /**
    * Host activity captured in onAttach; supplies the Localytics session for every tracking call
    * and receives the chosen image.
    */
   private DesingChooseImageFragInterface mListener;

   /*
    * CursorLoader Ids
    */
   /**
    * camera的Loader
    */
   private static final int LOADER_ID_CAMERA_THUMB = 1;

   /**
    * Compile-time switch for the Log.i and Log.w calls; the Crashlytics calls beside them run
    * whatever its value.
    */
   private static final boolean DEBUGLOG = false;


   /**
    * Stores the category in the arguments bundle so it is still there when the framework recreates
    * the fragment through the empty constructor.
    */
   public static DesignChooseImageFragment newInstance(String category) {
      DesignChooseImageFragment fragment = new DesignChooseImageFragment();
      Bundle b = new Bundle();
      b.putString(CATEGORY, category);
      fragment.setArguments(b);
      return fragment;
   }

   /**
    * Public no-argument constructor, needed because the framework re-instantiates fragments by
    * reflection.
    */
   public DesignChooseImageFragment() {
   }

   /**
    * A failed cast of the host activity is reported to Crashlytics and logged, not rethrown, so
    * attaching itself does not fail.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         mListener = (DesingChooseImageFragInterface) activity;
      } catch (Exception e) {
         Crashlytics.logException(e);
         Log.e("cases", "DesignChooseImageFragment onAttach", e);
      }
   }


   /**
    * Runs on every resume, so coming back from any picker or login screen records a new Google
    * Analytics screen view and new Localytics screen and event tags.
    */
   @Override
   public void onResume() {
      super.onResume();
      // A failure to set the title is reported and swallowed so the analytics calls below still
      // run.
      try {
         ((FragmentChangeInterface) getActivity()).changeTitle("Choose an image");
      } catch (Exception e) {
         Crashlytics.logException(e);
         Log.e("cases", "DesignChooseImageFragment onResume", e);
      }
      GoogleAnalytics googleAnalytics = GoogleAnalytics
            .getInstance(getActivity().getApplicationContext());
      /*
       * Ga
       */
      googleAnalytics.getDefaultTracker().send(MapBuilder
            .createAppView()
            .set(Fields.SCREEN_NAME, "DesignChooseImage")
            .build());
      /*
       * Localytics
       */
      mListener.getLocalyticsSession().tagScreen("DesignChooseImage");
      mListener.getLocalyticsSession().tagEvent("ChooseImage");
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   /**
    * Needs the arguments bundle from newInstance; the category read here stays fixed for the
    * fragment's lifetime.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      selectedCategory = getArguments().getString(CATEGORY);

      mImageLoader = ImageLoader.get(getActivity().getApplicationContext());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.design_image_frag, container, false);
      mGridView = (GridView) v.findViewById(R.id.design_image_frag_thumb_gridview);

      View emptyView = v.findViewById(R.id.design_image_frag_thumb_gridview_emptyview);
      // The empty view shows whenever the adapter has no rows, for example before the loader
      // delivers or when the Camera folder holds no photos.
      mGridView.setEmptyView(emptyView);

      localBtn = v.findViewById(R.id.design_image_frag_local_btn_block);
      webBtn = v.findViewById(R.id.design_image_frag_web_btn_block);
      facebookBtn = v.findViewById(R.id.design_image_frag_facebook_btn_block);
      instagramBtn = v.findViewById(R.id.design_image_frag_instagram_btn_block);

      /*
       * 設定按鈕動作
       */
      localBtn.setOnClickListener(new View.OnClickListener() {

         // Each of the four source listeners sends a Google Analytics button_press event and a
         // Localytics ChooseImageSource event with its own label, then starts that source's flow;
         // they differ only in those labels and the method called.
         @Override
         public void onClick(View v) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics
                  .getInstance(getActivity().getApplicationContext());
            /*
             * Ga
             */
            googleAnalytics.getDefaultTracker().send(MapBuilder
                  .createEvent("ui_action", "button_press", "ChooseLocalImageSource", null).build());
            /*
             * Localytics
             */
            mListener.getLocalyticsSession().tagEvent("ChooseImageSource",
                  TrackingUtil.buildHashMap("Label", "Local"));

            // The local picker result comes back under REQUEST_CODE_SELECT_LOCAL.
            doSelectLocalClick();
         }
      });
      webBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics
                  .getInstance(getActivity().getApplicationContext());
            /*
             * Ga
             */
            googleAnalytics.getDefaultTracker().send(MapBuilder
                  .createEvent("ui_action", "button_press", "ChooseBingImageSource", null).build());
            /*
             * Localytics
             */
            mListener.getLocalyticsSession().tagEvent("ChooseImageSource",
                  TrackingUtil.buildHashMap("Label", "Bing"));

            // The web search result comes back under REQUEST_CODE_SELECT_WEB.
            doSelectWebClick();

         }
      });
      facebookBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics
                  .getInstance(getActivity().getApplicationContext());
            /*
             * Ga
             */
            googleAnalytics.getDefaultTracker().send(MapBuilder
                  .createEvent("ui_action", "button_press", "ChooseFacebookImageSource", null).build());
            /*
             * Localytics
             */
            mListener.getLocalyticsSession().tagEvent("ChooseImageSource",
                  TrackingUtil.buildHashMap("Label", "Facebook"));
            // May open the album screen or one of the two Facebook dialogs, depending on the
            // account state.
            doSelectFacebookClick();
         }
      });
      instagramBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics
                  .getInstance(getActivity().getApplicationContext());
            /*
             * Ga
             */
            googleAnalytics.getDefaultTracker().send(MapBuilder
                  .createEvent("ui_action", "button_press", "ChooseInstagramImageSource", null).build());
            /*
             * Localytics
             */
            mListener.getLocalyticsSession().tagEvent("ChooseImageSource",
                  TrackingUtil.buildHashMap("Label", "Instagram"));

            // May open the photos screen or one of the two Instagram dialogs, depending on the
            // account state.
            doSelectInstagramClick();
         }
      });

      return v;
   }

   /**
    * The adapter and loader are set up here, after onCreateView, because the grid view must exist
    * and getActivity() must be non-null.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The from and to arrays are empty because getView binds each cell itself;
      // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
      mAdapter = new DesignImageFragGridCursorAdapter(getActivity(),
            R.layout.design_image_frag_grid_item, null, new String[] {}, new int[] {},
            SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
      mGridView.setAdapter(mAdapter);

      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position,
               long id) {

            GoogleAnalytics googleAnalytics = GoogleAnalytics
                  .getInstance(getActivity().getApplicationContext());
            /*
             * Ga
             */
            googleAnalytics.getDefaultTracker().send(MapBuilder
                  .createEvent("ui_action", "button_press", "ChooseCameraImageSource", null).build());
            /*
             * Localytics
             */
            mListener.getLocalyticsSession().tagEvent("ChooseImageSource",
                  TrackingUtil.buildHashMap("Label", "Camera"));

            // The adapter's cursor is the loader's MediaStore result, so moving it to the clicked
            // position and reading the DATA column gives that photo's file path; position 0 is the
            // newest photo because of the DATE_TAKEN desc sort.
            Cursor c = mAdapter.getCursor();
            c.moveToPosition(position);
            String path = c.getString(c.getColumnIndex(Media.DATA));
            // Turns the path into a file scheme Uri, the same field a system-picker choice fills.
            selectedUri = Uri.fromFile(new File(path));
            selectedUrl = null;
            afterImageSelected();
         }
      });

      // initLoader reuses a loader already registered under this id, for example after a
      // configuration change, rather than starting a new query; results arrive in onLoadFinished.
      getLoaderManager().initLoader(LOADER_ID_CAMERA_THUMB, null, this);
   }

   /**
    * 點選web按鈕
    */
   private void doSelectWebClick() {
      // The search screen returns its pick as a BingImage bundle extra, read in the
      // REQUEST_CODE_SELECT_WEB branch.
      Intent webSearchIntent = new Intent(getActivity(), ImageSearchView.class);
      startActivityForResult(webSearchIntent, REQUEST_CODE_SELECT_WEB);
   }

   /**
    * 點選select local按鈕
    */
   private void doSelectLocalClick() {
      Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
      photoIntent.setType("image/*");
      startActivityForResult(Intent.createChooser(photoIntent,
            "Choose images from"), REQUEST_CODE_SELECT_LOCAL);
   }

   /**
    * 點選select facebook按鈕
    */
   private void doSelectFacebookClick() {
      // Also called from the Parse link callback and from onActivityResult, so the check keeps it
      // from using a null activity when the fragment is detached.
      if (getActivity() != null) {

         // Three outcomes: a linked account opens the album screen, a logged-in but unlinked user
         // gets the connect dialog, anyone else gets the login dialog; both dialogs lead back here
         // once their step succeeds.
         if (Setting.isUserFacebookLinked(getActivity())) {// User has link Facebook
            Intent fbIntent = new Intent(getActivity(), FacebookAlbumView.class);
            startActivityForResult(fbIntent, REQUEST_CODE_SELECT_FACEBOOK);
         } else {
            if (Setting.isUserLogin(getActivity())) {
               FacebookConnectRequestDialog requestDialog = new FacebookConnectRequestDialog();
               // The target fragment lets the dialog's button call back into this fragment; the
               // request code 0 is not one onActivityResult handles.
               requestDialog.setTargetFragment(this, 0);
               requestDialog.show(getFragmentManager(), "facebook_connect_request_dialog");
            } else {
               FacebookLoginRequestDialog requestDialog = new FacebookLoginRequestDialog();
               requestDialog.setTargetFragment(this, 0);
               requestDialog.show(getFragmentManager(), "facebook_login_request_dialog");
            }
         }
      }
   }

   /**
    * Facebook登錄對話框
    */
   public static class FacebookLoginRequestDialog extends DialogFragment {
      /**
       * Empty public constructor so the framework can recreate this static dialog class after a
       * configuration change.
       */
      public FacebookLoginRequestDialog() {
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("Login Facebook");
         builder.setMessage("Login your Facebook account to choose photos from your albums.");
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         // Casts the target fragment back to this class, which only works because
         // doSelectFacebookClick set it; the nested class may call the private method.
         builder.setPositiveButton("Login Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               ((DesignChooseImageFragment) getTargetFragment()).doFacebookLoginForFacebookClick();
               dialog.dismiss();
            }
         });
         return builder.create();
      }
   }

   /**
    *
    * 跳轉到pic2press 帳號登錄view
    */
   private void doFacebookLoginForFacebookClick() {
      // A RESULT_OK from the login screen re-runs the Facebook click, which then takes the connect
      // or album path depending on the link state.
      Intent loginIntent = new Intent(getActivity(), LoginView.class);
      startActivityForResult(loginIntent, REQUEST_CODE_SELECT_FACEBOOK_LOGIN);
   }

   /**
    * Facebook link 對話框
    */
   public static class FacebookConnectRequestDialog extends DialogFragment {
      /**
       * Empty public constructor so the framework can recreate this static dialog class.
       */
      public FacebookConnectRequestDialog() {
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("Connect Facebook");
         builder.setMessage("Connect your Facebook account to choose photos from your albums.");
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         // Same target-fragment callback as the login dialog, starting the Parse Facebook link
         // instead.
         builder.setPositiveButton("Connect Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               ((DesignChooseImageFragment) getTargetFragment()).doFacebookConnectForFacebookClick();
               dialog.dismiss();
            }
         });
         return builder.create();
      }

   }

   /**
    *
    *跳轉到facebookConcenct view
    */
   private void doFacebookConnectForFacebookClick() {
      // Links the current Parse user to Facebook, asking for the email and user_photos
      // permissions; the activity result arriving under REQUEST_CODE_SELECT_FACEBOOK_CONNECT is
      // handed to finishAuthentication in onActivityResult so this link can complete.
      ParseFacebookUtils.link(
            ParseUser.getCurrentUser(),
            Arrays.asList("email", "user_photos"),
            getActivity(),
            REQUEST_CODE_SELECT_FACEBOOK_CONNECT,
            new SaveCallback() {
               @Override
               public void done(ParseException ex) {
                  // On success the Facebook click runs again, which opens the album screen if
                  // Setting now reports the account linked.
                  if (ex == null) {
                     if (DEBUGLOG)
                        Log.i("case", "DesignChooseImageFragment:"
                              + "User linked facebook");
                     Crashlytics.log(Log.INFO, "case", "DesignChooseImageFragment:" + "User linked facebook");
                     doSelectFacebookClick();
                  } else {
                     if (DEBUGLOG)
                        Log.w("case", "DesignChooseImageFragment:"
                              + "User failed to link facebook", ex);
                     // On failure the message and exception go to Crashlytics and nothing is shown
                     // to the user.
                     Crashlytics.log(Log.INFO, "case", "DesignChooseImageFragment:" + "User failed to link facebook");
                     Crashlytics.logException(ex);
                  }
               }
            });
   }

   /**
    * 點選Instagram按鈕
    */
   private void doSelectInstagramClick() {
      // Same three outcomes as the Facebook flow: a linked account opens the photos screen, a
      // logged-in user gets the authorization dialog, anyone else gets the account dialog.
      if (getActivity() != null) {
         if (Setting.isUserInstagramLinked(getActivity())) {// User has link Instagram
            Intent instagramIntent = new Intent(getActivity(), InstagramPhotosView.class);
            startActivityForResult(instagramIntent, REQUEST_CODE_SELECT_INSTAGRAM);
         } else {
            if (Setting.isUserLogin(getActivity())) {
               InstagramAuthRequestDialog requestDialog = new InstagramAuthRequestDialog();
               requestDialog.setTargetFragment(this, 0);
               requestDialog.show(getFragmentManager(), "instagram_auth_request_dialog");
            } else {
               AccountRequestDialog accountRequestDialog = new AccountRequestDialog();
               accountRequestDialog.setTargetFragment(this, 0);
               accountRequestDialog.show(getFragmentManager(), "instagram_register_account_dialog");
            }
         }
      }
   }
   /**
    * 帳號註冊對話框
    *
    */
   public static class AccountRequestDialog extends DialogFragment {
      /**
       * Empty public constructor so the framework can recreate this static dialog class.
       */
      public AccountRequestDialog() {
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("Account Required");
         builder.setMessage("Please register a IxneRa account before we can connect to your Instagram.");
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               Intent loginIntent = new Intent(getActivity(), LoginView.class);
               // Started from the target fragment, the chooser, so the result reaches its
               // onActivityResult (REGISTER branch) and not the dismissed dialog.
               getTargetFragment().startActivityForResult(loginIntent, REQUEST_CODE_SELECT_INSTAGRAM_REGISTER);
               dialog.dismiss();
            }
         });
         return builder.create();
      }

   }

   /**
    * Instagram auth對話框
    */
   public static class InstagramAuthRequestDialog extends DialogFragment {
      /**
       * Empty public constructor so the framework can recreate this static dialog class.
       */
      public InstagramAuthRequestDialog() {
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Use the Builder class for convenient dialog construction
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("Connect Instagram");
         builder.setMessage("Connect your Instagram account to choose photos from your Instagram.");
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         builder.setPositiveButton("Connect Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               ((DesignChooseImageFragment) getTargetFragment()).doInstagramAuth();
               dialog.dismiss();
            }
         });
         return builder.create();
      }

   }

   /**
    * Called from the authorization dialog and when the photos screen returns RESULT_REAUTHORIZE; a
    * RESULT_OK in the REQUEST_CODE_SELECT_INSTAGRAM_AUTH branch re-runs the Instagram click.
    */
   private void doInstagramAuth() {
      Intent i = new Intent(getActivity(), InstagramAuthView.class);
      startActivityForResult(i, REQUEST_CODE_SELECT_INSTAGRAM_AUTH);
   }

   /**
    * Dispatches on the request code. The picker branches do nothing on a non-OK result or missing
    * data, the account branches re-run the matching source click on success, and codes not listed
    * go to super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
      if (requestCode == REQUEST_CODE_SELECT_LOCAL) {
         if (resultCode == Activity.RESULT_OK) {
            // A cancelled picker gives no Intent, so the selection is left as it was.
            if (imageReturnedIntent != null) {
               Uri selectedImageUri = imageReturnedIntent.getData();
               if (DEBUGLOG)
                  Log.i("cases", "uri is " + selectedImageUri.toString());
               selectedUri = selectedImageUri;
               selectedUrl = null;
               afterImageSelected();
            }
         }
      } else if (requestCode == REQUEST_CODE_SELECT_WEB) {
         if (resultCode == Activity.RESULT_OK) {
            if (imageReturnedIntent != null) {
               // The search screen sends a BingImage serialized into a bundle under this key; the
               // rebuilt object's media URL becomes the remote selection.
               Bundle bundle = imageReturnedIntent.getBundleExtra("extra_bundle_bingimage");

               if (bundle != null) {

                  BingImage bingImage = BingImage.fromBundle(bundle);
                  if (DEBUGLOG)
                     Log.i("cases", "url is " + bingImage.getMediaUrl());
                  selectedUrl = bingImage.getMediaUrl();
                  selectedUri = null;
                  afterImageSelected();
               }
            }
         }
      } else if (requestCode == REQUEST_CODE_SELECT_FACEBOOK) {
         if (resultCode == Activity.RESULT_OK) {
            if (imageReturnedIntent != null) {
               // Same pattern as the web branch: an FbPhoto bundle is rebuilt and its source image
               // URL is taken.
               Bundle bundle = imageReturnedIntent.getBundleExtra("extra_bundle_fbphoto");
               if (bundle != null) {
                  FbPhoto fbPhoto = FbPhoto.fromBundle(bundle);
                  if (DEBUGLOG)
                     Log.i("cases", "url is " + fbPhoto.getSourceImageUrl());
                  selectedUrl = fbPhoto.getSourceImageUrl();
                  selectedUri = null;
                  afterImageSelected();
               }
            }
         }

      } else if (requestCode == REQUEST_CODE_SELECT_FACEBOOK_LOGIN) {
         // Only a successful login resumes the flow; a cancelled login just closes back to this
         // screen.
         if (resultCode == Activity.RESULT_OK) {
            doSelectFacebookClick();
         }
      } else if (requestCode == REQUEST_CODE_SELECT_FACEBOOK_CONNECT) {
         // Forwarded whatever the resultCode, so Parse can finish or fail the link begun in
         // doFacebookConnectForFacebookClick.
         ParseFacebookUtils.finishAuthentication(requestCode, resultCode, imageReturnedIntent);
      } else if (requestCode == REQUEST_CODE_SELECT_INSTAGRAM_REGISTER) {
         // The registration screen shares LoginView with the Facebook flow, but its result returns
         // under the register code started from AccountRequestDialog.
         if (resultCode == Activity.RESULT_OK) {
            doSelectInstagramClick();
         } else {
            Toast.makeText(getActivity(), "Account Signup canceled", Toast.LENGTH_SHORT).show();
         }
      } else if (requestCode == REQUEST_CODE_SELECT_INSTAGRAM) {
         // The null check comes before hasExtra, so the && short-circuit keeps hasExtra from being
         // called on a null Intent.
         if ((resultCode == Activity.RESULT_OK)
               &&
               (imageReturnedIntent != null)
               &&
               (imageReturnedIntent.hasExtra("extra_image_full_url"))) {
            String webUrl = imageReturnedIntent.getStringExtra("extra_image_full_url");
            if (DEBUGLOG)
               Log.i("cases", "url is " + webUrl);
            selectedUrl = webUrl;
            selectedUri = null;
            afterImageSelected();

         } else if (resultCode == InstagramPhotosView.RESULT_REAUTHORIZE) {
            // the photos screen asks for (re)authorization
            doInstagramAuth();
         }

      } else if (requestCode == REQUEST_CODE_SELECT_INSTAGRAM_AUTH) {
         // A successful authorization re-runs the Instagram click, which now finds the account
         // linked and opens the photos screen.
         if (resultCode == Activity.RESULT_OK) {
            doSelectInstagramClick();
         } else {
            Toast.makeText(getActivity(), "Instagram authorization canceled", Toast.LENGTH_SHORT).show();
         }
      } else {
         // Lets the base Fragment handle request codes this screen did not start.
         super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
      }
   }

   /**
    * 選完圖後呼叫handler
    */
   public void afterImageSelected() {
      // In each path here the unused field was nulled just before this call, so the listener can
      // tell a local pick from a remote one by which of uri or url is non-null.
      mListener.onDesignImageSelected(selectedUri, selectedUrl, selectedCategory);
   }


   /**
    * Only one loader id is used, so id and args are ignored; the query always targets external
    * image storage.
    */
   @SuppressWarnings("deprecation")
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      // Only _ID and DATA are needed: the id keys thumbnails and DATA gives the file path on
      // click.
      String[] projection = new String[] {
            Media._ID, Media.DATA,};

      // The folder name is bound through the ? placeholder and selectionArgs instead of being
      // joined into the SQL text.
      String selection =
            Media.BUCKET_DISPLAY_NAME + " = ?";

      String[] selectionArgs = {"Camera"};

      // Newest photo first, so grid position 0 is the latest camera shot.
      String sort = Media.DATE_TAKEN + " desc";

      return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sort);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      if (DEBUGLOG)
         Log.i("cases", "DesignChooseImageFrag onLoadFinished cursorCount=" + data.getCount());
      // swapCursor hands the new cursor to the adapter without closing the old one; the loader
      // owns and closes the cursors it delivers.
      mAdapter.swapCursor(data);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // Drops the adapter's reference before the loader closes its cursor, so the grid stops
      // reading it.
      mAdapter.swapCursor(null);
   }

   /**
    * Overrides getView entirely and skips the column bindings; each cell is an ImageView whose
    * thumbnail the shared loader fills from the row's MediaStore id.
    */
   private class DesignImageFragGridCursorAdapter extends SimpleCursorAdapter {
      private LayoutInflater mInflater;

      public DesignImageFragGridCursorAdapter(Context context, int layout, Cursor c,
            String[] from,
            int[] to, int flags) {
         super(context, layout, c, from, to, flags);

         mInflater = (LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // Reuses the recycled cell when the grid supplies one and inflates only when it does not.
         if (v == null) {
            v = mInflater.inflate(R.layout.design_image_frag_grid_item, parent, false);
         }

         // The cast holds only because the item layout's root view is an ImageView.
         ImageView image = (ImageView) v;

         Cursor c = getCursor();

         if (c != null) {
            // Guards against a missing or empty cursor, for example after onLoaderReset swaps in
            // null.
            if (c.getCount() > 0) {
               c.moveToPosition(position);
               int imageId = c.getInt(c.getColumnIndex(Media._ID));

               // The MediaStore _ID, not the file path, keys the thumbnail request; the activity
               // and target view go to the shared loader with it.
               mImageLoader.displayImageThumbFromMediaStoreLater(imageId, getActivity(), image);
            }
         }
         return v;
      }

   }

   /**
    * Contract the host activity must meet: it supplies the Localytics session used by every
    * tracking call here and receives the final selection.
    */
   public interface DesingChooseImageFragInterface {

      public LocalyticsSession getLocalyticsSession();

      /**
       * uri is set for camera and local picks and imageUrl for web, Facebook and Instagram picks;
       * category is the value given to newInstance.
       */
      public void onDesignImageSelected(Uri uri, String imageUrl, String category);

   }
}
