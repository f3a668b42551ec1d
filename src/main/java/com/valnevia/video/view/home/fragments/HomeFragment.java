/*
 * Runs the home screen: recording or picking a video, opening the editor, submitting, and rotating
 * a pager of ads. Building the view requests app settings; settingsLoaded then requests ads and
 * songs, adsLoaded swaps the placeholder page for real ads and starts the timed rotation, and
 * dataError offers a retry of the settings request. fileUri holds the current video and is shared
 * by the click handlers and onActivityResult, which replaces it after a pick, capture or edit and
 * restores prevFileUri after a cancelled pick.
 */
package com.valnevia.video.view.home.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valnevia.video.R;
import com.valnevia.video.controller.DataController;
import com.valnevia.video.provider.DataProvider;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.utility.Functions;
import com.valnevia.video.view.editor.EditorActivity;
import com.valnevia.video.view.fragments.adFragment;
import com.valnevia.video.view.login.LoginActivity;
import com.valnevia.video.view.send.SendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements DataProvider.DataCallbackStartUp {
    
    private final String TAG = "HomeFragment";
    
    private ImageView capturePreview, editPreview;
    private ViewPager adPager;
    private AdSlidesFragmentAdapter adAdapter;
    
    /**
     * The video the edit and submit buttons act on; set before the camera runs, so a capture that
     * returns no data still has a target.
     */
    private Uri fileUri;
    /**
     * Value of fileUri just before a new capture file was made, restored when the chooser is
     * cancelled.
     */
    private Uri prevFileUri;
    
    /**
     * Request codes for the chooser, the editor and the login screen; onActivityResult branches on
     * them, so they must stay distinct.
     */
    public final int VIDEO_REQUEST_CODE = 1, VIDEO_EDIT_CODE = 2, VIDEO_LOGIN_CODE = 4;
    
    private Handler rotateHandler = new Handler();
    /**
     * Advances the ad pager one page and re-posts itself. With 3 ads on page 2, 2 + 1 equals
     * getCount(), so it wraps to page 0.
     */
    private Runnable rotator = new Runnable() {
        @Override
        public void run() {
            if (adPager.getCurrentItem() + 1 == adAdapter.getCount()) {
                adPager.setCurrentItem(0);
            } else {
                adPager.setCurrentItem(adPager.getCurrentItem() + 1);
            }
            
            // The setting is in seconds and postDelayed takes milliseconds: a setting of 5 gives
            // 5000 ms between pages.
            rotateHandler.postDelayed(this, Constants.SETTINGS.getAd_rotation_time() * 1000);
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        capturePreview = (ImageView)rootView.findViewById(R.id.capturePreview);
        editPreview = (ImageView)rootView.findViewById(R.id.editPreview);
        
        adPager = (ViewPager)rootView.findViewById(R.id.adPager);
        
        // Until ads arrive the pager shows one page, this placeholder bitmap with a null link. ads
        // and urls are parallel lists read at the same index.
        final Bitmap initalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_placeholder);
        
        ArrayList<Bitmap> placeholders = new ArrayList<Bitmap>();
        
        placeholders.add(initalBitmap);
        
        ArrayList<String> placeHolderUrls = new ArrayList<String>();
        
        placeHolderUrls.add(null);
        
        adAdapter = new AdSlidesFragmentAdapter(getFragmentManager(), placeholders, placeHolderUrls);
        
        adPager.setAdapter(adAdapter);
        
        adPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                // Removing before posting keeps a single pending rotator, so a manual swipe
                // restarts the full wait instead of adding a second, faster cycle.
                rotateHandler.removeCallbacks(rotator);
                rotateHandler.postDelayed(rotator, Constants.SETTINGS.getAd_rotation_time() * 1000);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
        
        RelativeLayout captureVideo = (RelativeLayout)rootView.findViewById(R.id.captureVideoOption);
        
        captureVideo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openVideoSelectIntent();
            }
        });
        
        RelativeLayout editVideo = (RelativeLayout)rootView.findViewById(R.id.editVideoOption);
        
        editVideo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without settings the click only triggers a new settings request, and the user
                // must tap again once it has loaded.
                if (Constants.SETTINGS == null) {
                    DataController.requestAppSettings(HomeFragment.this);
                } else if (fileUri != null) {
                    Intent intent = new Intent(getActivity(), EditorActivity.class);
                    
                    intent.putExtra(Constants.EXTRA_EDITOR_URI, fileUri);
                    
                    getActivity().startActivityForResult(intent, VIDEO_EDIT_CODE);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.select_video_error), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        RelativeLayout submitVideo = (RelativeLayout)rootView.findViewById(R.id.submitVideoOption);
        
        submitVideo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               if (Constants.SETTINGS == null) {
                   DataController.requestAppSettings(HomeFragment.this);
               } else if ((fileUri != null) && !fileUri.getPath().equals("")) {
                   
                   try {
                       // A file that cannot be opened makes create return null, and the failure
                       // that follows lands in the catch below with the video_open_error toast.
                       MediaPlayer mp = MediaPlayer.create(getActivity(), fileUri);
                       
                       int duration = mp.getDuration();
                       
                       // The player is only opened to read the duration, in milliseconds, and is
                       // released at once.
                       mp.release();
                       
                       // The limit is in seconds: with a maximum of 30, a 30500 ms clip exceeds
                       // 30000 and is refused, while exactly 30000 passes.
                       if (duration > (Constants.SETTINGS.getMax_video_length() * 1000)) {
                           Toast.makeText(getActivity(), (String.format(getString(R.string.durationLengthErrorMessage), Constants.SETTINGS.getMax_video_length())), Toast.LENGTH_LONG).show();
                       } else if ((Constants.CURRENT_USER != null) && (Constants.API_KEY != null)) {
                           Intent intent = new Intent(getActivity(), SendActivity.class);
                           
                           intent.putExtra(Constants.EXTRA_SUBMIT_URI, fileUri);
                           
                           getActivity().startActivity(intent);
                       } else {
                           Intent intent = new Intent(getActivity(), LoginActivity.class);
                           
                           intent.putExtra(Constants.EXTRA_SUBMIT_URI, fileUri);
                           
                           getActivity().startActivityForResult(intent, VIDEO_LOGIN_CODE);
                       }
                       
                   } catch (Exception e) {
                       Toast.makeText(getActivity(), getString(R.string.video_open_error), Toast.LENGTH_LONG).show();
                   }
               } else {
                   Toast.makeText(getActivity(), getString(R.string.select_video_error), Toast.LENGTH_LONG).show();
               }
            }
        });
        
        // Starts the load chain each time the view is built; settingsLoaded and the other
        // callbacks carry it on.
        DataController.requestAppSettings(this);
        
        return rootView;
    }
    
    @Override
    public void settingsLoaded() {
        // Ads and songs are requested only after settings have loaded, and ads are requested even
        // if the fragment has been detached.
        DataController.requestAppAds(this);
        
        // A detached fragment has no cache folder; the new view requests settings and songs again.
        if (getActivity() != null) {
            // The cache directory path is passed with a trailing separator.
            DataController.requestSongs(getActivity().getCacheDir().getPath() + File.separator);
        }
    }
    
    @Override
    public void adsLoaded(final ArrayList<Bitmap> ads, final ArrayList<String> urls) {
        // The adapter change is posted to the UI thread; the rotation restart goes through
        // rotateHandler, created together with the fragment.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    adAdapter.updateAds(ads, urls);
                    
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so
                    // the placeholder page is replaced.
                    adAdapter.notifyDataSetChanged();
                }
            });
            
            // Rotation first starts here or on a page change; removing before posting keeps only
            // one rotator pending.
            rotateHandler.removeCallbacks(rotator);
            rotateHandler.postDelayed(rotator, Constants.SETTINGS.getAd_rotation_time() * 1000);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The rotation ends with the pager it moves.
        rotateHandler.removeCallbacks(rotator);
    }
    
    @Override
    public void dataError(String message) {
        // No retry dialog is shown once the fragment has left its activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    final FragmentManager fm = HomeFragment.this.getActivity().getFragmentManager();
                    
                    new RetryDialog().show(fm, "retry_dialog");
                }
            });
        }
    }
    
    /**
     * A retry repeats only the settings request, which leads back through settingsLoaded to ads
     * and songs.
     */
    public void retryOptionSelected(boolean retry) {
        if (retry) {
            DataController.requestAppSettings(this);
        }
    }
    
    /**
     * Pages are built on demand from two parallel lists, taking the bitmap and the link at the
     * same index.
     */
    public class AdSlidesFragmentAdapter extends FragmentStatePagerAdapter {
        
        private ArrayList<Bitmap> ads;
        private ArrayList<String> urls;

        public AdSlidesFragmentAdapter(android.support.v4.app.FragmentManager fm, ArrayList<Bitmap> initalBitmaps, ArrayList<String> initalUrls) {
            super(fm);
            
            ads = initalBitmaps;
            urls = initalUrls;
        }

        @Override
        public Fragment getItem(int i) {
            
            // Each call makes a new page fragment that carries its bitmap and link as arguments.
            adFragment ad = new adFragment();
            
            Bundle args = new Bundle();
            
            args.putParcelable(Constants.ARG_AD_BITMAP, ads.get(i));
            args.putString(Constants.ARG_AD_URL, urls.get(i));
            
            ad.setArguments(args);
            
            return ad;
        }

        @Override
        public int getCount() {
            // Counts bitmaps only; urls is read at the same index, so it needs at least as many
            // entries.
            return ads.size();
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Tells ViewPager that no existing page keeps its place, so notifyDataSetChanged
            // recreates all of them after updateAds.
            return POSITION_NONE;
        }
        
        /**
         * Only swaps the lists; the caller must call notifyDataSetChanged afterwards, as adsLoaded
         * does.
         */
        public void updateAds(ArrayList<Bitmap> ads, ArrayList<String> urls) {
            this.ads = ads;
            this.urls = urls;
        }
    }
    
    /**
     * Offers a gallery pick as the chooser's main target, with one explicit intent per installed
     * video-capture activity as extra entries, each writing to a fresh output file.
     */
    private void openVideoSelectIntent() {
        
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        
        // The current video is kept so a cancelled chooser can restore it, because the new uri
        // replaces fileUri before any result arrives.
        if (fileUri != null) {
            prevFileUri = fileUri;
        }
        
        fileUri = getOutputMediaFileUri();
        
        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // For EXTRA_VIDEO_QUALITY, 1 requests high quality and 0 low.
        videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(videoCaptureIntent, 0);
        
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            // Each copy keeps the output uri and quality extras and is bound to a single capture
            // activity by component and package.
            Intent intent = new Intent(videoCaptureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            cameraIntents.add(intent);
        }
        
        Intent galleryIntent = new Intent();

        // The MIME data type filter
        galleryIntent.setType("video/*");

        // Pick an existing video
        galleryIntent.setAction(Intent.ACTION_PICK);
        
        Intent chooser = Intent.createChooser(galleryIntent, "Select Video Source");
        
        // Add the camera options.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        
        getActivity().startActivityForResult(chooser, VIDEO_REQUEST_CODE);
    }
    
    private Uri getOutputMediaFileUri() {
        return Uri.fromFile(Functions.getOutputMediaFile(getActivity(), false));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
                
        // The editor's uri must end in a numeric media id, which is parsed to load a MediaStore
        // thumbnail.
        if ((requestCode == VIDEO_EDIT_CODE) && (resultCode == Activity.RESULT_OK)) {
            Uri uri = data.getData();
            
            if (uri != null) {
                
                fileUri = uri;
                
                Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), Long.parseLong(uri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                
                Log.d(TAG, "path=" + uri.getPath() + " thumbnail is null? " + (thumb == null));
                
                if (thumb != null) {
                    editPreview.setImageBitmap(thumb);
                    editPreview.setVisibility(View.VISIBLE);
                }
            
            }
            
            // Cleared after any successful edit result, whether or not it carried a uri.
            Constants.previewImages = null;
            
        } else if ((requestCode == VIDEO_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            
            Uri uri = null;
            
            // A gallery pick returns its uri in data; a camera writing to EXTRA_OUTPUT may return
            // none, so the uri made before launch is used.
            if ((data != null) && (data.getData() != null)) {
                
                uri = data.getData();
                
                fileUri = uri;
            }
            
            if (uri == null) {
                uri = fileUri;
            }
            
            Functions.galleryAddVideo(getActivity(), uri);
            
            // createVideoThumbnail needs a file path. When it yields null, the thumbnail is looked
            // up by media id instead, if the uri ends in one.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            
            if (thumb == null ) {
                try {
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), Long.parseLong(uri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                } catch (NumberFormatException e) {
                    Log.d(TAG, "no media id in " + uri);
                }
            }
            // A new video replaces the old one, so any edited preview is cleared and hidden.
            if (thumb != null) {
                capturePreview.setImageBitmap(thumb);
                
                capturePreview.setRotation(Functions.getMediaOrientation(getActivity(), uri, "video"));
                
                capturePreview.setVisibility(View.VISIBLE);
                editPreview.setImageBitmap(null);
                editPreview.setVisibility(View.GONE);
                
                Constants.previewImages = null;
                
            } else {
                Toast.makeText(getActivity(), "An error occured processing video", Toast.LENGTH_LONG).show();
            }
            
        } else if ((requestCode == VIDEO_REQUEST_CODE) && (resultCode == Activity.RESULT_CANCELED)) {
            // Cancelling undoes the fileUri switch made in openVideoSelectIntent; with no earlier
            // video, nothing stays selected.
            if (prevFileUri != null) {
                fileUri = prevFileUri;
            } else {
                fileUri = null;
            }
        } else if ((requestCode == VIDEO_LOGIN_CODE) && (resultCode == Activity.RESULT_OK)) {
            // After a successful login the send continues with the video that was current when
            // submit was tapped.
            Intent intent = new Intent(getActivity(), SendActivity.class);
            
            intent.putExtra(Constants.EXTRA_SUBMIT_URI, fileUri);
            
            getActivity().startActivity(intent);
        }
    }
}
