/*
 * Static lookups that turn integer codes into display labels and level colours. Each name method
 * returns null for an unlisted code. Each list method builds a new list of NamedId pairs in code
 * order, so callers may change the list they receive.
 */
package com.ixmenia.chat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.ixmenia.ixmenia.R;
import com.solbetec.media2.NamedId;

import java.util.ArrayList;
import java.util.List;

public class CodeLabels
{
	/**
	 * Levels 1 to 5 map to fixed material colours. Any other level returns 0, a fully transparent
	 * colour int.
	 */
	public static int getLevelColor(Context context, int level)
	{
		int levelColor = 0;
		switch(level)
		{
		case 1:
			levelColor = ContextCompat.getColor(context, R.color.material_color_green_500);
			break;
		case 2:
			levelColor = ContextCompat.getColor(context, R.color.material_color_purple_500);
			break;
		case 3:
			levelColor = ContextCompat.getColor(context, R.color.material_color_light_blue_500);
			break;
		case 4:
			levelColor = ContextCompat.getColor(context, R.color.material_color_red_500);
			break;
		case 5:
			levelColor = ContextCompat.getColor(context, R.color.material_color_orange_500);
			break;
		}
		return levelColor;
	}

	public static String getTradeTypeName(int type)
	{
		String name = null;
		switch(type)
		{
		case 1:
			name = "出售";
			break;
		case 2:
			name = "求购";
			break;
		case 3:
			name = "转让";
			break;
		}
		return name;
	}

	public static List<NamedId> getTradeTypes()
	{
		List<NamedId> types = new ArrayList<>(3);
		types.add(new NamedId(1, "出售"));
		types.add(new NamedId(2, "求购"));
		types.add(new NamedId(3, "转让"));
		return types;
	}

	/**
	 * Codes other than 1 and 2 give null.
	 */
	public static String getDeliveryMethodName(int type)
	{
		String name = null;
		switch(type)
		{
		case 1:
			name = "自提";
			break;
		case 2:
			name = "送货";
			break;
		}
		return name;
	}

	public static List<NamedId> getDeliveryMethods()
	{
		List<NamedId> types = new ArrayList<>(2);
		types.add(new NamedId(1, "自提"));
		types.add(new NamedId(2, "送货上门"));
		return types;
	}

	/**
	 * Codes 1 to 3 map to labels, and anything else gives null.
	 */
	public static String getShippingMethodName(int type)
	{
		String name = null;
		switch(type)
		{
		case 1:
			name = "车运";
			break;
		case 2:
			name = "船运";
			break;
		case 3:
			name = "自提";
			break;
		}
		return name;
	}

	public static List<NamedId> getShippingMethods()
	{
		List<NamedId> types = new ArrayList<>(3);
		types.add(new NamedId(1, "车运"));
		types.add(new NamedId(2, "船运"));
		types.add(new NamedId(3, "自提"));
		return types;
	}

	/**
	 * Codes 1 to 5 map to labels; any other code, including 0, gives null.
	 */
	public static String getMembershipName(int membershipType)
	{
		String name = null;
		switch(membershipType)
		{
		case 1:
			name = "包月会员";
			break;
		case 2:
			name = "包季会员";
			break;
		case 3:
			name = "半年会员";
			break;
		case 4:
			name = "包年会员";
			break;
		case 5:
			name = "连续包月";
			break;
		}

		return name;
	}
}
