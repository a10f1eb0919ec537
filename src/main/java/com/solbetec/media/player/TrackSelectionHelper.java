package com.solbetec.media.player;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.g.r;
import com.google.android.exoplayer2.i.e;
import com.google.android.exoplayer2.i.f;
import com.google.android.exoplayer2.i.g;

import java.util.Arrays;

/**
 * Handles clicks on the track selection views and applies the chosen override to the selector.
 */
final class TrackSelectionHelper implements DialogInterface.OnClickListener, View.OnClickListener {

  private final e selector;
  private final g.a factory;

  /** Factory used for single-track selections. */
  private static final g.a adaptiveFactory = new com.google.android.exoplayer2.i.d.a();
  /** Factory used when random adaptation is enabled. */
  private static final g.a randomFactory = new f.a();

  private int rendererIndex;
  private r trackGroups;
  private boolean[] rendererEnabled;

  private boolean disabledSelected;

  private e.b selectionOverride;

  private CheckedTextView disableView;
  private CheckedTextView defaultView;
  private CheckedTextView adaptiveView;
  private CheckedTextView[][] trackViews;

  /**
   * @param selector The selector.
   * @param factory A factory for creating selections.
   */
  public TrackSelectionHelper(e selector, g.a factory) {
    this.selector = selector;
    this.factory = factory;
  }

  // OnClickListener implementation.

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The disabled flag is applied first; then the override is set if there is one, or cleared.
    selector.b(rendererIndex, disabledSelected);
    if (selectionOverride != null) {
      selector.a(rendererIndex, trackGroups, selectionOverride);
    } else {
      selector.a(rendererIndex);
    }
  }

  // OnClickListener implementation.

  @Override
  public void onClick(View view) {
    if (view == disableView) {
      disabledSelected = true;
      selectionOverride = null;
    } else if (view == defaultView) {
      disabledSelected = false;
      selectionOverride = null;
    } else if (view == adaptiveView) {
      setOverride(selectionOverride.b, selectionOverride.c, !adaptiveView.isChecked());
    } else {
      disabledSelected = false;
      @SuppressWarnings("unchecked")
      Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
      int groupIndex = tag.first;
      int trackIndex = tag.second;
      // A new single-track override starts when rendererEnabled is false at this group index, when
      // there is no override, or when the click is in a different group than the current one.
      if (!rendererEnabled[groupIndex] || selectionOverride == null
          || selectionOverride.b != groupIndex) {
        selectionOverride = new e.b(adaptiveFactory, groupIndex, trackIndex);
      } else {
        // The group being modified is the same one as the current override.
        boolean isEnabled = ((CheckedTextView) view).isChecked();
        int overrideLength = selectionOverride.d;
        if (isEnabled) {
          // Remove the track from the override.
          if (overrideLength == 1) {
            // The last track is being removed, so the override becomes empty.
            selectionOverride = null;
            disabledSelected = true;
          } else {
            setOverride(groupIndex, removeTrack(selectionOverride, trackIndex), adaptiveView.isChecked());
          }
        } else {
          // Add the track to the override.
          setOverride(groupIndex, appendTrack(selectionOverride, trackIndex), adaptiveView.isChecked());
        }
      }
    }
    // Update the views with the new state.
    updateViews();
  }

  private void updateViews() {
    disableView.setChecked(disabledSelected);
    // Default is checked only when the renderer is neither disabled nor overridden.
    defaultView.setChecked(!disabledSelected && selectionOverride == null);
    for (int i = 0; i < trackViews.length; i++) {
      for (int j = 0; j < trackViews[i].length; j++) {
        trackViews[i][j].setChecked(selectionOverride != null
            && selectionOverride.b == i && selectionOverride.a(j));
      }
    }
    if (adaptiveView != null) {
      // The adaptive toggle is usable only while the override holds more than one track.
      boolean adaptiveAllowed = !disabledSelected && selectionOverride != null
          && selectionOverride.d > 1;
      adaptiveView.setEnabled(adaptiveAllowed);
      adaptiveView.setFocusable(adaptiveAllowed);
      if (adaptiveAllowed) {
        adaptiveView.setChecked(!disabledSelected && selectionOverride.a instanceof f.a);
      }
    }
  }

  private void setOverride(int group, int[] tracks, boolean enableRandomAdaptation) {
    g.a factory;
    // A single track always uses adaptiveFactory, whatever the toggle says. randomFactory is used
    // only when the toggle is on; otherwise the factory passed to the constructor is used.
    if (tracks.length == 1) {
      factory = adaptiveFactory;
    } else if (enableRandomAdaptation) {
      factory = randomFactory;
    } else {
      factory = this.factory;
    }
    selectionOverride = new e.b(factory, group, tracks);
  }

  // Track array manipulation.

  private static int[] appendTrack(e.b override, int trackIndex) {
    int[] tracks = override.c;
    // The array is copied, so the existing override's array stays unchanged.
    tracks = Arrays.copyOf(tracks, tracks.length + 1);
    tracks[tracks.length - 1] = trackIndex;
    return tracks;
  }

  private static int[] removeTrack(e.b override, int trackIndex) {
    // The result is one entry shorter, and entries equal to trackIndex are dropped. For example, c
    // {2,5,7} with d 3, removing 5, gives {2,7}.
    int[] tracks = new int[override.d - 1];
    for (int i = 0, j = 0; i < tracks.length + 1; i++) {
      int track = override.c[i];
      if (track != trackIndex) {
        tracks[j++] = track;
      }
    }
    return tracks;
  }
}
