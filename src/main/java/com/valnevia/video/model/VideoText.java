/*
 * Models one text overlay: its string, the time window it shows in, its position, its paints, and
 * a box used to test touches on the text, on a delete icon at the box's top-left corner and on a
 * resize icon at its bottom-right corner. The left edge is computed from x each time it is read,
 * but right and bottom are saved only when setTextLayout runs. So after setX or setY,
 * setTextLayout must run again for the box to follow. The moving and resizing flags let a touch
 * handler remember which gesture is in progress.
 */
package com.valnevia.video.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;

public class VideoText {

    private boolean isDrawn;
    private Paint strokePaint;
    private TextPaint textPaint;
    private StaticLayout textLayout;
    private String text;
    private long startTime;
    private long endTime;
    private float x;
    private float y;
    private float textSize;
    private float width;
    private float height;
    private boolean isMoving;
    private boolean isResizing;
    private float right;
    private float bottom;

    /**
     * The outline is opaque green, 3 dp wide, and the text is white bold. No text size goes on the
     * paint until setTextSize is called.
     */
    public VideoText(){
        strokePaint = new Paint();
        strokePaint.setARGB(255, 0, 255, 0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f * Constants.DEVICE_DENSITY);

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        isDrawn = false;
    }

    public StaticLayout getTextLayout() {
        return textLayout;
    }

    public void setTextLayout(StaticLayout textLayout) {
        width = 0;
        height = textLayout.getHeight();
        for(int i = 0; i < textLayout.getLineCount(); i++){
            if(width < textLayout.getLineWidth(i)){
                width = textLayout.getLineWidth(i);
            }
        }

        // The 8 dp added here matches the 8 dp getLeft subtracts, so the box has equal padding on
        // both sides.
        this.right = getX() + width + (8.0f * Constants.DEVICE_DENSITY);
        this.bottom = getY() + height;
        this.textLayout = textLayout;
    }

    public boolean isDrawn(){
        return isDrawn;
    }

    public void setDrawn(boolean drawn){
        this.isDrawn = drawn;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Sets the size on textPaint as well, so a layout built later from getTextPaint uses this
     * size.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        this.textPaint.setTextSize(textSize);
    }

    public float getLeft() {
        return getX() - (8.0f * Constants.DEVICE_DENSITY);
    }

    public float getTop() {
        return getY();
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setMoving(boolean moving) {
        this.isMoving = moving;
    }

    public boolean isResizing() {
        return isResizing;
    }

    public void setResizing(boolean resizing) {
        this.isResizing = resizing;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * The comparisons are strict, so a touch exactly on an edge does not count as a hit.
     */
    public boolean isTouchInHitBox(float touchX, float touchY){
        return (getLeft() < touchX && getRight() > touchX && getTop() < touchY && getBottom() > touchY);
    }

    /**
     * Decodes the icon bitmap on every call. A hit is a square the size of the icon, centred on
     * the top-left corner (left, top); a 48 px icon accepts touches within 24 px of that corner on
     * each axis.
     */
    public boolean isDeleteIcon(float touchX, float touchY, Context context){
        Bitmap close = BitmapFactory.decodeResource(context.getResources(), R.drawable.close_icon);
        return (getLeft() - (close.getWidth()/2) < touchX && getLeft() + (close.getWidth()/2) > touchX &&
                getTop() - (close.getHeight()/2) < touchY && getTop() + (close.getHeight()/2) > touchY);
    }

    /**
     * Works like isDeleteIcon, but the square is centred on the saved right and bottom corner.
     */
    public boolean isResizeIcon(float touchX, float touchY, Context context){
        Bitmap resize = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize_icon);
        return (getRight() - (resize.getWidth()/2) < touchX && getRight() + (resize.getWidth()/2) > touchX &&
                getBottom() - (resize.getHeight()/2) < touchY && getBottom() + (resize.getHeight()/2) > touchY);
    }

}
