/*
 * Keeps a catalogue of courier entries in the EPTypes SQLite table, with a flag, index letter,
 * logo file name, code, display name and phone string for each entry. tableExists and createTable
 * set up the table, and seedDefaults then fills it by calling populate and insert on a fresh
 * object for each entry. Every database step gets the database from AreaDatabase.instance and
 * calls its close, so nothing stays open between the many inserts. The table is named EPTypes, not
 * after the class, and the existence check and insert both depend on that name.
 */
package com.ixmenia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbetec.data.AreaDatabase;

public class EPType {
	/**
	 * Lives only in memory: no EPTypes column holds it, insert never writes it, and populate
	 * resets it to 0.
	 */
	public int sortOrder = 0;
	
	/**
	 * insert writes this to the integer CommFlag column as 1 for true and 0 for false.
	 */
	public boolean commFlag = false;
	/**
	 * Set by hand for each entry and not derived from epCode. Three seeded entries carry a letter
	 * that differs from the first letter of their code.
	 */
	public String letter = null;
	/**
	 * Holds only a file name. The seed list reuses some logo names across several entries, so a
	 * logo name does not identify one row.
	 */
	public String logoName = null;
	public String epCode = null;
	public String epName = null;
	public String epTel = null;
	
	public static boolean tableExists() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		int rowCount = 0;

		// The exact name EPTypes is compared here. It has to match the name in createTable or this
		// check stays false after the table is created.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) AS RowCount FROM sqlite_master where type='table' and name='EPTypes'", null);
		while(cursor.moveToNext()) {
			rowCount = cursor.getInt(0);
		}
		cursor.close();
		AreaDatabase.instance.close();
		
		return (rowCount != 0);
	}
	
	/**
	 * This is a plain CREATE TABLE without an existence guard, so it throws when EPTypes is
	 * already present. It also has to run before seedDefaults or insert, which write into this
	 * table.
	 */
	public static void createTable() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE EPTypes(");
		// Because EPTypeID autoincrements from 1, seeded rows get IDs in the order seedDefaults
		// inserts them.
		sb.append("EPTypeID integer primary key autoincrement, ");
		sb.append("CommFlag integer, ");
		sb.append("Letter varchar(4), ");
		sb.append("LogoName varchar(100), ");
		sb.append("EPCode varchar(50), ");
		sb.append("EPName varchar(100), ");
		sb.append("EPTel varchar(50)");
		sb.append(")");
				
		db.execSQL(sb.toString());
		AreaDatabase.instance.close();
	}

	/**
	 * Inserts 75 fixed entries with one insert call, and so one database open and close, per
	 * entry. There is no transaction and no check for rows already present, and EPCode has no
	 * unique constraint, so a second call stores every entry twice. Each insert's boolean result
	 * is discarded: a failed row is skipped silently while later rows still go in. Entries are
	 * listed by letter from A to Z, with no I, P, V or W, so ascending EPTypeID follows that
	 * grouping.
	 */
	public static void seedDefaults() {
		EPType epType;
		
		epType = new EPType();
		// The arguments run commFlag, letter, logoName, epCode, epName, epTel. Of the 75 entries,
		// 12 pass true for commFlag, spread over several letters.
		epType.populate(false, "A", "com_icon_aramex.png", "aramex", "Aramex", "010-80418634");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "A", "com_icon_auspost.png", "auspost", "Australia Post", "0061-3-88479045");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "A", "com_icon_aae.png", "aae", "AAE全球专递", "400-610-0400");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "A", "com_icon_annengwuliu.png", "annengwuliu", "安能物流", "400-104-0088");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "B", "com_icon_bpost.png", "bpost", "bpost", "0032-2-2762274");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "B", "com_icon_bht.png", "bht", "BHT快递", "010-58633508");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "B", "com_icon_baifudongfang.png", "baifudongfang", "百福东方", "400-706-0609");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "C", "com_icon_canpost.png", "canpost", "Canada Post", "416-979-8822");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "C", "com_icon_coe.png", "coe", "COE", "0755-83575000");
		epType.insert();
		
		epType = new EPType();
		// This entry and the next two share one logo file and differ only in code, name and phone.
		// The same sharing recurs in later groups, while every EPCode in the list stays distinct.
		epType.populate(false, "D", "com_icon_dhl.png", "dhl", "DHL(中国)", "400-810-8000");
		epType.insert();

		epType = new EPType();
		// EPTel is free text of up to 50 characters and not a pure phone number: this value
		// contains a character other than digits and dashes.
		epType.populate(false, "D", "com_icon_dhl.png", "dhlde", "DHL(德国)", "0049-0-1806345300-3*");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "D", "com_icon_dhl.png", "dhlen", "DHL(国际)", "400-810-8000");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "D", "com_icon_debangwuliu.png", "debangwuliu", "德邦物流", "400-830-5555");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "D", "com_icon_dsukuaidi.png", "dsukuaidi", "D速快递", "0531-88636363");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "D", "com_icon_datianwuliu.png", "datianwuliu", "大田物流", "400-626-1166");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "E", "com_icon_ems.png", "ems", "EMS", "11183");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "E", "com_icon_ems.png", "emsguoji", "EMS(国际)", "11183");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "F", "com_icon_fedex.png", "fedexcn", "FedEx(中国)", "800-988-1888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "F", "com_icon_fedex.png", "fedexus", "FedEx(美国)", "800-988-1888");
		epType.insert();
		
		epType = new EPType();
		// This entry is filed under F although its epCode starts with another letter, which shows
		// that Letter is chosen per entry.
		epType.populate(true, "F", "com_icon_vancl.png", "vancl", "凡客订单", "400-650-7099");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "G", "com_icon_guotongkuaidi.png", "guotongkuaidi", "国通快递", "400-111-1123");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "H", "com_icon_huitongkuaidi.png", "huitongkuaidi", "汇通快递", "400-956-5656");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "H", "com_icon_huiqiangkuaidi.png", "huiqiangkuaidi", "汇强快递", "400-000-0177");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "H", "com_icon_huaqikuaiyun.png", "huaqikuaiyun", "华企快运", "400-626-2356");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "H", "com_icon_hengluwuliu.png", "hengluwuliu", "恒路物流", "400-182-6666");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "H", "com_icon_huaxialongwuliu.png", "huaxialongwuliu", "华夏龙", "400-716-6133");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "J", "com_icon_jiajiwuliu.png", "jiajiwuliu", "佳吉物流", "400-820-5566");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "J", "com_icon_jinguangsudikuaijian.png", "jinguangsudikuaijian", "京广速递", "0769-88629888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "J", "com_icon_jialidatong.png", "jialidatong", "嘉里大通", "00852-24103600");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "J", "com_icon_jiayiwuliu.png", "jiayiwuliu", "佳怡物流", "400-631-9999");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "J", "com_icon_jiayunmeiwuliu.png", "jiayunmeiwuliu", "加运美", "0769-85515555");
		epType.insert();
		
		epType = new EPType();
		// This entry repeats the previous entry's EPTel, so phone values are not unique either.
		epType.populate(false, "J", "com_icon_jixianda.png", "jixianda", "急先达", "0769-85515555");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "K", "com_icon_kuaijiesudi.png", "kuaijiesudi", "快捷速递", "400-830-4888");
		epType.insert();
		
		epType = new EPType();
		// Reuses a logo file already used by two F entries, so one LogoName can belong to codes
		// under different letters.
		epType.populate(false, "L", "com_icon_fedex.png", "lianbangkuaidi", "联邦快递", "800-988-1888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "L", "com_icon_longbanwuliu.png", "longbanwuliu", "龙邦速递", "021-59218889");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "L", "com_icon_lianhaowuliu.png", "lianhaowuliu", "联昊通", "0769-88620000");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "M", "com_icon_minghangkuaidi.png", "minghangkuaidi", "民航快递", "400-817-4008");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "M", "com_icon_minbangsudi.png", "minbangsudi", "民邦速递", "0769-81515303");
		epType.insert();
		
		epType = new EPType();
		// Another entry whose Letter differs from the first letter of its epCode.
		epType.populate(false, "N", "com_icon_ganzhongnengda.png", "ganzhongnengda", "能达速递", "400-620-1111");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "O", "com_icon_ocs.png", "ocs", "OCS", "400-118-8588");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "O", "com_icon_ontrac.png", "ontrac", "OnTrac", "001-800-334-5000");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Q", "com_icon_quanfengkuaidi.png", "quanfengkuaidi", "全峰快递", "400-100-0001");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Q", "com_icon_quanyikuaidi.png", "quanyikuaidi", "全一快递", "400-663-1111");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Q", "com_icon_quanchenkuaidi.png", "quanchenkuaidi", "全晨快递", "0769-82026703");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "R", "com_icon_rufengda.png", "rufengda", "如风达", "400-010-6660");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "R", "com_icon_ruidianyouzheng.png", "ruidianyouzheng", "瑞典邮政", "0046-8-232221");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "S", "com_icon_shentong.png", "shentong", "申通快递", "95543");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "S", "com_icon_shunfeng.png", "shunfeng", "顺丰速运", "400-811-1111");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "S", "com_icon_suer.png", "suer", "速尔快递", "400-158-9888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "S", "com_icon_shenghuiwuliu.png", "shenghuiwuliu", "盛辉物流", "400-822-2222");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "T", "com_icon_tnt.png", "tnt", "TNT(中文)", "400-820-9868");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "T", "com_icon_tnt.png", "tnten", "TNT(英文)", "400-820-9868");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "T", "com_icon_tiantian.png", "tiantian", "天天快递", "400-188-8888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "T", "com_icon_tiandihuayu.png", "tiandihuayu", "天地华宇", "400-808-6666");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "U", "com_icon_ups.png", "ups", "UPS(中文)", "400-820-8388");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "U", "com_icon_ups.png", "upsen", "UPS(英文)", "400-820-8388");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "U", "com_icon_usps.png", "usps", "USPS", "001-800-275-8777");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "X", "com_icon_xinbangwuliu.png", "xinbangwuliu", "新邦物流", "400-800-0222");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "X", "com_icon_xinfengwuliu.png", "xinfengwuliu", "信丰物流", "400-830-6333");
		epType.insert();
		
		epType = new EPType();
		// The third entry whose Letter does not match its epCode's first letter. Code that groups
		// by letter has to read the Letter column rather than derive it.
		epType.populate(false, "X", "com_icon_hkpost.png", "hkpost", "香港邮政", "00852-29212222");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "Y", "com_icon_yuantong.png", "yuantong", "圆通速递", "021-69777888");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "Y", "com_icon_yunda.png", "yunda", "韵达快运", "400-821-6789");
		epType.insert();
		
		epType = new EPType();
		// The logo name differs from the epCode here, and this entry and the next share that one
		// logo file.
		epType.populate(true, "Y", "com_icon_youzhengguoji.png", "youzhengguonei", "邮政国内小包", "11185");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_youzhengguoji.png", "youzhengguoji", "邮政国际邮件", "11185");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_ytkd.png", "ytkd", "运通中港速运", "0769-81156999");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_youshuwuliu.png", "youshuwuliu", "优速物流", "400-111-1119");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_yuanchengwuliu.png", "yuanchengwuliu", "远成物流", "400-820-1646");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_yafengsudi.png", "yafengsudi", "亚风速递", "400-628-0018");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Y", "com_icon_yuefengwuliu.png", "yuefengwuliu", "越丰物流", "00852-23909969");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "Z", "com_icon_zhaijisong.png", "zhaijisong", "宅急送", "400-678-9000");
		epType.insert();
		
		epType = new EPType();
		epType.populate(true, "Z", "com_icon_zhongtong.png", "zhongtong", "中通速递", "400-827-0270");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Z", "com_icon_zhongtiewuliu.png", "zhongtiewuliu", "中铁物流", "95572");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Z", "com_icon_ztky.png", "ztky", "中铁快运", "95572");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Z", "com_icon_zhongyouwuliu.png", "zhongyouwuliu", "中邮物流", "11183");
		epType.insert();
		
		epType = new EPType();
		epType.populate(false, "Z", "com_icon_zengyisudi.png", "zengyisudi", "增益速递", "400-845-6789");
		epType.insert();
	}
	
	/**
	 * Sets all six fields that insert writes and puts sortOrder back to 0, so an object that is
	 * populated again carries nothing over from its earlier values.
	 */
	public void populate(boolean commFlag, String letter, String logoName, String epCode, String epName, String epTel) {
		this.sortOrder = 0;
		
		this.commFlag = commFlag;
		this.letter = letter;
		this.logoName = logoName;
		this.epCode = epCode;
		this.epName = epName;
		this.epTel = epTel;
	}
	
	public boolean insert() {
		SQLiteDatabase db = AreaDatabase.instance.getDatabase();
		// The 6 is only an initial capacity matching the six columns written below. EPTypeID is
		// left out so that SQLite assigns it.
		ContentValues values = new ContentValues(6);
		long result = 0;
		
		values.put("CommFlag", commFlag ? 1 : 0);
		values.put("Letter", letter);
		values.put("LogoName", logoName);
		values.put("EPCode", epCode);
		values.put("EPName", epName);
		values.put("EPTel", epTel);
		// insert returns the new row ID, or -1 on failure. Since EPTypeID autoincrements from 1, a
		// result above 0 means the row was stored.
		result = db.insert("EPTypes", null, values);
		
		AreaDatabase.instance.close();
		
		return (result > 0);
	}
}
