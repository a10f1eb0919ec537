/*
 * Builds a bottom-anchored action sheet in code. It is a column of rows: an optional grey header,
 * an optional red destructive row, the caller's other rows, and a cancel row set apart below them.
 * The constructor picks each row's background so that only the outer corners of the group are
 * rounded, adds dividers between rows, and keeps the finished view in rootLayout. onCreate later
 * sizes the window and installs that view, so the constructor's work must finish before the dialog
 * is shown. Each row's index in the items list is stored as its view tag, and onClick uses that
 * tag to find the item, run its listener and dismiss the sheet.
 */
package com.solbetec.widget.dialog.actionsheet2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every row it builds, so a single onClick serves all of them and
 * tells them apart by tag.
 */
public class ActionSheetDialog extends Dialog implements View.OnClickListener
{
    /**
     * Set at the end of the constructor and used as the content view in onCreate.
     */
    private View rootLayout = null;
    /**
     * Holds one entry per row in the order the rows were added, the header included, so a row's
     * tag is its index here.
     */
    private List< ActionSheetItem > items = new ArrayList< ActionSheetItem >();

    public ActionSheetDialog( Context context,
                              String header,
                              ActionSheetItem destruct,
                              ActionSheetItem cancel,
                              List< ActionSheetItem > other )
    {
        super( context, R.style.actionsheet );

        // The cancel row uses this as its top margin, which creates the gap between it and the
        // group above.
        final int SEPARATOR_HEIGHT = DisplayUtils.dpToPx( context, 8);
        // Also used as the outer layout's side padding, so the sheet's inset from the screen edges
        // equals its corner rounding.
        final int CORNER_RADIUS = DisplayUtils.dpToPx( context, 12 );
        final int NORMAL_COLOR = ContextCompat.getColor( context, android.R.color.white );
        final int PRESSED_COLOR = ContextCompat.getColor( context, R.color.material_color_grey_200 );
        final int TEXT_COLOR = ContextCompat.getColor( context, R.color.material_color_light_blue_A700 );
        final int DESTRUCT_COLOR = ContextCompat.getColor( context, R.color.material_color_red_700 );

        LinearLayout linearLayout = new LinearLayout( context );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.setPadding( CORNER_RADIUS, 0, CORNER_RADIUS, 0 );
        linearLayout.setBackgroundResource( android.R.color.transparent );

        LinearLayout buttonLayout = new LinearLayout( context );
        buttonLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.addView( buttonLayout );
        // The params are read only after addView, because the parent assigns
        // LinearLayout.LayoutParams at that point, which the cast relies on.
        LinearLayout.LayoutParams layoutParams = ( LinearLayout.LayoutParams ) buttonLayout.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonLayout.setLayoutParams( layoutParams );

        // a header or a destruct item is given
        if ( header != null || destruct != null )
        {
            // header item (not clickable), followed by the destruct item if given
            if ( header != null )
            {
                // The header row has top corners rounded and a null listener, so tapping it
                // neither runs anything nor dismisses the sheet.
                addItem( context,
                        new ActionSheetItem( header, null ),
                        Color.GRAY, 16.0f, 0, 0,
                        buttonLayout,
                        false,
                        DrawableUtils.createRoundRectShape( CORNER_RADIUS, CORNER_RADIUS, 0.0f, 0.0f, NORMAL_COLOR ) );

                if ( destruct != null )
                {
                    addDivider( context, buttonLayout );

                    // When other rows follow, the destructive row sits mid-group with square
                    // corners; otherwise it ends the group, so its bottom corners are rounded.
                    if ( other != null && other.size() > 0 )
                    {
                        addItem( context,
                                destruct,
                                DESTRUCT_COLOR, 18.0f, 0, 0,
                                buttonLayout,
                                true,
                                DrawableUtils.createRipple( NORMAL_COLOR, PRESSED_COLOR, 0 ) );
                    }
                    else
                    {
                        addItem( context,
                                destruct,
                                DESTRUCT_COLOR, 18.0f, 0, 0,
                                buttonLayout,
                                true,
                                DrawableUtils.createRippleRect( 0.0f, 0.0f, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );
                    }
                }
            }
            else
            {
                // With no header, the destructive row opens the group and rounds its top corners,
                // and it rounds all four corners when no other rows follow.
                if ( other != null && other.size() > 0 )
                {
                    addItem( context,
                            destruct,
                            DESTRUCT_COLOR, 18.0f, 0, 0,
                            buttonLayout,
                            true,
                            DrawableUtils.createRippleRect( CORNER_RADIUS, CORNER_RADIUS, 0, 0, NORMAL_COLOR, PRESSED_COLOR ) );
                }
                else
                {
                    addItem( context,
                            destruct,
                            DESTRUCT_COLOR, 18.0f, 0, 0,
                            buttonLayout,
                            true,
                            DrawableUtils.createRippleRect( CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );
                }
            }

            // A row (header or destructive) already sits above, so each other row is preceded by a
            // divider and only the last one rounds its bottom corners. Example with a header and
            // two others: header (top rounded), divider, other0 (square), divider, other1 (bottom
            // rounded).
            if ( other != null && other.size() > 0 )
            {
                // add other items
                for ( int index = 0 ; index < other.size() ; index ++ )
                {
                    addDivider( context, buttonLayout );

                    if ( index == other.size() - 1 )
                    {
                        addItem( context,
                                other.get( index ),
                                TEXT_COLOR, 18.0f, 0, 0,
                                buttonLayout,
                                false,
                                DrawableUtils.createRippleRect( 0.0f, 0.0f, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );
                    }
                    else
                    {
                        addItem( context,
                                other.get( index ),
                                TEXT_COLOR, 18.0f, 0, 0,
                                buttonLayout,
                                false,
                                DrawableUtils.createRipple( NORMAL_COLOR, PRESSED_COLOR, 0 ) );
                    }

                }
            }
        }
        else
        {
            // When the group is made of other rows only, one row gets all four corners rounded.
            // With several rows, the first rounds its top and has no divider before it, and the
            // last rounds its bottom. If the list is empty or null, only the cancel row is shown.
            if ( other != null && other.size() > 0 )
            {
                if ( other.size() == 1 )
                {
                    addItem( context,
                            other.get( 0 ),
                            TEXT_COLOR, 18.0f, 0, 0,
                            buttonLayout,
                            false,
                            DrawableUtils.createRippleRect( CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );
                }
                else
                {
                    for ( int index = 0 ; index < other.size() ; index ++ )
                    {
                        if ( index == 0 )
                        {
                            addItem( context,
                                    other.get( index ),
                                    TEXT_COLOR, 18.0f, 0, 0,
                                    buttonLayout,
                                    false,
                                    DrawableUtils.createRippleRect( CORNER_RADIUS, CORNER_RADIUS, 0.0f, 0.0f, NORMAL_COLOR, PRESSED_COLOR ) );
                        }
                        else if ( index == other.size() - 1 )
                        {
                            addDivider( context, buttonLayout );

                            addItem( context,
                                    other.get( index ),
                                    TEXT_COLOR, 18.0f, 0, 0,
                                    buttonLayout,
                                    false,
                                    DrawableUtils.createRippleRect( 0.0f, 0.0f, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );
                        }
                        else
                        {
                            addDivider( context, buttonLayout );

                            addItem( context,
                                    other.get( index ),
                                    TEXT_COLOR, 18.0f, 0, 0,
                                    buttonLayout,
                                    false,
                                    DrawableUtils.createRipple( NORMAL_COLOR, PRESSED_COLOR, 0 ) );
                        }
                    }
                }
            }
        }

        // cancel item, set apart from the group above
        addItem( context,
                cancel,
                TEXT_COLOR, 18.0f, SEPARATOR_HEIGHT, CORNER_RADIUS,
                buttonLayout,
                true,
                DrawableUtils.createRippleRect( CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, NORMAL_COLOR, PRESSED_COLOR ) );

        // Handed to setContentView in onCreate.
        rootLayout = linearLayout;
    }

    /**
     * Draws a full-width rule one pixel high; the height is in raw pixels, not dp.
     */
    private void addDivider( Context context, LinearLayout parentLayout )
    {
        final int DIVIDER_HEIGHT = 1;
        final int DIVIDER_COLOR = ContextCompat.getColor( context, R.color.material_color_grey_300 );

        View divider = new View( context );
        parentLayout.addView( divider );
        LinearLayout.LayoutParams layoutParams = ( LinearLayout.LayoutParams ) divider.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = DIVIDER_HEIGHT;
        divider.setLayoutParams( layoutParams );
        divider.setBackgroundColor( DIVIDER_COLOR );
    }

    /**
     * Wraps one item in a 48dp-high full-width row with the given margins and background,
     * registers it in items, and centres its text in sp units. Bold is drawn with the paint's
     * fake-bold flag.
     */
    private void addItem( Context context,
                                ActionSheetItem item,
                                int color,
                                float textSize,
                                int top_margin,
                                int bottom_margin,
                                LinearLayout toLayout,
                                boolean isBold,
                                Drawable background )
    {
        final int BUTTON_HEIGHT = DisplayUtils.dpToPx( context, 48 );

        LinearLayout itemLayout = new LinearLayout( context );
        itemLayout.setOrientation( LinearLayout.VERTICAL );
        toLayout.addView( itemLayout );
        LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) itemLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = BUTTON_HEIGHT;
        params.topMargin = top_margin;
        params.bottomMargin = bottom_margin;
        itemLayout.setLayoutParams( params );
        ViewCompat.setBackground( itemLayout, background );
        // The item is appended before the tag is set, so the tag equals its index. For example,
        // the third row added gets tag 2.
        items.add( item );
        itemLayout.setTag( items.size() - 1 );
        itemLayout.setOnClickListener( this );

        TextView textView = new TextView( context );
        itemLayout.addView( textView );
        LinearLayout.LayoutParams textViewParams = ( LinearLayout.LayoutParams ) textView.getLayoutParams();
        textViewParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        textViewParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        textView.setLayoutParams( textViewParams );
        textView.setGravity( Gravity.CENTER );
        textView.setText( item.text );
        textView.setTextColor( color );
        textView.setTextSize( TypedValue.COMPLEX_UNIT_SP, textSize );
        if ( isBold )
        {
            textView.getPaint().setFakeBoldText( true );
        }
    }

    @Override
    public void onClick( View v )
    {
        // The tag was stored as an Integer; it is turned into text and parsed back into the index.
        final int index = Integer.valueOf( v.getTag().toString() );
        final ActionSheetItem actionSheetItem = items.get( index );

        // A row with no listener ignores the tap and the sheet stays open. This covers the header
        // and items restored without their listeners.
        if ( actionSheetItem.listener != null )
        {
            actionSheetItem.listener.onClick( v );

            // The sheet closes only after the item's own listener has run.
            dismiss();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Window window = getWindow();
        // Clearing the decor padding together with a MATCH_PARENT width lets the sheet span the
        // screen, and gravity BOTTOM anchors it to the lower edge.
        window.getDecorView().setPadding( 0, 0, 0, 0 );
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        // The modified attributes must be applied back to the window to take effect.
        onWindowAttributesChanged( layoutParams );

        setCanceledOnTouchOutside( true );
        setContentView( rootLayout );
    }

    /**
     * Serializable so that items can be carried in a fragment's argument bundle.
     */
    public static class ActionSheetItem implements Serializable
    {
        private String text;
        // Not serialized: the listeners are the callers' anonymous classes. A sheet that the
        // system rebuilds from saved state shows its rows without them.
        private transient View.OnClickListener listener;

        /**
         * Supplies a no-op listener instead of null, so tapping such a row still dismisses the
         * sheet.
         */
        public ActionSheetItem( String text )
        {
            this( text, new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                }
            } );
        }

        public ActionSheetItem( String text, View.OnClickListener listener )
        {
            this.text = text;
            this.listener = listener;
        }
    }
}
