/*
 * Plays a fixed list of drawable frames as a looping ImageView animation driven by a Handler.
 * getInstance lazily builds one shared AnimationContainer, and createConfigAnim wraps its frame
 * list in a new FramesSequenceAnimation bound to the given ImageView. That animation sizes one
 * reusable bitmap from the first frame. Then start posts a self-rescheduling runnable that decodes
 * each next frame into that bitmap, while stop only clears a flag that the runnable checks on its
 * next tick.
 */
package com.evletia.mobius.power.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.evletia.mobius.R;

import java.lang.ref.SoftReference;

/**
 * A class
 * for providing generic access to animation frames
 * implemented as singleton pattern, lazy creation
 */
public class AnimationContainer {
    /**
     * Bitmaps frame resources ids enumerated in the correct order
     */
    private final int[] mConfigAnimFrames = {R.drawable.versa_calibration_83, R.drawable.versa_calibration_84, R.drawable.versa_calibration_85, R.drawable.versa_calibration_86, R.drawable.versa_calibration_87, R.drawable.versa_calibration_88, R.drawable.versa_calibration_89, R.drawable.versa_calibration_90, R.drawable.versa_calibration_91, R.drawable.versa_calibration_92, R.drawable.versa_calibration_93, R.drawable.versa_calibration_94, R.drawable.versa_calibration_95, R.drawable.versa_calibration_96, R.drawable.versa_calibration_97, R.drawable.versa_calibration_98, R.drawable.versa_calibration_99, R.drawable.versa_calibration_100, R.drawable.versa_calibration_101, R.drawable.versa_calibration_102, R.drawable.versa_calibration_103, R.drawable.versa_calibration_104, R.drawable.versa_calibration_105, R.drawable.versa_calibration_106, R.drawable.versa_calibration_107, R.drawable.versa_calibration_108, R.drawable.versa_calibration_109, R.drawable.versa_calibration_110, R.drawable.versa_calibration_111, R.drawable.versa_calibration_112, R.drawable.versa_calibration_113, R.drawable.versa_calibration_114, R.drawable.versa_calibration_115, R.drawable.versa_calibration_116, R.drawable.versa_calibration_117, R.drawable.versa_calibration_118, R.drawable.versa_calibration_119, R.drawable.versa_calibration_120, R.drawable.versa_calibration_121, R.drawable.versa_calibration_122, R.drawable.versa_calibration_123, R.drawable.versa_calibration_124, R.drawable.versa_calibration_125, R.drawable.versa_calibration_126, R.drawable.versa_calibration_127, R.drawable.versa_calibration_128, R.drawable.versa_calibration_129, R.drawable.versa_calibration_130, R.drawable.versa_calibration_131, R.drawable.versa_calibration_132, R.drawable.versa_calibration_133, R.drawable.versa_calibration_134, R.drawable.versa_calibration_135, R.drawable.versa_calibration_136, R.drawable.versa_calibration_137, R.drawable.versa_calibration_138, R.drawable.versa_calibration_139, R.drawable.versa_calibration_140, R.drawable.versa_calibration_141, R.drawable.versa_calibration_142, R.drawable.versa_calibration_143, R.drawable.versa_calibration_144, R.drawable.versa_calibration_145, R.drawable.versa_calibration_146, R.drawable.versa_calibration_147, R.drawable.versa_calibration_148, R.drawable.versa_calibration_149, R.drawable.versa_calibration_150, R.drawable.versa_calibration_151};

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the same
     * frame list.
     */
    private static AnimationContainer mInstance = null;

    private AnimationContainer() {
    }

    public static AnimationContainer getInstance() {
        if (mInstance == null)
            mInstance = new AnimationContainer();
        return mInstance;
    }


    public FramesSequenceAnimation createConfigAnim(ImageView imageView) {
        // 50 is passed as frames per second, which gives a delay of 1000 / 50 = 20 ms between
        // frames.
        return new FramesSequenceAnimation(imageView, mConfigAnimFrames, 50);
    }

    /**
     * A class
     * for animation of bitmap images
     */
    public class FramesSequenceAnimation {
        private final int[] mFrames; // animation frames
        private int mIndex; // current frame
        private boolean mShouldRun; // true if the animation should continue running. Used to stop the animation
        private boolean mIsRunning; // true if the animation currently is running. prevents starting the animation twice
        private final SoftReference<ImageView> mSoftReferenceImageView; // Used to prevent holding ImageView when it should be dead.
        private final Handler mHandler;
        private final int mDelayMillis;
        private Bitmap mBitmap = null;

        private final BitmapFactory.Options mBitmapOptions;

        /**
         * The Handler is created on the calling thread, so that thread needs a Looper, and every
         * frame update runs on it. The frames array must be non-empty because frame 0 is shown at
         * once.
         */
        FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
            mHandler = new Handler();
            mFrames = frames;
            // Starting at -1 makes the first getNext call return frame 0.
            mIndex = -1;
            mSoftReferenceImageView = new SoftReference<>(imageView);
            mShouldRun = false;
            mIsRunning = false;
            // Integer division: fps 50 gives 20 ms, any fps above 1000 gives 0, and fps 0 throws.
            mDelayMillis = 1000 / fps;

            // Showing the first frame gives the view a drawable whose bitmap supplies the width,
            // height and config for the reusable buffer. The cast below assumes that drawable is a
            // BitmapDrawable.
            imageView.setImageResource(mFrames[0]);

            // Use BitmapFactory to decode the next frame into mBitmap
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // Frames decoded into this buffer through inBitmap must fit its size and config, so it
            // copies those of the first frame.
            mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            mBitmapOptions = new BitmapFactory.Options();
            // decode each frame into the memory of mBitmap instead of allocating a new bitmap
            mBitmapOptions.inBitmap = mBitmap;
            // Reuse through inBitmap needs a mutable target, and a sample size of 1 keeps frames
            // at full size so they match the buffer.
            mBitmapOptions.inMutable = true;
            mBitmapOptions.inSampleSize = 1;
        }

        private int getNext() {
            mIndex++;
            // Wraps to the start: with the 69 frames here, index 68 advances to 69, which is reset
            // to 0.
            if (mIndex >= mFrames.length) mIndex = 0;
            return mFrames[mIndex];
        }

        /**
         * starts the animation
         */
        public synchronized void start() {
            mShouldRun = true;
            // A second start while the loop is alive only sets mShouldRun again, so a stop
            // followed quickly by start keeps the existing loop instead of posting another.
            if (mIsRunning) return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mSoftReferenceImageView.get();
                    // The loop ends here rather than in stop, once the flag is cleared or the soft
                    // reference to the view has been cleared. Resetting mIsRunning lets a later
                    // start post a fresh runnable.
                    if (!mShouldRun || imageView == null) {
                        mIsRunning = false;
                        return;
                    }


                    mIsRunning = true;
                    // Rescheduling before drawing keeps the loop alive even when the view is
                    // hidden or a decode fails.
                    mHandler.postDelayed(this, mDelayMillis);

                    // While the view is not shown, the frame index does not advance, so the
                    // animation resumes where it paused.
                    if (imageView.isShown()) {
                        int imageRes = getNext();
                        if (mBitmap != null) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapFactory.decodeResource(imageView.getResources(), imageRes, mBitmapOptions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                            else {
                                // When decoding into the buffer fails, this frame is set from the
                                // resource and the buffer is dropped. From then on, every later
                                // frame takes the plain setImageResource branch.
                                imageView.setImageResource(imageRes);
                                mBitmap.recycle();
                                mBitmap = null;
                            }
                        } else
                            imageView.setImageResource(imageRes);
                    }
                }
            };

            mHandler.post(runnable);
        }

        /**
         * stops (pauses) the animation
         */
        public synchronized void stop() {
            // Only clears the flag; the runnable sees it on its next tick, at most one delay
            // later.
            mShouldRun = false;
        }
    }
}
