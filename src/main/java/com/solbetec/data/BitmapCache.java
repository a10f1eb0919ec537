/*
 * Caches decoded bitmaps in two tiers, grouped by a string key and, within a key, by a
 * "width_height" size key built from the requested maximum size. The strong tier is an LruCache
 * bounded by an eighth of the heap. When it drops a key's map, onEntryEvicted copies that map into
 * a weak tier of WeakReferences. getBitmap moves a map back to the strong tier when it finds a
 * usable bitmap there. Missing sizes are made by scaling the smallest cached bitmap that is at
 * least as large in both dimensions. initCache must run on the getInstance singleton before the
 * static methods are used, because both caches are null until then.
 */
package com.solbetec.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.solbetec.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BitmapCache {
    
    private static BitmapCache instance = new BitmapCache();
    private LruCache<String, Map<String, Bitmap>> memoryCache = null;
    private LinkedHashMap<String, Map<String, WeakReference<Bitmap>>> weakCache = null;
    private int evictCount = 0;
    
    /**
     * 获取资源图片
     */
    public static Bitmap loadResource(Resources res, int resId, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        // Resource images are keyed as "r" plus the resource id. The decoded bitmap is stored at
        // its full size under the requested size key, and an OutOfMemoryError while decoding
        // leaves null as the result.
        String key = "r" + resId;
        bitmap = BitmapCache.getBitmap(key, maxWidth, maxHeight);
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(res, resId);
                if (bitmap != null) {
                    BitmapCache.putBitmap(key, maxWidth, maxHeight, bitmap);
                }
            } catch(OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }        
        return bitmap;
    }
    
    /**
     * 获取缓存图片
     */
    public static Bitmap getBitmap(String key, int maxWidth, int maxHeight) {
        Map<String, Bitmap> mlist = instance.memoryCache.get(key);
        String sizeKey = String.format("%d_%d", maxWidth, maxHeight);
        Bitmap bitmap = null;
        if (mlist != null) {
            bitmap = mlist.get(sizeKey);
            if (bitmap == null) {
                // With no exact size, a larger cached bitmap is scaled and added to mlist; the map
                // is then removed and put again so the LruCache counts it at its new size.
                bitmap = findScaledBitmap(mlist, maxWidth, maxHeight);
                if (bitmap != null) {
                    instance.memoryCache.remove(key);
                    BitmapCache.putMap(key, mlist);
                }
            }
        } else {
            // The weak tier is consulted only when the strong tier has no map for this key at all.
            Map<String, WeakReference<Bitmap>> wlist = instance.weakCache.get(key);
            if (wlist != null) {
                WeakReference<Bitmap> wb = wlist.get(sizeKey);
                if (wb != null && wb.get() != null && !wb.get().isRecycled()) {
                    bitmap = wb.get();
                } else {
                    // A cleared or recycled reference is dropped so it is not looked up again.
                    wlist.remove(sizeKey);
                }
                // Live bitmaps are copied into a strong map. When that yields a bitmap, the whole
                // map moves back to the strong tier and leaves the weak tier; if nothing usable is
                // found, the weak entry stays.
                Map<String, Bitmap> strongList = BitmapCache.toStrongMap(wlist);
                if (strongList != null && strongList.size() > 0) {
                    if (bitmap == null) {
                        bitmap = findScaledBitmap(strongList, maxWidth, maxHeight);
                    }
                    if (bitmap != null) {
                        instance.weakCache.remove(key);
                        BitmapCache.putMap(key, strongList);
                    }
                }
            }
        }
        return bitmap;
    }
    
    /**
     * 从列表中找出合适的缩放图片（大于匹配尺寸 避免反复加载）
     */
    private static Bitmap findScaledBitmap(Map<String, Bitmap> mlist, int maxWidth, int maxHeight) {
        Bitmap cacheBitmap = null;
        Iterator<String> iter = mlist.keySet().iterator();
        // Picks the smallest area among size keys at least as large as the request in both
        // dimensions. Example: keys 200_100 and 400_300 with a 150x80 request both qualify, with
        // areas 20000 and 120000, so the 200_100 bitmap is resized to 150x80 and stored under
        // 150_80. Sizes come from the keys, not from the bitmaps.
        int size = Integer.MAX_VALUE;
        int mw = 0;
        int mh = 0;
        List<String> removed = new ArrayList<String>();
        while (iter.hasNext()) {
            String ks = iter.next();
            String[] sa = ks.split("_");
            mw = Integer.valueOf(sa[0]);
            mh = Integer.valueOf(sa[1]);
            if (mw >= maxWidth && mh >= maxHeight) {
                int ms = mw * mh;
                if (ms < size) {
                    Bitmap tb = mlist.get(ks);
                    if (tb == null || tb.isRecycled()) {
                        // Recycled candidates are collected and removed after the loop, since
                        // removing during the key-set iteration would break the iterator.
                        removed.add(ks);
                    } else {
                        size = ms;
                        cacheBitmap = tb;
                    }
                }
            }
        }
        if (removed.size() > 0) {
            for (String ks : removed) mlist.remove(ks);
        }
        if (cacheBitmap != null) {
            cacheBitmap = BitmapUtils.resizeBitmap(cacheBitmap, maxWidth, maxHeight);
        }
        if (cacheBitmap != null) {
            // The scaled bitmap is cached next to its source, so a later request for the same size
            // hits the exact key.
            mlist.put(String.format("%d_%d", maxWidth, maxHeight), cacheBitmap);
        }
        return cacheBitmap;
    }
    
    /**
     * 获取实例
     */
    public static BitmapCache getInstance() {
        return instance;
    }
    
    /**
     * 保存缓存图片
     */
    public static void putBitmap(String key, int maxWidth, int maxHeight, Bitmap bitmap) {
        Map<String, Bitmap> mlist = instance.memoryCache.get(key);
        String sizeKey = String.format("%d_%d", maxWidth, maxHeight);
        if (mlist != null) {
            // The old map is removed before it is changed because LruCache computes the size to
            // subtract from the map's contents at removal; removing after adding would subtract
            // the new bitmap too. The removal also copies the map into the weak tier through
            // entryRemoved.
            instance.memoryCache.remove(key);
            mlist.put(sizeKey, bitmap);
            BitmapCache.putMap(key, mlist);
        } else {
            mlist = new HashMap<String, Bitmap>();
            mlist.put(sizeKey, bitmap);
            BitmapCache.putMap(key, mlist);
        }
    }
    
    private static void putMap(String key, Map<String, Bitmap> mlist) {
        try {
            synchronized (instance.memoryCache) {
                instance.memoryCache.put(key, mlist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static Map<String, WeakReference<Bitmap>> toWeakMap(Map<String, Bitmap> mlist) {
        Map<String, WeakReference<Bitmap>> wlist = null;
        // A null or empty map gives null, so empty groups never enter the weak tier.
        if (mlist != null && mlist.size() > 0) {
            wlist = new HashMap<String, WeakReference<Bitmap>>(mlist.size());
            for (Map.Entry<String, Bitmap> item : mlist.entrySet()) {
                wlist.put(item.getKey(), new WeakReference<Bitmap>(item.getValue()));
            }
        }        
        return wlist;
    }
    
    private static Map<String, Bitmap> toStrongMap(Map<String, WeakReference<Bitmap>> wlist) {
        Map<String, Bitmap> mlist = null;
        if (wlist != null && wlist.size() > 0) {
            mlist = new HashMap<String, Bitmap>();
            for (Map.Entry<String, WeakReference<Bitmap>> item : wlist.entrySet()) {
                WeakReference<Bitmap> wb = item.getValue();
                // Cleared or recycled references are left out, so the result can be empty even
                // when wlist was not.
                if (wb != null && wb.get() != null && !wb.get().isRecycled()) {
                    mlist.put(item.getKey(), wb.get());
                }
            }
        }
        return mlist;
    }
    
    public static void clearAll() {
        // Memory is evicted first because onEntryEvicted copies each evicted map into the weak
        // tier; clearing the weak tier afterwards drops those copies too.
        evictMemory();
        clearWeak();
    }
    
    public static void evictMemory() {
        try {
            synchronized (instance.memoryCache) {
                instance.memoryCache.evictAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void clearWeak() {
        instance.weakCache.clear();
    }
    
    public void initCache() {
        weakCache = new LinkedHashMap<String, Map<String, WeakReference<Bitmap>>>();
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();        
        // The limit is in bytes, matching sizeOfBitmaps; with a 256 MB heap limit the strong tier
        // holds up to 32 MB.
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Map<String, Bitmap>>(cacheSize) {
            @Override
            public int sizeOf(String key, Map<String, Bitmap> value) {
                return sizeOfBitmaps(key, value);
            }
            
            @Override
            protected void entryRemoved(boolean evicted, String key, Map<String, Bitmap> oldValue, Map<String, Bitmap> newValue) {
                onEntryEvicted(evicted, key, oldValue, newValue);
            }
        };
    }
    
    protected int sizeOfBitmaps(String key, Map<String, Bitmap> value) {        
        int size = 0;
        Iterator<Map.Entry<String, Bitmap>> iter = value.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> item = iter.next();
            Bitmap bmp = item.getValue();
            // Each bitmap counts its row bytes times its height; a 1000x500 ARGB_8888 bitmap has
            // 4000 row bytes and so counts 2,000,000.
            size = size + bmp.getRowBytes() * bmp.getHeight();
        }
        return size;
    }
    
    protected void onEntryEvicted(boolean evicted, String key, Map<String, Bitmap> oldValue, Map<String, Bitmap> newValue) {
        Map<String, WeakReference<Bitmap>> wlist = BitmapCache.toWeakMap(oldValue);
        if (wlist != null && wlist.size() > 0) {
            weakCache.put(key, wlist);
        }
        // 每16次移除清理一次已失效的弱引用
        if (evictCount >= 16) {
            // The counter is checked before it is incremented, so counting from 0 the sweep runs
            // on every 17th call. It drops dead references first, then keys whose maps became
            // empty.
            List<String> removed = new ArrayList<String>();
            Iterator<Map.Entry<String, Map<String, WeakReference<Bitmap>>>> iterWeak = weakCache.entrySet().iterator();
            while (iterWeak.hasNext()) {
                Map.Entry<String, Map<String, WeakReference<Bitmap>>> item = iterWeak.next();
                Map<String, WeakReference<Bitmap>> ilist = item.getValue();
                List<String> subRemoved = new ArrayList<String>();
                for (Map.Entry<String, WeakReference<Bitmap>> subItem : ilist.entrySet()) {
                    WeakReference<Bitmap> wb = subItem.getValue();
                    if (wb == null || wb.get() == null || wb.get().isRecycled()) {
                        subRemoved.add(subItem.getKey());
                    }
                }
                if (subRemoved.size() > 0) {
                    for (String subKey : subRemoved) {
                        ilist.remove(subKey);
                    }
                }
                if (ilist.size() <= 0) removed.add(item.getKey());
            }
            if (removed.size() > 0) {
                for (String ks : removed) weakCache.remove(ks);
            }
            evictCount = 0;
        } else {
            evictCount = evictCount + 1;
        }
    }
}
