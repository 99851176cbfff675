/*
 * Maps sticker names, written in parentheses such as "(sports)", to drawable resources in a large
 * and a "_small" size, and finds sticker and anniversary tags in event description text. The
 * constructor builds two maps from the parallel names and drawableids arrays. initDrawable loads
 * every image into static caches on first use, indexed through indexmap, and release() clears them
 * so the next lookup reloads them. getDescriptionInfo splits a description into a DescriptionInfo.
 * checkAnniversary asks the calendar provider whether any event carries the anniversary tag and
 * stores the answer in hasAnniversary.
 */
package com.almero.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.almero.app.widgetmonthcalendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StickerInfo {
    public final static int STICKER_ADD = 0;
    public final static int STICKER_ANNIVERSARY_DEFAULT = 17;

    /**
     * Keys are built as start + name + end, so names[1] becomes "(sports)". The small key adds
     * "_small" after the closing parenthesis, giving "(sports)_small".
     */
    public final static String start = "(";
    public final static String end = ")";
    /**
     * This has the same form as a sticker key but is not in names, so getDescriptionInfo detects
     * it separately and it never becomes the sticker.
     */
    public final static String ANNIVERSARY_TAG = "(anniv)";
    
    public final static int ANNIVERSARY_VIEWALL = 0;
    public final static int ANNIVERSARY_VIEWANNI = 1;
    public static int ANNIVERSARY_VIEWTYPE = ANNIVERSARY_VIEWALL;
    
    /**
     * Only checkAnniversary writes this flag.
     */
    public static boolean hasAnniversary = false;

	private static final String TAG = "StickerIcon";
    private static final boolean DEBUG = false;
    
	/**
	 * An entry's position here is its sticker index for getName and the constructor. The
	 * constructor reads drawableids[i] for each name, so the two arrays must stay in step row for
	 * row.
	 */
	private static final String names[] =
	{   
			"none",
			"sports",
			"music",
			"painting",
			"umbrella",
			"book",
			"movie",
			"picnic",
			"study",
			"lipstic",
			"air balloon",
			"check",
			"O",
			"star",
			"airplane",
			"car",
			"subway",
			"cake",
			"wedding",
			"balloon",
			"love",
			"d-day",
			"present",
			"beer",
			"food",
			"coffee",
			"bank",
			"hospital",
			"building",
			"bag",
			"school"
	};


	/**
	 * Each row is {large resource, small resource} for the name at the same position in names.
	 */
	private static final int[][] drawableids =
	{
		{R.drawable.icon_no_sticker, R.drawable.icon_list_contents_sticker}, //none
		{R.drawable.icon_sticker_activity_01,  R.drawable.icon_sticker_activity_small_01}, // sports
		{R.drawable.icon_sticker_activity_02,  R.drawable.icon_sticker_activity_small_02},
		{R.drawable.icon_sticker_activity_03,  R.drawable.icon_sticker_activity_small_03},
		{R.drawable.icon_sticker_activity_04,  R.drawable.icon_sticker_activity_small_04},
		{R.drawable.icon_sticker_activity_05,  R.drawable.icon_sticker_activity_small_05},
		{R.drawable.icon_sticker_activity_06,  R.drawable.icon_sticker_activity_small_06},
		{R.drawable.icon_sticker_activity_07,  R.drawable.icon_sticker_activity_small_07},
		{R.drawable.icon_sticker_activity_08,  R.drawable.icon_sticker_activity_small_08},
		{R.drawable.icon_sticker_activity_09,  R.drawable.icon_sticker_activity_small_09},
		{R.drawable.icon_sticker_activity_10,  R.drawable.icon_sticker_activity_small_10}, // air balloon
		
		{R.drawable.icon_sticker_emphasis_01,  R.drawable.icon_sticker_emphasis_small_01}, // check
		{R.drawable.icon_sticker_emphasis_02,  R.drawable.icon_sticker_emphasis_small_02}, // O
		{R.drawable.icon_sticker_emphasis_03,  R.drawable.icon_sticker_emphasis_small_03}, // star
		
		{R.drawable.icon_sticker_etc_01,  R.drawable.icon_sticker_etc_small_01},  // airplane
		{R.drawable.icon_sticker_etc_02,  R.drawable.icon_sticker_etc_small_02},  // car
		{R.drawable.icon_sticker_etc_03,  R.drawable.icon_sticker_etc_small_03},  // subway
		
		{R.drawable.icon_sticker_event_01,  R.drawable.icon_sticker_event_small_01},  // cake
		{R.drawable.icon_sticker_event_02,  R.drawable.icon_sticker_event_small_02},  // wedding
		{R.drawable.icon_sticker_event_03,  R.drawable.icon_sticker_event_small_03},  // balloon
		{R.drawable.icon_sticker_event_04,  R.drawable.icon_sticker_event_small_04},  // love
		{R.drawable.icon_sticker_event_05,  R.drawable.icon_sticker_event_small_05},  // d-day
		{R.drawable.icon_sticker_event_06,  R.drawable.icon_sticker_event_small_06},  // present
		
		{R.drawable.icon_sticker_food_01,  R.drawable.icon_sticker_food_small_01},  // beer
		{R.drawable.icon_sticker_food_02,  R.drawable.icon_sticker_food_small_02},  // food
		{R.drawable.icon_sticker_food_03,  R.drawable.icon_sticker_food_small_03},  // coffee
		
		{R.drawable.icon_sticker_to_do_01,  R.drawable.icon_sticker_to_do_small_01},  // bank
		{R.drawable.icon_sticker_to_do_02,  R.drawable.icon_sticker_to_do_small_02},  // hospital
		{R.drawable.icon_sticker_to_do_03,  R.drawable.icon_sticker_to_do_small_03},  // building
		{R.drawable.icon_sticker_to_do_04,  R.drawable.icon_sticker_to_do_small_04},  // bag
		{R.drawable.icon_sticker_to_do_05,  R.drawable.icon_sticker_to_do_small_05},  // school
	};
	
	/**
	 * These static caches are shared by every instance and each holds names.length * 2 slots. Slot
	 * i holds the large image of names[i], and slot names.length + i holds its small image.
	 */
	private static Drawable[] drawable = null;
	private static Drawable[] scaledDrawable = null;
	/**
	 * map gives resource IDs and indexmap gives cache slots. With 31 names, "(sports)" maps to
	 * slot 1 and "(sports)_small" to slot 32.
	 */
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	private HashMap<String, Integer> indexmap = new HashMap<String, Integer>();
	
	public static StickerInfo mInstance = null;
    
    StickerInfo()
    {
        int i = 0;
        for(String item : names) {
            map.put(start + item + end, drawableids[i][0]);
            map.put(start + item + end + "_small", drawableids[i][1]);
            indexmap.put(start + item + end, i);
            indexmap.put(start + item + end + "_small", names.length + i);
            i++;
        }
    }
    
    /**
     * ANNIVERSARY_VIEWTYPE is reset only when the singleton is first created. Later calls leave it
     * unchanged.
     */
    public static StickerInfo getInstance() {
        if(mInstance == null) {
            mInstance = new StickerInfo();
            ANNIVERSARY_VIEWTYPE = ANNIVERSARY_VIEWALL;
        }
        return mInstance;
    }
	
	int getCount()
    {
	    return names.length;
	}
	
	/**
	 * The name must already be in key form, such as "(book)". For an unknown name map.get returns
	 * null, and unboxing that null to int throws a NullPointerException.
	 */
	public int getResID(String stickername, boolean isSmall)
	{
	    if(!isSmall)
	        return map.get(stickername);
	    else 
	        return map.get(stickername + "_small");
	}

	/**
	 * An index of 2 gives "(music)". Any index below 0 or at or above names.length gives null.
	 */
	public String getName(int selected) {
	    if(selected >=0 && selected < names.length) {
            StringBuffer name = new StringBuffer();
            name.append(start).append(names[selected]).append(end);
            return name.toString();
	    }
	    else {
	        return null;
	    }
    }
	
	/**
	 * The returned object is the shared cached one, so any change a caller makes to it is seen by
	 * every later caller.
	 */
	public Drawable getDrawable(Context context, String stickername, boolean isSmall)
    {
        initDrawable(context);
        return (isSmall) ?  drawable[indexmap.get(stickername + "_small")] : drawable[indexmap.get(stickername)];
    }
    
   public Drawable getScaledDrawable(Context context, String stickername, boolean isSmall)
   {
       initDrawable(context);
       return (isSmall) ?  scaledDrawable[indexmap.get(stickername + "_small")] : scaledDrawable[indexmap.get(stickername)];
   }
   
   /**
    * initDrawable stores every scaled entry as a BitmapDrawable, so the first branch runs and
    * returns the cached 90x90 bitmap. release() later recycles that bitmap.
    */
   public Bitmap getScaledBitmap(Context context, String stickername, boolean isSmall) {
       initDrawable(context);
       Drawable stickerdrawable = (isSmall) ?  scaledDrawable[indexmap.get(stickername + "_small")] : scaledDrawable[indexmap.get(stickername)];
       
       Bitmap bitmap = null;
       
       if (stickerdrawable instanceof BitmapDrawable) {
           BitmapDrawable bitmapDrawable = (BitmapDrawable) stickerdrawable;
           bitmap = bitmapDrawable.getBitmap();
       } else {
            bitmap = Bitmap.createBitmap(
                    stickerdrawable.getIntrinsicWidth(), stickerdrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            stickerdrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            stickerdrawable.draw(canvas);
       }
       return bitmap;
   }
   
    /**
     * Each cache is filled only while it is null, so the Context from the first call supplies the
     * resources until release(). The scaled cache is built from drawable, so drawable must be
     * filled first. Every resource must decode to a BitmapDrawable, or the casts throw
     * ClassCastException.
     */
    private void initDrawable(Context context) {
        if(drawable == null) {
            int i = 0;
            drawable = new Drawable[names.length * 2];
            for(String item : names) {
                drawable[i] = context.getResources().getDrawable(map.get(start + item + end));
                drawable[names.length + i] = context.getResources().getDrawable(map.get(start + item + end + "_small"));
                i++;
            }
        }
        if(scaledDrawable == null) {
            int i = 0;
            scaledDrawable = new Drawable[names.length * 2];
            for(String item : names) {
                scaledDrawable[i] = context.getResources().getDrawable(map.get(start + item + end));
                scaledDrawable[names.length + i] = context.getResources().getDrawable(map.get(start + item + end + "_small"));
                
                Bitmap bitmapSmall = ((BitmapDrawable)drawable[i]).getBitmap();
                scaledDrawable[i] = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(bitmapSmall, 90, 90, true));
                
                Bitmap smallbitmap = ((BitmapDrawable)drawable[names.length + i]).getBitmap();
                scaledDrawable[names.length + i] = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(smallbitmap, 90, 90, true));
                i++;
            }
        }
    }
    
    
    /**
     * After this call, bitmaps already handed out by getScaledBitmap are recycled and must not be
     * drawn.
     */
    public void release() {
        
        // the resources' drawables share their bitmaps with the Resources' cache: dropped, not recycled
        drawable = null;
        
        if (scaledDrawable != null) { 
            for (int i = 0; i < scaledDrawable.length; i++) {
                if (scaledDrawable[i] instanceof BitmapDrawable) { 
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) scaledDrawable[i]; 
                    Bitmap bitmap = bitmapDrawable.getBitmap(); 
                    bitmap.recycle();
                }
            }
            scaledDrawable = null;
        }
    }
	 /**
	  * A null string leaves des untouched. The regex match always ends at ")", so "_small" keys
	  * never match. Example: "(cake) party (anniv)" sets anniversary true, the sticker to "(cake)"
	  * and the description to " party ".
	  */
	 public void getDescriptionInfo(String orignalstring, DescriptionInfo des) {        
	        if (orignalstring != null) {
	            List<String> matchList = new ArrayList<String>();
	            // The lazy ".*?" stops at the first ")", so "(car)(bag)" gives two matches.
	            String regex = "\\((.*?)\\)";
	            Pattern regexPattern = Pattern.compile(regex);
	            Matcher regexMatcher = regexPattern.matcher(orignalstring);
	            while (regexMatcher.find()) {
	                if (TextUtils.equals(regexMatcher.group(), ANNIVERSARY_TAG)) {
	                    des.setAnniversary(true);
	                }
	                if (map.containsKey(regexMatcher.group())) {
	                    matchList.add(regexMatcher.group());
	                }
	            }
	    
	            // Only the first recognized sticker is kept. Any other stickers stay in the
	            // description.
	            for(int i = 0; i < matchList.size(); i++)
	            {
	                if(i == 0) {
	                    des.setSticker(matchList.get(0));
	                }
	            }
	            String stickerdes = null;
	            // This method only ever sets anniversary to true, and sets the sticker only when a
	            // match exists. Values already in a DescriptionInfo that is passed in again also
	            // drive the removals below.
	            if(des.getAnniversary())
	            {
	                stickerdes = orignalstring.replace(ANNIVERSARY_TAG, "");
	                des.setDescription(stickerdes);
	            }
	            
	            // When an anniversary was found, the sticker is removed from the text that already
	            // lacks the tag, so both come out. String.replace removes every occurrence.
	            if(des.getSticker() != null) {
	                if(stickerdes != null) {
	                    stickerdes = stickerdes.replace(des.getSticker(),"");
	                    des.setDescription(stickerdes);
	                }
	                else {
	                    stickerdes = orignalstring.replace(des.getSticker(),"");
	                    des.setDescription(stickerdes);
	                }
	            }
	            else {
	                if(stickerdes != null) {
	                    des.setDescription(stickerdes);
	                }
	                else {
	                    des.setDescription(orignalstring);
	                }
	            }
	        }
	    }
	 
	 /**
	  * The SQL LIKE matches the tag anywhere in an event's description. A null cursor counts as no
	  * anniversary.
	  */
	 public static void checkAnniversary(Context context) {
		Log.d(TAG, "ANNI:: hasAnniversary START = " + System.currentTimeMillis());
        final String[] PROJECTION = new String[] {
            CalendarContract.Events._ID,
            CalendarContract.Events.DESCRIPTION
        };
        final int ANNI_COUNT = 0;
        
        Cursor cursor = null;
        try {
        	cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, PROJECTION,
					CalendarContract.Events.DESCRIPTION + " like '%" + ANNIVERSARY_TAG + "%'", null, null);
            Log.d(TAG, "ANNI:: hasAnniversary END = " + System.currentTimeMillis());
        	if (cursor == null) {
                hasAnniversary = false;
                return;
        	}

            // Any returned row sets the flag. The finally block closes the cursor if anything
            // throws after the query returns.
            if (cursor.getCount() > ANNI_COUNT) {
                cursor.close();
                hasAnniversary = true;
            } else {
                cursor.close();
                hasAnniversary = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
