/*
 * Shows the indicator_simple_dialog layout with an optional white caption under the indicator, and
 * can be cancelled by back or by an outside touch. The message is kept in a field so that onCreate
 * can apply it once the layout exists. Each call to setMessage rebuilds the caption.
 */
package com.solbetec.widget.dialog.indicator;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.util.DisplayUtils;

public class LoadingDialog extends Dialog
{
    /**
     * Delay values in milliseconds: two and three seconds.
     */
    public static int SHORT_DELAY = 2000;
    public static int LONG_DELAY = 3000;

    public Context context = null;
    public String message = null;

    public LoadingDialog( Context context, String message )
    {
        super(context, R.style.indicator_dialog);

        this.context = context;
        this.message = message;
        setCancelable( true );
        setCanceledOnTouchOutside( true );
    }

    /**
     * Requires the content view to be set already, because it looks up R.id.loading. The first
     * child is kept as the indicator and every later child is removed, so repeated calls replace
     * the caption rather than stack new ones.
     */
    public void setMessage( String message )
    {
        this.message = message;

        LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.loading );
        DisplayMetrics displayMetrics = linearLayout.getContext().getResources().getDisplayMetrics();

        // keep only the first child (the indicator)
        while ( linearLayout.getChildCount() > 1 )
        {
            linearLayout.removeViewAt( linearLayout.getChildCount() - 1 );
        }

        // A null, empty or whitespace-only message leaves only the indicator.
        if ( message != null && message.trim().length() > 0 )
        {
            TextView textView = new TextView( getContext() );
            textView.setTextColor( 0xffffffff );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
            textView.setGravity( Gravity.CENTER );
            // Caps the caption at half the screen width. For example, a 1080-pixel-wide screen
            // gives 540 pixels, and longer text wraps.
            textView.setMaxWidth( displayMetrics.widthPixels / 2 );
            textView.setText( message );
            linearLayout.addView( textView );
            LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) textView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.topMargin = DisplayUtils.dpToPx( getContext(), 4 );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceStates )
    {
        super.onCreate( savedInstanceStates );

        // Inflates the layout before setMessage runs, since setMessage needs R.id.loading.
        setContentView( R.layout.indicator_simple_dialog );

        setMessage( message );
    }

}
