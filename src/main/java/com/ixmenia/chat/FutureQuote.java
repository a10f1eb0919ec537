package com.ixmenia.chat;

/**
 * One futures quote as FutureFragment parses it from the quotes server's reply.
 */
public class FutureQuote
{
	public String name = null;
	public String market = null;
	public String date = null;

	public float open = 0f;
	public float high = 0f;
	public float low = 0f;
	public float previousClose = 0f;
	public float buy = 0f;
	public float sale = 0f;
	public float latest = 0f;
	public float settle = 0f;
	/**
	 * The previous settlement price; changes are measured against it.
	 */
	public float last = 0f;

	public int buyVolume = 0;
	public int saleVolume = 0;
	public long positions = 0;
	public long volume = 0;
}
