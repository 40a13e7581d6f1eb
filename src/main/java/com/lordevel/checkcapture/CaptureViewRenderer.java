/*
 * Drives the capture screen's overlay from a non-UI thread. It builds two overlay bitmaps and the
 * reticule points through CaptureViewHelper, then posts view changes to the parent view so the UI
 * thread applies them. createOverlays must run before any overlay is shown or the endorsement view
 * is sized, because those steps read mPoints, mWidth and mHeight. A guidance icon goes through a
 * short-lived thread that posts to the UI thread, which hides the previous icon, shows the new one
 * and updates the guidance text; the contrast icon also swaps in the contrast-error bitmap.
 */
package com.lordevel.checkcapture;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordevel.checkcapture.core.CaptureViewHelper;
import com.lordevel.checkcapture.core.CaptureViewRendererI;

import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Manages the "views" used with the CaptureView.
 * This is intended to be called from a NON gui thread.
 * Any necessary calls with the gui thread should be posted to the view.
 */
public class CaptureViewRenderer implements CaptureViewRendererI {

    private View mParentView = null;
    /**
     * The guidance icon currently toasted, or null. It is read and replaced inside the runnables
     * posted to the UI thread, so each hide-then-show sequence sees the value the previous one
     * left.
     */
    private ImageView iconBeingToasted;
    /**
     * The size the overlays were last built at. calculateRightMargin measures the margin against
     * mWidth.
     */
    private int mWidth, mHeight;
    private Bitmap mNormalBitmap = null;
    private Bitmap mContrastErrorBitmap = null;

    private Size mViewSize = new Size(0, 0);
    /**
     * Stays null until createOverlays runs, and both endorsement size calculations loop over it,
     * so overlays must be created before the endorsement view is sized.
     */
    private List<Point> mPoints = null;
    /**
     * Set to true only once the endorsement view is found and resized. Until then, every
     * showNormalOverlay call posts another sizing attempt.
     */
    private boolean isEndorseViewMeasureCalculated = false;

    /**
     * The ViewParent is cast to View so that posting and findViewById can be used. The given width
     * and height become the size every overlay is built at.
     */
    public CaptureViewRenderer(ViewParent view, int width, int height){
        mParentView = (View) view;
        mViewSize = new Size(width, height);
    }

    /**
     * Creates the overlays to be used by this renderer.
     */
    @Override
    public void createOverlays(boolean isTilt, int alpha) {
        // The old bitmaps are recycled on the UI thread once the new pair is shown, so the overlay
        // never draws a recycled bitmap.
        final Bitmap[] oldBitmaps = {mNormalBitmap, mContrastErrorBitmap};
        createOverlays((int)mViewSize.width, (int)mViewSize.height, isTilt, alpha);
        showNormalOverlay();
        // The UI queue runs posts in order, so this recycle runs after the post from
        // showNormalOverlay has already switched the image view to the new bitmap.
        mParentView.post(new Runnable() {
            @Override
            public void run() {
                for (Bitmap bm : oldBitmaps) {
                    if (bm != null) {
                        bm.recycle();
                    }
                }
            }
        });
    }

    /**
     * Creates the overlays to be used by this renderer.
     */
    private void createOverlays(int width, int height, boolean isTilt, int alpha)
    {
        final Scalar bgColor = new Scalar(0, 0, 0);
        mNormalBitmap = CaptureViewHelper.makeOverlayBitmap(width, height, isTilt, bgColor, alpha);
        mContrastErrorBitmap = CaptureViewHelper.makeOverlayBitmap(width, height, isTilt, bgColor, alpha);
        // The points are computed at the same size as the bitmaps, so the margin and height
        // derived from them are in view pixels.
        mPoints = CaptureViewHelper.getReticulePoints(isTilt, new Size(width, height));
        this.mWidth =width;
        this.mHeight = height;
    }

    /**
     * Displays the given icon type as a guidance icon inside our overlay.
     */
    @Override
    public void showGuidanceIcon(final int iconType) {
        toastIconOnOtherThread(iconType);
    }

    public void showContrastErrorOverlay() {
        // set the overlay to contrast error instead of normal
        setOverlayBitmapOnOtherThread(mContrastErrorBitmap, R.id.overlay);
    }

    public void showNormalOverlay() {
        // set the overlay to normal
        setOverlayBitmapOnOtherThread(mNormalBitmap, R.id.overlay);
        // Each time the normal overlay is shown, the endorsement view is also sized, but only
        // until the first sizing succeeds.
        setupMarginToViews();
    }
    /**
     * Calculate the margin for view, this Method should be called only once ,
     * since there is the possibility to call this multiple time so added this check.
     */
    public void setupMarginToViews() {
        if(!isEndorseViewMeasureCalculated) {
            setMarginToEndorsementView(R.id.backSideEndoresementView);
        }
    }

    @Override
    public void setEndorsementViewBackgroundColorOpacity(int colorOpacity) {
        if (mParentView != null) {
            // The input is a percentage, and the cast happens before the division, so 40 gives
            // 0.4f rather than the integer 0.
            final float finalOpacity= (float) colorOpacity / 100;
            mParentView.post(new Runnable() {
                @Override
                public void run() {
                    // This is checked again inside the runnable because release may null the field
                    // between posting and running.
                    if (mParentView != null) {
                        mParentView.findViewById(R.id.endorsementOverlayView).setAlpha(finalOpacity);
                    }
                }
            });
        }
    }

    private void toastIconOnOtherThread(final int iconType) {
        // The thread does no view work itself; it only posts. The field is copied to a local so
        // the null check and the post use the same reference.
        new Thread() {
            public void run() {
                View parentView = mParentView;
                if (parentView == null) {
                    return;
                }
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released in the meantime: nothing is left to show.
                        if (mParentView == null) {
                            return;
                        }
                        int resource;
                        // Only lighting, contrast and steady have an icon; all others show none
                        switch (iconType) {
                            case ICON_LIGHTING:
                                resource = R.id.guidance_icon_lighting;
                                break;
                            case ICON_CONTRAST:
                                resource = R.id.guidance_icon_contrast;
                                break;
                            case ICON_STEADY:
                                resource = R.id.guidance_icon_steady;
                                break;
                            default:
                                resource = -1;
                                break;
                        }
                        // Hide any existing toasted icon
                        if (iconBeingToasted != null) {
                            setViewVisibility(iconBeingToasted, false);
                            // Hiding the previous icon also resets the text and posts the normal
                            // overlay. If the new icon is contrast, its contrast-error post is
                            // queued after that one, so the contrast overlay is the one left
                            // showing.
                            setFullGuidanceText(ICON_NONE);
                            showNormalOverlay();
                            iconBeingToasted = null;
                        }

                        // Show the new toasted icon
                        if (resource != -1) {
                            iconBeingToasted = (ImageView) mParentView.findViewById(resource);
                            setViewVisibility(iconBeingToasted, true);

                            if (iconType == ICON_CONTRAST) {
                                // The contrast icon stays hidden and the overlay carries the
                                // signal. It is still kept in iconBeingToasted so that the next
                                // call restores the normal overlay.
                                iconBeingToasted.setVisibility(View.INVISIBLE);
                                showContrastErrorOverlay();
                            }
                        }

                        // Display guidance text
                        setFullGuidanceText(iconType);
                    }
                });
            }
        }.start();
    }


    private void setViewVisibility(ImageView view, boolean visible) {
        // INVISIBLE rather than GONE keeps the icon's layout space, so neighbouring views do not
        // shift as icons toggle.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);
        view.invalidate();
    }
    /**
     * Sets the right margin, height and width of the endorsement view
     * relative to the overlay guides.
     */
    private void setMarginToEndorsementView(final int parentViewId) {
        mParentView.post(new Runnable() {
            @Override
            public void run() {
                if (mParentView != null) {
                    RelativeLayout parentView = (RelativeLayout)mParentView.findViewById(parentViewId);
                    if (parentView != null) {
                        // The flag is set only when the view exists. A layout without this view
                        // leaves it false, and sizing is tried again on later calls.
                        isEndorseViewMeasureCalculated = true;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
                        params.rightMargin = calculateRightMargin();
                        params.height = calculateEndorseViewHeight();
                        // The width is one third of the height; for example, a height of 300 gives
                        // a width of 100.
                        params.width = ((calculateEndorseViewHeight()) / 3);
                        parentView.setLayoutParams(params);
                    }
                }
            }
        });
    }

    private int calculateRightMargin() {
        double rightPointX = 0;
        // Finds the rightmost reticule x. With mWidth 1080, a rightmost x of 1000 and a thickness
        // t, the margin is 80 + t - 2.
        for(Point point : mPoints) {
            if(point.x > rightPointX){
                rightPointX = point.x;
            }
        }
        return (int) (mWidth - rightPointX) + CaptureViewHelper.getReticuleThikness()-2;
    }

    private int calculateEndorseViewHeight() {
        double pointX = 0;
        double height = 0;
        for(Point point : mPoints) {
            // The first point's y becomes the reference, and the first later point with a
            // different y gives the vertical span. For example, y 100 then y 400 gives height
            // -300.
            if(pointX == 0){
                pointX = point.y;
            } else if(pointX != point.y){
                height = pointX - point.y ;
                break;
            }
        }
        // The abs makes the span independent of point order; 300 becomes 300 - thickness - 1.
        return (int) Math.abs(height) - CaptureViewHelper.getReticuleThikness() - 1;
    }

    private void setOverlayBitmapOnOtherThread(final Bitmap bm, final int imageViewId) {
        mParentView.post(new Runnable() {
            @Override
            public void run() {
                if (mParentView != null) {
                    ImageView imageView = (ImageView)mParentView.findViewById(imageViewId);

                    // A null bitmap, for example after freeBitmapMemory, hides the view. A
                    // non-null bitmap sets the image but does not change the view's visibility.
                    if (bm == null) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        imageView.setImageBitmap(bm);
                    }

                    imageView.invalidate();
                }
            }
        });
    }

    /**
     * Displays the given guidance text in a textview.
     * @param type The guidance type to display.
     */
    public void setFullGuidanceText(int type) {
        // The text view is looked up from mParentView's parent, not inside mParentView. This
        // method is not posted itself, so callers here invoke it from runnables already on the UI
        // thread.
        TextView fullGuidanceText = (TextView) ((View) mParentView.getParent()).findViewById(R.id.guidance_text_view);

        int resource;
        switch (type) {
            case ICON_LIGHTING:
                resource = R.string.guide_lighting;
                break;
            case ICON_CONTRAST:
                resource = R.string.guide_contrast;
                break;
            case ICON_TILT_BACK:
                resource = R.string.guide_tilt_back;
                break;
            case ICON_TILT_FORWARD:
                resource = R.string.guide_tilt_forward;
                break;
            case ICON_MOVE_CLOSER:
                resource = R.string.guide_move_closer;
                break;
            case ICON_MOVE_BACK:
                resource = R.string.guide_move_back;
                break;
            case ICON_STEADY:
                resource = R.string.guide_steady;
                break;
            case ICON_NOT_FOCUSSED:
                resource = R.string.guide_focus;
                break;
            default:
                // Any type not matched above, including any unlisted icon constant, shows the
                // default guidance string.
                resource = R.string.guide_default;
        }

        fullGuidanceText.setText(resource);

    }

    /**
     * The fields are nulled after recycling, so a second call does nothing and createOverlays
     * skips these bitmaps when it recycles the old pair.
     */
    public void freeBitmapMemory() {
        // Free up memory of bitmaps
        if (mNormalBitmap != null) {
            mNormalBitmap.recycle();
            mNormalBitmap = null;
        }
        if (mContrastErrorBitmap != null) {
            mContrastErrorBitmap.recycle();
            mContrastErrorBitmap = null;
        }
    }

    /**
     * After calling this, the object is unusable.
     */
    @Override
    public void release() {
        freeBitmapMemory();
        iconBeingToasted = null;
        // This must run before mParentView is nulled, since it walks that view's tree.
        unbindDrawables(mParentView);
        mParentView = null;
        System.gc();
    }

    private void unbindDrawables(View view) {
        if (view != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // Children are unbound before removeAllViews empties the group. AdapterView is skipped
        // because its removeAllViews throws UnsupportedOperationException.
        if (view != null && view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() ; i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
