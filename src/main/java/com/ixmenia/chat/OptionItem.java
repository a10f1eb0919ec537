/*
 * Serializable key and label pair with a selection flag, initially unselected.
 */
package com.ixmenia.chat;

import java.io.Serializable;

public class OptionItem implements Serializable
{
	public String key = null;
	public String label = null;
	public boolean selected = false;
}
