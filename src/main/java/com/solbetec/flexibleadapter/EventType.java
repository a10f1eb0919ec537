/*
 * Kinds of change event; SelectableAdapter passes SELECTION as a change payload.
 */
package com.solbetec.flexibleadapter;

/** Type of notification event. */
public enum EventType {
 CHANGE,
 NO_MORE_LOAD,
 MAX_LOAD_NUM_REACHED,
 FILTER,
 UNDO,
 ADD_SUB_ITEM,
 REM_SUB_ITEM,
 MOVE,
 LINK,
 UNLINK,
 SELECTION,
 MERGE,
 SPLIT,
 EXPANDED,
 COLLAPSED
}
