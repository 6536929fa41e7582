/*
 * Shows a dialog holding a custom view with three bands: a horizontal hue bar, a shade area below
 * it, and a row of two buttons for the chosen color and the default color. Touching the hue bar
 * changes the hue and rebuilds a 256×256 table of shades. Touching the shade area picks a color
 * from that table, and touching a button reports a color to an inner listener. The dialog wraps
 * that listener so it forwards the color under its own key and then closes. onMeasure computes the
 * band geometry that onDraw and onTouchEvent rely on, so drawing and hit tests only line up after
 * a measure pass.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.prinotor.android.lib.ParkingSMS.R;

public class ColorPickerDialog extends Dialog {

    /**
     * The view always calls this with an empty key; the dialog's wrapper in onCreate substitutes
     * mKey before passing the call on.
     */
    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private OnColorChangedListener mListener;


    private String mKey;
    private int mInitialColor;
    private int mDefaultColor;
     private static class ColorPickerView extends View {

        private OnColorChangedListener mListener;
        private float mCurrentHue = 0.0f;

        private int mCurrentX=0;
        private int mCurrentY=0;
        /**
         * Six loops of 43 steps each (i = 0, 6, …, 252) fill all 258 slots, index 0..257, running
         * red→magenta→blue→cyan→green→yellow. Positions coming from getColorPosFromX are capped at
         * 255, so slots 256 and 257 are filled but never drawn.
         */
        private final int[] mHueBarColors = new int[258];
        /**
         * Holds 256 × 256 shades stored at index x*256 + y. Here y blends from white toward the
         * current hue and x darkens toward black. Lookups use getColorPosFromY as x and
         * getColorPosFromX as y, so the horizontal position sets saturation and the vertical
         * position sets darkness.
         */
        private int[] mMainColors = new int[65536];
        private int mWidth=0;
        private int mHeight=0;
        private float factX256=1;
        private float factY256=1;
        private int borderWidth=0;

        private int hueAndButtonsHeight=0;
        private int mActualWidth=0;
        private int gradientTop=0;
        private int gradientBottom=0;
        private int mLeft=0;
        private int mRight=0;
        private int buttonTop=0;
        private int buttonBottom=0;

         private Paint mPaint;

         private int mCurrentColor;
        private int mDefaultColor;


        /**
         * The hue has to be taken from the initial color before updateMainColors runs, because the
         * table is built from mCurrentHue. mCurrentX and mCurrentY start at 0, so no marker ring
         * is drawn until the shade area is touched.
         */
        ColorPickerView(Context c, OnColorChangedListener l,    int color,int defaultColor) {
            super(c);
            mListener = l;
            mDefaultColor=defaultColor;


            float [] hsv= new float[3];
            Color.colorToHSV(color, hsv);
            mCurrentHue=hsv[0];
            updateMainColors();
            mCurrentColor=color;

            int index=0;
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb(255,0,(int)i);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb(255-(int)i,0,255);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb(0,(int)i,255);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb(0,255,255-(int)i);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb((int)i,255,0);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                mHueBarColors[index]=Color.rgb(255,255-(int)i,0);
                index++;
            }
            Log.i("ParkingSMSScheduler",String.format("Last hue index:%d",index));



            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
             mPaint.setTextAlign(Paint.Align.CENTER);
             mPaint.setTextSize(12);
        }
         /**
          * Turns the hue into a bar index with get255FromHue, then walks the same six loops as the
          * constructor to return that bar color. For hue 0, v = 255 falls in the sixth loop at
          * step 40, i = 240, giving rgb(255,15,0). For hue 180, v = 128 is the last step of the
          * third loop, giving rgb(0,252,255).
          */
         private int getCurrentMainColor() {
            int v=get255FromHue(mCurrentHue);
            int index=0;
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb(255,0,(int)i);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb(255-(int)i,0,255);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb(0,(int)i,255);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb(0,255,255-(int)i);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb((int)i,255,0);
                index++;
            }
            for (float i=0; i<256;i+=6) {
                if (index==v) return Color.rgb(255,255-(int)i,0);
                index++;
            }

             return Color.RED;
        }

        /**
         * The result comes from mCurrentHue, whatever value is passed in, and is clamped to
         * 0..255. For example, hue 120 gives 255 - 85 = 170.
         */
        private int get255FromHue(float hue) {
            int ret= 255-(int)((float)255*mCurrentHue/360);
            if (ret<0) return 0;
            if (ret>255) return 255;
            return ret;
        }

         /**
          * Column x = 0 blends from white at y = 0 to the main hue at y = 255 and caches that
          * blend in startColors. Every later column scales the cached color by (255-x)/255 using
          * integer division. For example, with main color (255,15,0), x = 128 and y = 255 give
          * (127,7,0).
          */
         private void updateMainColors() {

            int cMainHue=getCurrentMainColor();
             int index=0;
             int [] startColors = new int[256];
            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 256; y++) {
                    if (x == 0) {

                        mMainColors[index] =
                                Color.rgb(255-(255-Color.red(cMainHue))*y/255, 255-(255-Color.green(cMainHue))*y/255,255-(255-Color.blue(cMainHue))*y/255);
                        startColors[y]=mMainColors[index];
                    } else {
                        mMainColors[index] =  Color.rgb(Color.red(startColors[y])*(255-x)/255,Color.green(startColors[y])*(255-x)/255,(255-x)*Color.blue(startColors[y])/255);
                    }
                    index++;
               }
            }
         }

        @Override
        protected void onDraw(Canvas canvas) {
            // v is the same bar index that get255FromHue yields; the screen column that maps to it
            // is drawn black and 3 px wide to mark the current hue.
            int v=255-(int)((float)255*mCurrentHue/360);
            for (int x=mLeft; x<mRight; x++) {
                int v1=getColorPosFromX(x);
                if (v!=v1) {
                    mPaint.setColor(
                            mHueBarColors[v1]);
                    mPaint.setStrokeWidth(1);
                }
                else
                {
                    mPaint.setColor(Color.BLACK);
                    mPaint.setStrokeWidth(3);
                }
                canvas.drawLine(x, 0, x, hueAndButtonsHeight, mPaint);
            }



            // Each column gets a vertical gradient from that column's white-to-hue shade down to
            // black, the same darkening the table encodes along x.
            for (int x=mLeft; x < mRight; x++) {

                int cv = getColorPosFromX(x);
                int[] gradient= new int[]{mMainColors[cv],Color.BLACK};
                Shader shader = new LinearGradient(0, gradientTop, 0, gradientBottom, gradient, null, Shader.TileMode.REPEAT);
                mPaint.setShader(shader);
                canvas.drawLine(x, gradientTop, x, gradientBottom, mPaint);
            }
            // The shader must be cleared, otherwise the ring, the button rectangles and the text
            // would be painted with the last gradient.
            mPaint.setShader(null);
            if (mCurrentX!=0 && mCurrentY!=0)
            {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.BLACK);
                int r=hueAndButtonsHeight/4;
                if (r<10) r=10;
                // Past roughly the middle of the shade area (position above 130 of 255) the shades
                // are dark, so the ring switches to white to stay visible.
                if (getColorPosFromY(mCurrentY)>130) mPaint.setColor(Color.WHITE);
                int sW=borderWidth/(int)8;
                if (sW<1) sW=1;
                mPaint.setStrokeWidth(sW);
                canvas.drawCircle( mCurrentX,mCurrentY,r,mPaint);
            }
            // draw current colors
            float s=hueAndButtonsHeight/3;
            if (s<12) s=12;
            mPaint.setTextSize(s);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mCurrentColor);
            canvas.drawRect(mLeft, buttonTop, mWidth/2, buttonBottom, mPaint);
            // Text turns white when R+G+B is below 384; for example, (100,100,100) sums to 300 and
            // gets white text.
            if (Color.red(mCurrentColor)+Color.green(mCurrentColor)+Color.blue(mCurrentColor)<128*3)
                mPaint.setColor(Color.WHITE);
            else mPaint.setColor(Color.BLACK);
            String s1_ch = getResources().getString(R.string.settings_bg_color_confirm);
            canvas.drawText( s1_ch,borderWidth+(mWidth-borderWidth*2)/4,(buttonBottom+buttonTop)/2+s/2,mPaint);

                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mDefaultColor);
                canvas.drawRect(mWidth/2,     buttonTop, mRight,  buttonBottom, mPaint);
            if (Color.red(mDefaultColor)+Color.green(mDefaultColor)+Color.blue(mDefaultColor)<128*3)
                mPaint.setColor(Color.WHITE);
            else mPaint.setColor(Color.BLACK);
            String s2=getResources().getString(R.string.settings_default_color_confirm);
            canvas.drawText(s2,mWidth/2+(mWidth-borderWidth*2)/4,(buttonBottom+buttonTop)/2+s/2,mPaint);

        }


        /**
         * Scales a pixel to 0..255 across mActualWidth and caps it at 255; there is no lower
         * clamp. For example, with mActualWidth 774, x = borderWidth + 387 gives 128.
         */
        public int getColorPosFromX(int x) {
            return  Math.min(255,(int)((double)(x-borderWidth)*(256.0/(double)mActualWidth)));

        }
        /**
         * Same scaling as for x, measured from gradientTop over the height of the shade area.
         */
        public int getColorPosFromY(int y) {
            return  Math.min(255,(int)((double)(y-gradientTop)*(256.0/(double)(gradientBottom-gradientTop))));

        }

        /**
         * The parent's measure specs are ignored. The size comes from the display: width is 80% of
         * the screen width, and height is that width times the fixed ratio. If the result is
         * taller than the screen, the height and width are computed from 80% of the screen height
         * instead. For example, a 1080×1920 display gives 864×1145.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();

            wm.getDefaultDisplay().getSize(point);
            mWidth = point.x;
            mHeight = point.y;
            Log.i("ParkingSMSScheduler",String.format("INIT MEASURE COLOR DIALOG BEFRE WIDTH %d HEIGHT %d",mWidth,mHeight));

            mWidth=(int) ((float)point.x*0.8);
            mHeight=(int) ((float)point.x*0.8*1.326086956521739);
            Log.i("ParkingSMSScheduler",String.format("CALC 1 MEASURE COLOR DIALOG BEFRE WIDTH %d HEIGHT %d",mWidth,mHeight));
            if (mHeight>point.y) {
                mHeight = (int) ((float) point.y * 0.8);
                mWidth=(int) ((float)point.y*0.8*0.7540983606557377);
                Log.i("ParkingSMSScheduler",String.format("CALC 2 ON MEASURE COLOR DIALOG BEFRE WIDTH %d HEIGHT %d",mWidth,mHeight));
            }
            if (mHeight<120)
            {
                mHeight=120;
                mWidth=(int) ((float)mHeight*0.7540984f);
            }
            // Continuing the 864×1145 example: border 45, hue/button band 114, shade area
            // 159..941, buttons 986..1100 and mActualWidth 774. The hue bar is drawn from y = 0,
            // so it overlaps the top border.
            borderWidth=mHeight/25;
            if (borderWidth<2) borderWidth=2;
            hueAndButtonsHeight=mHeight/10;

            mActualWidth=mWidth-borderWidth*2;
            mLeft=borderWidth;
            mRight=mWidth-borderWidth;
            gradientTop=hueAndButtonsHeight+borderWidth;
            gradientBottom=mHeight-borderWidth*2-hueAndButtonsHeight;
            buttonTop=mHeight-borderWidth-hueAndButtonsHeight;
            buttonBottom=mHeight-borderWidth;

            factX256=(float)(mWidth-borderWidth*2)/(float)256;
            factY256=(float)(mHeight-100)/(float)256;
            Log.i("ParkingSMSScheduler",String.format("FINAL WIDTH %d HEIGHT %d",mWidth,mHeight));

            setMeasuredDimension(mWidth,mHeight);
        }

         @Override
         public boolean onTouchEvent(MotionEvent event) {
             // Only the initial press is handled, so dragging does not move the marker. Other
             // actions are still consumed.
             if (event.getAction() != MotionEvent.ACTION_DOWN) {
                 return true;
             }

             float x = event.getX();
             float y = event.getY();

             Log.i("ParkingSMSScheduler", String.format("Touch x:%d y:%d",(int)x,(int)y));
             // A touch in the border strip just above or below the shade area snaps onto its edge,
             // so a near miss still selects a shade.
             if (y> (gradientTop-borderWidth) && y<gradientTop)
                 y= gradientTop;
             if (y> (gradientBottom) && y< (gradientBottom+borderWidth))
                 y=gradientBottom;
             if (x<mLeft) x =mLeft ;
             if (x>mRight) x=mRight ;
             // A hue change rebuilds the table and re-reads the color under the existing marker,
             // so the selected color follows the new hue. If mCurrentX is still 0 the computed
             // index can be negative, and the bounds check below skips it.
             if (x>=mLeft && x<=mRight && y>0 && y<hueAndButtonsHeight )
             {
                 mCurrentHue=getHueFrom255(getColorPosFromX((int)x));
                 updateMainColors();
                 int v1=getColorPosFromX(mCurrentX);
                 // The grid index is computed as row*256+column. The bounds check drops
                 // results that fall outside the array.
                 int index=getColorPosFromY(mCurrentY)*256+v1;
                 if (index>=0 && index<mMainColors.length) {
                         mCurrentColor = mMainColors[index];
                 }
                 invalidate();
             }
             if (x >= mLeft && x <= mRight && y >= gradientTop && y <= gradientBottom) {
                mCurrentX = (int) x;
                 mCurrentY = (int) y;
                 int v1=getColorPosFromX(mCurrentX);
                 int index=getColorPosFromY(mCurrentY)*256+v1;
                 if (index>=0 && index<mMainColors.length) {
                         mCurrentColor = mMainColors[index];
                  invalidate();
            }
             }

             // The left half of the button row reports the picked color and the right half reports
             // the default; x exactly equal to mWidth/2 matches neither.
             if (x>=mLeft && x<mWidth/2 && y>=buttonTop && y<=buttonBottom) {
                 mListener.colorChanged("", mCurrentColor);
            }
             if (x>mWidth/2 && x<=mRight && y>=buttonTop && y<=buttonBottom) {
                 mListener.colorChanged("", mDefaultColor);
            }

             return true;
         }

         /**
          * Undoes the bar mapping: 0 becomes 360, 255 becomes 0, and 170 becomes 120.
          */
         private float getHueFrom255(int v) {
            if (v < 0) v = 0;
            if (v > 255) v = 255;
            return (float) (255-v) * 360 / 255;
        }

    }

    /**
     * Only stores its arguments; the picker view is created in onCreate.
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener, String mKey, int mInitialColor,int  defColor) {
        super(context);
        mListener = listener;

        this.mKey = mKey;
        this.mInitialColor = mInitialColor;
        this.mDefaultColor=defColor;



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarding and then dismissing means a single button tap both delivers the color and
        // closes the dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            @Override
            public void colorChanged(String key, int color) {
                mListener.colorChanged(mKey, color);
                dismiss();
            }
        };

        setContentView(new ColorPickerView(getContext(), l, mInitialColor,mDefaultColor ));
        setTitle(R.string.settings_bg_color_dialog);
    }
}
