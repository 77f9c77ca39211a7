/*
 * Keeps the background of the activity's ln_bg layout in line with a drawable name stored in
 * shared preferences. The constructor casts the context to an Activity, finds the layout and
 * registers a local receiver. Any code can then call sendBroadcastUpdateBackground, and the
 * receiver runs setBackground. Callers must call unRegisterUpdateBackground when the activity goes
 * away to drop that registration. decodeFile is a separate helper that decodes a stream and
 * shrinks the image until it fits in memory.
 */
package toh.app.studio.mp3player.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import toh.app.studio.mp3player.R;
import toh.app.studio.mp3player.gallery.ImagePagerFragment;

public class UpdateBackground {
    public static final String INTENT_FILTER_UPDATE_NEW_BACKGROUND = "INTENT_FILTER_UPDATE_NEW_BACKGROUND";
    Context context;
    RelativeLayout lnBg;
    Activity activity;

    /**
     * If the context is not an Activity, the cast throws, the error is only printed and the
     * receiver is never registered.
     */
    public UpdateBackground(Context mContext) {
        try {
            context = mContext;
            activity = (Activity) mContext;
            lnBg = (RelativeLayout) activity.findViewById(R.id.ln_bg);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
                    new IntentFilter(INTENT_FILTER_UPDATE_NEW_BACKGROUND));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendBroadcastUpdateBackground(Context context) {
        Intent sendIntent = new Intent(INTENT_FILTER_UPDATE_NEW_BACKGROUND);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBackground();
        }
    };

    /**
     * Every failure path ends on music_bg1 or white. For example, a stored name "music_bg3" shows
     * that drawable, while an unknown name or an empty stored value shows music_bg1.
     */
    public void setBackground() {
        try {
            SharedPreferences mySharedPreferences = context.getSharedPreferences(ImagePagerFragment.MY_PREFS, 0);
            // The empty default covers the case where no background was ever saved.
            String imageBackground = mySharedPreferences.getString(ImagePagerFragment.ASSET_FOLDER, "");
            if (imageBackground.equals("")) {
                try {
                    String pkName = context.getPackageName();
                    int resId = context.getResources().getIdentifier("music_bg1", "drawable", pkName);
                    lnBg.setBackgroundResource(resId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only the empty-preference branch falls back to plain white instead of
                    // music_bg1.
                    lnBg.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            } else
                try {
                    String pkName = context.getPackageName();
                    // The stored value is a drawable resource name, not a path. A name that no
                    // drawable has gives 0, and then music_bg1 is shown.
                    int resId = context.getResources().getIdentifier(imageBackground, "drawable", pkName);
                    if (resId == 0) {
                        resId = context.getResources().getIdentifier("music_bg1", "drawable", pkName);
                    }
                    lnBg.setBackgroundResource(resId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        String pkName = context.getPackageName();
                        int resId = context.getResources().getIdentifier("music_bg1", "drawable", pkName);
                        lnBg.setBackgroundResource(resId);
                    } catch (Exception ex1) {

                    }
                }
        } catch (Exception e) {
            // Errors such as a null lnBg land here, and the music_bg1 retry then fails quietly
            // too.
            e.printStackTrace();
            try {
                String pkName = context.getPackageName();
                int resId = context.getResources().getIdentifier("music_bg1", "drawable", pkName);
                lnBg.setBackgroundResource(resId);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Failures, including a receiver that was never registered, are only printed and do not reach
     * the caller.
     */
    public void unRegisterUpdateBackground() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if every attempt runs out of memory, if the stream cannot be rewound, or if the
     * data is not an image.
     */
    public Bitmap decodeFile(InputStream f) {
        Bitmap b = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        // Marked at the start so that each retry decodes the image from its beginning
        f = new BufferedInputStream(f);
        // Because the mark limit is Integer.MAX_VALUE, reset still works after the whole image has
        // been read.
        f.mark(Integer.MAX_VALUE);

        // Retry with a larger sample size while decoding runs out of memory
        while (o.inSampleSize <= 32) {
            try {
                b = BitmapFactory.decodeStream(f, null, o);
                break;
            } catch (OutOfMemoryError e) {
                // The sample size grows from 1 through 32, which allows at most 32 decode
                // attempts.
                o.inSampleSize++;
                try {
                    f.reset();
                } catch (IOException ex) {
                    break;
                }
            }
        }


        return b;
    }
}
