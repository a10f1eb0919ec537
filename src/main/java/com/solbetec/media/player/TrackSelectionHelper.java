package com.solbetec.media.player;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;

import java.util.Arrays;

/**
 * Handles clicks on the track selection views and applies the chosen override to the selector.
 */
final class TrackSelectionHelper implements DialogInterface.OnClickListener, View.OnClickListener {

  private final DefaultTrackSelector selector;
  private final ExoTrackSelection.Factory factory;

  /** Factory used for single-track selections. */
  private static final ExoTrackSelection.Factory adaptiveFactory = new AdaptiveTrackSelection.Factory();
  /** Factory used when random adaptation is enabled. */
  private static final ExoTrackSelection.Factory randomFactory = new RandomTrackSelection.Factory();

  private int rendererIndex;
  private TrackGroupArray trackGroups;
  private boolean[] rendererEnabled;

  private boolean disabledSelected;

  private DefaultTrackSelector.SelectionOverride selectionOverride;
  /** The factory chosen for selectionOverride (an override no longer carries one). */
  private ExoTrackSelection.Factory overrideFactory;

  private CheckedTextView disableView;
  private CheckedTextView defaultView;
  private CheckedTextView adaptiveView;
  private CheckedTextView[][] trackViews;

  /**
   * @param selector The selector.
   * @param factory A factory for creating selections.
   */
  public TrackSelectionHelper(DefaultTrackSelector selector, ExoTrackSelection.Factory factory) {
    this.selector = selector;
    this.factory = factory;
  }

  // OnClickListener implementation.

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The disabled flag is applied first; then the override is set if there is one, or cleared.
    selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, disabledSelected));
    if (selectionOverride != null) {
      selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, selectionOverride));
    } else {
      selector.setParameters(selector.buildUponParameters().clearSelectionOverrides(rendererIndex));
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
      setOverride(selectionOverride.groupIndex, selectionOverride.tracks, !adaptiveView.isChecked());
    } else {
      disabledSelected = false;
      @SuppressWarnings("unchecked")
      Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
      int groupIndex = tag.first;
      int trackIndex = tag.second;
      // A new single-track override starts when rendererEnabled is false at this group index, when
      // there is no override, or when the click is in a different group than the current one.
      if (!rendererEnabled[groupIndex] || selectionOverride == null
          || selectionOverride.groupIndex != groupIndex) {
        selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
        overrideFactory = adaptiveFactory;
      } else {
        // The group being modified is the same one as the current override.
        boolean isEnabled = ((CheckedTextView) view).isChecked();
        int overrideLength = selectionOverride.length;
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
            && selectionOverride.groupIndex == i && selectionOverride.containsTrack(j));
      }
    }
    if (adaptiveView != null) {
      // The adaptive toggle is usable only while the override holds more than one track.
      boolean adaptiveAllowed = !disabledSelected && selectionOverride != null
          && selectionOverride.length > 1;
      adaptiveView.setEnabled(adaptiveAllowed);
      adaptiveView.setFocusable(adaptiveAllowed);
      if (adaptiveAllowed) {
        adaptiveView.setChecked(!disabledSelected && overrideFactory instanceof RandomTrackSelection.Factory);
      }
    }
  }

  private void setOverride(int group, int[] tracks, boolean enableRandomAdaptation) {
    ExoTrackSelection.Factory factory;
    // A single track always uses adaptiveFactory, whatever the toggle says. randomFactory is used
    // only when the toggle is on; otherwise the factory passed to the constructor is used.
    if (tracks.length == 1) {
      factory = adaptiveFactory;
    } else if (enableRandomAdaptation) {
      factory = randomFactory;
    } else {
      factory = this.factory;
    }
    selectionOverride = new DefaultTrackSelector.SelectionOverride(group, tracks);
    overrideFactory = factory;
  }

  // Track array manipulation.

  private static int[] appendTrack(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
    int[] tracks = override.tracks;
    // The array is copied, so the existing override's array stays unchanged.
    tracks = Arrays.copyOf(tracks, tracks.length + 1);
    tracks[tracks.length - 1] = trackIndex;
    return tracks;
  }

  private static int[] removeTrack(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
    // The result is one entry shorter, and entries equal to trackIndex are dropped. For example,
    // tracks {2,5,7} with length 3, removing 5, gives {2,7}.
    int[] tracks = new int[override.length - 1];
    for (int i = 0, j = 0; i < tracks.length + 1; i++) {
      int track = override.tracks[i];
      if (track != trackIndex) {
        tracks[j++] = track;
      }
    }
    return tracks;
  }
}
