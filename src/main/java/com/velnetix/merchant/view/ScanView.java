/*
 * Draws a scanner frame: four green L-shaped corner marks around a square centred in the view,
 * whose side is 4/5 of the view width, and a filled oval line that sweeps down and back inside it.
 * An ObjectAnimator drives the "verticalOffset" property between 0 and 1. Each setter call
 * invalidates the view, and onDraw rebuilds all geometry from the current size and offset.
 */
package com.velnetix.merchant.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ScanView extends View {

    /**
     * 背景线颜色
     */
    private static final String SCAN_COLOR = "#00FF00";

    /**
     * 背景线路径
     */
    private Path borderPath = new Path();

    /**
     * 画笔的垂直偏移量
     */
    private float verticalOffset = 0;

    /**
     * 背景线高度
     */
    private float borderLineHeight;

    /**
     * 背景宽度
     */
    private float borderLineWidth;

    /**
     * 扫描线高度
     */
    private float ovalHeight;

    // 背景线画笔
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 扫描线画笔
    private Paint scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 扫描线动画
    private ObjectAnimator animator;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The animator repeats, sweeping the offset from 0 to 1 and back every 2000 ms, while the view
     * is attached to a window: it starts on attach and stops on detach.
     */
    private void init(Context context) {
        // 设置背景线和指定线的高度和宽度
        borderLineHeight = dpToPx(3);
        // Despite the names, borderLineWidth is the length of each corner arm and borderLineHeight
        // is the stroke thickness, which also pads the scan line below the top edge.
        borderLineWidth = dpToPx(30);
        ovalHeight = dpToPx(3);

        // 设置背景线画笔属性
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderLineHeight);
        // Square caps extend each arm by half the stroke, so the two arms of a corner overlap into
        // a solid angle.
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        borderPaint.setColor(Color.parseColor(SCAN_COLOR));
        // 设置扫描线画笔颜色
        scanLinePaint.setColor(Color.parseColor(SCAN_COLOR));
        // 使用属性动画来改变 verticalOffset，实现画笔上下移动扫描
        animator = ObjectAnimator.ofFloat(this, "verticalOffset", 0, 1.0f);
        // 动画的持续时间（毫秒）
        animator.setDuration(2000);

        // 设置动画为往返运动（来回重复）
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // 设置无限重复
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 开始动画
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    // Setter方法，用于动画 verticalOffset 的变化
    public void setVerticalOffset(float verticalOffset) {
        // ObjectAnimator finds this setter by the property name "verticalOffset", so renaming it
        // stops the animation.
        this.verticalOffset = verticalOffset;
        invalidate(); // 触发重绘
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getContext() == null) {
            return;
        }

        // 计算背景框的宽度（为视图宽度的 4/5，以保持左右各 1/10 的间距）
        float frameWidth = 4 * getWidth() / 5f;

        // 以视图中央为基准绘制扫描框
        float eachInterval = frameWidth / 2;
        float offsetX = getWidth() / 2f;
        float offsetY = getHeight() / 2f;
        // The frame is a square sized only from the width: a 1000x1200 view gives frameWidth 800
        // and left 100, top 200, right 900, bottom 1000. A view shorter than 4/5 of its width
        // draws the frame past its edges.
        float left = offsetX - eachInterval;
        float top = offsetY - eachInterval;
        float right = offsetX + eachInterval;
        float bottom = offsetY + eachInterval;

        // 清空背景线路径
        borderPath.reset();

        // 绘制背景框的四个边角
        borderPath.moveTo(left, top);
        // Each corner is two strokes starting at the corner point; the moveTo before each stroke
        // keeps the path from joining one corner to the next.
        borderPath.lineTo(left, top + borderLineWidth);
        borderPath.moveTo(left, top);
        borderPath.lineTo(left + borderLineWidth, top);

        borderPath.moveTo(right, top);
        borderPath.lineTo(right, top + borderLineWidth);
        borderPath.moveTo(right, top);
        borderPath.lineTo(right - borderLineWidth, top);

        borderPath.moveTo(left, bottom);
        borderPath.lineTo(left, bottom - borderLineWidth);
        borderPath.moveTo(left, bottom);
        borderPath.lineTo(left + borderLineWidth, bottom);

        borderPath.moveTo(right, bottom);
        borderPath.lineTo(right, bottom - borderLineWidth);
        borderPath.moveTo(right, bottom);
        borderPath.lineTo(right - borderLineWidth, bottom);

        // 绘制背景线路径
        canvas.drawPath(borderPath, borderPaint);

        // 计算画笔的位置
        float scanTop = top + borderLineHeight + (frameWidth - dpToPx(1) * 13) * verticalOffset;
        // The oval travels frameWidth minus 13dp. At density 2 and frameWidth 800 it spans top+6
        // to top+12 at offset 0 and top+780 to top+786 at offset 1, stopping 14px above the bottom
        // edge.
        float scanBottom = top + borderLineHeight + ovalHeight + (frameWidth - dpToPx(1) * 13) * verticalOffset;

        // 绘制扫描线
        canvas.drawOval(left, scanTop, right, scanBottom, scanLinePaint);
    }

    /**
     * 将 dp 转换为像素单位
     *
     * @param dp 待转换的 dp 值
     * @return 转换后的像素值
     */
    private float dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return dp * scale;
    }
}
