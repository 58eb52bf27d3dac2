/*
 * A view laid over the local video of a CallActivity that shades itself in one of three modes:
 * covered, blurred or hidden. The setters keep at most one mode on. onDraw reads the flags and
 * sets the view's own background colour and alpha, so the chosen look shows only when the view is
 * next drawn.
 */
package tw.com.gallerix.atone.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class LocalCoveredView extends View {
    private boolean isCovered=false;
    private boolean isBlurred=false;
    private boolean isHide=false;
    private CallActivity callActivity;

    public LocalCoveredView(CallActivity callActivity_) {
        super(callActivity_);
        this.callActivity=callActivity_;
        AppHelper appHelper=new AppHelper();
        // The flag is compared with "1" only after a null check, so a missing flag skips the
        // branch; setCovered(false) leaves all three flags false, as they were at construction.
        if(appHelper.getSharePool(callActivity_).getAppInfoItem().getIsTurnOnNewTimer()!=null&&
                appHelper.getSharePool(callActivity_).getAppInfoItem().getIsTurnOnNewTimer().equals("1")){
            setCovered(false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no mode on, nothing is changed here, so the last background and alpha stay in
        // place.
        if(isCovered){
            setBackgroundColor(Color.GRAY);
            setAlpha(0.1f);
        }else if(isBlurred){
            setBackgroundColor(Color.BLACK);
            setAlpha(0.6f);
        }else if(isHide){
            setAlpha(0.0f);
        }
    }

    public boolean isCovered() {
        return isCovered;
    }
    public void setCovered(boolean covered) {
        isCovered = covered;
        if(isCovered) {
            this.isBlurred = false;
            this.isHide = false;
        }
    }
    public boolean isBlurred() {
        return isBlurred;
    }
    public void setBlurred(boolean blurred) {
        isBlurred = blurred;
        if(isBlurred) {
            this.isCovered = false;
            this.isHide = false;
        }
    }
    public boolean isHide() {
        return isHide;
    }
    public void setHide(boolean hide) {
        this.isHide = hide;
        if(isHide) {
            this.isCovered = false;
            this.isBlurred = false;
        }
    }

    private void blur(){
        View v = callActivity.localView.getRootView();
        setBackground(new BlurDrawable(v,50));
    }
}
