/*
 * A view laid over the remote video that shades itself in covered, blurred or hidden mode. At most
 * one mode is on at a time because each setter clears the other two when enabling its own. onDraw
 * applies the look as background colour and alpha on the view itself.
 */
package tw.com.gallerix.atone.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class RemoteCoveredView extends View {
    private boolean isCovered=false;
    private boolean isBlurred=false;
    private boolean isHide=false;
    private CallActivity callActivity;

    public RemoteCoveredView(Context context) {
        super(context);
        this.callActivity=callActivity;
        AppHelper appHelper=new AppHelper();
        // When the new-timer flag in the shared app info equals "1", the view starts covered; the
        // flag is tested for null first so equals never runs on null.
        if(appHelper.getSharePool(context).getAppInfoItem().getIsTurnOnNewTimer()!=null&&
                appHelper.getSharePool(context).getAppInfoItem().getIsTurnOnNewTimer().equals("1")){
            setCovered(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Covered and blurred give the same look, black at 0.8 alpha. Hidden sets alpha to 0, and
        // with no mode on nothing changes.
        if(isCovered){
            setBackgroundColor(Color.BLACK);
            setAlpha(0.8f);
        }else if(isBlurred){
            setBackgroundColor(Color.BLACK);
            setAlpha(0.8f);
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
        View v = callActivity.remoteView.getRootView();
        setBackground(new BlurDrawable(v,50));
    }
}
