/*
 * An image view that spins the loading drawable in 30-degree steps about twelve times a second
 * while it is attached to a window. onDraw rotates the canvas about the view's centre before the
 * image is drawn. The step runnable reposts itself only while running is true; running is set on
 * attach and cleared on detach.
 */
package com.solbetec.widget.dialog.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solbetec.R;

public class SimpleIndicatorView extends AppCompatImageView
{
    private int delay;
    private float rotation;
    private Runnable rotateRunnable;
    private boolean running;

    public SimpleIndicatorView( Context context )
    {
        super( context );

        init();
    }

    public SimpleIndicatorView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        init();
    }

    private void init()
    {
        setImageResource( R.drawable.indicator_loading_simple );
        // Integer division gives 83 ms per step. Twelve steps of 30 degrees make a full turn in
        // about 996 ms.
        delay = 1000 / 12;
        rotateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                rotation += 30;
                // Keeps the angle in the range 0 to below 360; for example, 330 + 30 becomes 0.
                rotation = rotation < 360.0f ? rotation : rotation - 360.f;
                invalidate();

                // Once detach clears running, the chain stops after the step that is already
                // pending.
                if ( running )
                {
                    postDelayed( this, delay );
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        running = true;
        post( rotateRunnable );
    }

    @Override
    protected void onDetachedFromWindow()
    {
        running = false;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // Rotates about the centre, which uses integer halves; for example, a 48-pixel view turns
        // about (24, 24).
        canvas.rotate( rotation, getWidth() / 2, getHeight() / 2 );

        super.onDraw( canvas );
    }
}
