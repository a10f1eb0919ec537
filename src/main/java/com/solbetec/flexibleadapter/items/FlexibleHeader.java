package com.solbetec.flexibleadapter.items;

/**
 * Marks an item as the header of a section.
 */
public interface FlexibleHeader extends IFlexible {
}
