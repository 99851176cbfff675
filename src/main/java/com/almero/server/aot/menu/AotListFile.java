/*
 * Stores a map from application name to slot number as an XML file of int elements, and reads it
 * back. getListFile builds an AtomicFile under the app's data directory, so writes commit or roll
 * back as a whole. saveListIndex serializes a name-to-index map through putListIndexToFile. The
 * three loadListIndex overloads each open the file and hand the stream to a matching parser that
 * fills either a slot array, an index-to-name map or a name-to-index map. Each parser returns
 * false on any malformed entry.
 */
package com.almero.server.aot.menu;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import android.util.AtomicFile;
import com.android.internal.util.FastXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class to save the application list and its order
 *
 */
public class AotListFile {
    
    /**
     * Base name only; getListFile appends ".xml".
     */
    private String mFileName;
    
    private Context mContext;
    
    /**
     * Default constructor
     * @param context 
     */
    public AotListFile(Context context) {
        mContext = context;
        mFileName = AOT_LIST_FILE;
    }
    
    /**
     * Another constructor
     * @param context
     * @param fileName xml file name
     */
    public AotListFile(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
    }

    /**
     * Loads the application order from the file
     * @param order Output order information will be saved
     * @param maxSize order size
     * @param availAppList Currently available application list
     */
    public boolean loadListIndex(String[] order, int maxSize, 
            HashMap<String, Integer> availAppList) {
        boolean isSuccess = false;
        FileInputStream fis = null;
        AtomicFile aFile = getListFile();
        try{
            // openRead throws FileNotFoundException when neither the file nor its backup exists,
            // so a first run returns false.
            fis = aFile.openRead();
            if( fis != null ) {
                final boolean parsed = getListIndexFromFile(fis, order, maxSize, availAppList);
                try {
                    fis.close ();
                    // Success needs both a complete parse and a clean close of the stream.
                    isSuccess = parsed;
                } catch ( IOException e ) {
                    Log.w( TAG, "Failed to close input stream : " + e );
                    return isSuccess;
                }
            }
            
        } catch( FileNotFoundException e ) {
            Log.e(TAG, "File not Found : " + e );
        }        
        return isSuccess;
    }

    /**
     * Save the application order to the file
     * @param availAppList Currently available application list 
     */
    public void saveListIndex( HashMap<String, Integer> availAppList) {
        AtomicFile aFile = getListFile();
        try {
            // finishWrite commits the new file, while failWrite discards it and keeps the previous
            // content, so a failed serialization never leaves a half-written list.
            FileOutputStream fos = aFile.startWrite();
            if( fos != null ) {
                if( putListIndexToFile( fos, availAppList ) ) {
                    aFile.finishWrite(fos);
                } else {
                    aFile.failWrite(fos);
                    Log.e( TAG, "Failed to save state, restoring backup." );
                }                
            }
        } catch ( IOException e ) {
            Log.e( TAG, "Failed in file writing : " + e);
        }
    }


    /**
     * Relative to Context.getDataDir, not an absolute path.
     */
    static final String AOT_LIST_DIR = "shared_prefs";
    
    static final String AOT_LIST_FILE = "AotMenu";
  
    static final String TAG = "AlwaysOnTopMenu";

    /**
     * True, so each read and written entry is logged.
     */
    static final boolean DEBUG = true;
    
    /**
     * A new AtomicFile is built on every call. With the default name this points to
     * <dataDir>/shared_prefs/AotMenu.xml.
     */
    AtomicFile getListFile() {
        final String fileName = mFileName + ".xml";
        final File file = new File( new File( mContext.getDataDir(), AOT_LIST_DIR ), fileName );
        final AtomicFile aFile = new AtomicFile( file );
        return aFile;
    }
    
    /**
     * Fills order so that order[slot] holds the application name stored for that slot.
     * availAppList is read only for its size, and an empty map returns false before the file is
     * read. Entries stored before a failure stay in order.
     */
    boolean getListIndexFromFile ( FileInputStream in, 
            String[] order, int maxSize, HashMap<String, Integer> availAppList ) {
        int totalCount = 0;
        
        if( order == null ) {
            Log.e( TAG, "getListIndexFromFile : order is " + ( order == null ? "null" : "ok" ) 
                    + " , hashMap is " + ( availAppList == null ? "null" : "ok" ) );
            return false;
        }
        
        totalCount = availAppList.size();
        if( totalCount == 0 ) {
            Log.e( TAG , "getListIndexFromFile : hash size is 0 !!!" );
            return false;
        }        
        
        try {
            XmlPullParser pp = Xml.newPullParser();
            pp.setInput( in, null );
            // Pulls events until END_DOCUMENT. Only <int> start tags are read, so the enclosing
            // <map> and any other elements are skipped.
            while ( true ) {
                int type = pp.next();
                if( type == XmlPullParser.START_TAG )  {
                    final String tagname = pp.getName();
                    if( "int".equals( tagname )) {
                        String str = pp.getAttributeValue( null , "name" );

                        // A missing or non-numeric value attribute makes Integer.valueOf throw
                        // NumberFormatException, which the catch below turns into false.
                        int value = Integer.valueOf( pp.getAttributeValue( null, "value" ));
                        // The occupied-slot test indexes order before the range check runs. A
                        // value outside the array throws an IndexOutOfBoundsException, which the
                        // catch below also turns into false. Two names stored with the same slot,
                        // for example both with value 2, fail on the second one.
                        if( order[value] != null ) {
                            Log.w( TAG , "getListIndexFromFile : already existed : " +  str );
                            return false;
                        }
                        
                        // maxSize can be smaller than the array, so this rejects slots that fit
                        // the array but exceed the allowed count.
                        if( value < 0 || value >= maxSize ) {  
                            Log.e( TAG , "getListIndexFromFile : illegal order number" );
                            return false;
                        }
                        
                        order[value] = str;
                        
                        if( DEBUG ) {
                            Log.i( TAG, "getList : str = " + str + ", value = " + value );
                        }
                    }
                }
                
                if( type == XmlPullParser.END_DOCUMENT ) {
                    break;
                }
            }  
            
        } catch ( NullPointerException e ) {
            Log.e( TAG, "Error. Null pointer exception : " + e );
            return false;
        } catch ( NumberFormatException e) {
            Log.e( TAG, "Error. Number format exception : " + e );
            return false;
     } catch ( XmlPullParserException e) {
         Log.e( TAG, "Error in XML parsing : " + e );
         return false;
     } catch ( IOException e) {
         Log.e( TAG, "Error in reading the xml file : " + e );
         return false;
     } catch ( IndexOutOfBoundsException e ) {
         Log.e( TAG, "Error. Out of bound : " + e );
         return false;
     }           
        
        return true;
    }

    /**
     * Writes <map> with one <int name="..." value="..."/> per entry in HashMap iteration order, so
     * the file order is not the slot order. Example: {"mail"→1} produces <int name="mail"
     * value="1" />. An empty map returns false, so saveListIndex rolls the write back.
     */
    boolean putListIndexToFile(FileOutputStream fos, HashMap<String, Integer> availAppList ) {
        String strTagName = "int";
        XmlSerializer serializer = null;
        int totalCount = availAppList.size();
        if( DEBUG ) {
            Log.v( TAG, "putListIndexToFile : hashMap = " + totalCount );
        }
        if( totalCount == 0 ) {
            Log.e( TAG, "putListIndexToFile : hashMap Size is 0 !!!" );
            return false;
        }        
        
        try {
            serializer = new FastXmlSerializer();
            serializer.setOutput( fos, "utf-8" );
            serializer.startDocument( null, true );
            serializer.startTag(null, "map");
                        
            Set<String> keySet = availAppList.keySet();
            Iterator<String> i = keySet.iterator();
            // The loop runs size() times over the key iterator, so every key is written exactly
            // once.
            for( int j = 0; j < totalCount; j++ ) {
                final String tagName = i.next();
                final int tagIndex = availAppList.get(tagName).intValue();
                
                serializer.startTag( null , strTagName );
                serializer.attribute( null , "name" , tagName );
                serializer.attribute( null , "value" , String.valueOf( tagIndex ) );
                serializer.endTag( null , strTagName );
                
                if( DEBUG ) {
                    Log.i( TAG, "putListIndexToFile : tag = " + tagName + " , index = " + tagIndex );
                }
            }
            
            serializer.endTag(null, "map");
            serializer.endDocument();
        } catch ( IOException e ) {
            Log.e( TAG, "Error in writing the xml file : " + e );
            return false;
        }
        return true;
    }

    /**
     * Same open, parse and close sequence as the first overload, but fills an index-to-name map.
     */
    public boolean loadListIndex(HashMap<Integer, String> map) {
        boolean isSuccess = false;
        FileInputStream fis = null;
        final AtomicFile aFile = getListFile();
        try{
            fis = aFile.openRead();
            if( fis != null ) {
                final boolean parsed = getListIndexFromFile(fis, map);
                try {
                    fis.close ();
                    isSuccess = parsed;
                } catch ( IOException e ) {
                    Log.w( TAG, "Failed to close input stream : " + e );
                    return isSuccess;
                }
            }
            
        } catch( FileNotFoundException e ) {
            Log.e(TAG, "File not Found : " + e );
        }        
        return isSuccess;
    }

    /**
     * No upper bound is checked here. If two entries share a value, the later name replaces the
     * earlier one in the map.
     */
    boolean getListIndexFromFile(FileInputStream fis, HashMap<Integer, String> map) {
        if( map == null ) {
            Log.e( TAG, "hash map is null !!!" );
            return false;
        }
        
       
        try {
            XmlPullParser pp = Xml.newPullParser();
            pp.setInput( fis, null );
            while ( true ) {
                int type = pp.next();
                if( type == XmlPullParser.START_TAG )  {
                    final String tagname = pp.getName();
                    if( "int".equals( tagname )) {
                        String str = pp.getAttributeValue( null , "name" );

                        int value = Integer.valueOf( pp.getAttributeValue( null, "value" ));
                        
                        // A negative slot or a missing name attribute rejects the whole file.
                        // Entries already put stay in the map.
                        if( value < 0 || str == null ) {  
                            Log.e( TAG , "getListIndexFromFile : illegal order number" + 
                                    ", value:" + value + ",str:" + str );
                            return false;
                        }
                        map.put(value, str);
                        
                        if( DEBUG ) {
                            Log.i( TAG, "getList : str = " + str + ", value = " + value );
                        }
                    }
                }
                
                if( type == XmlPullParser.END_DOCUMENT ) {
                    break;
                }
            }  
            
        } catch ( NullPointerException e ) {
            Log.e( TAG, "Error. Null pointer exception : " + e );
            return false;
        } catch ( NumberFormatException e) {
            Log.e( TAG, "Error. Number format exception : " + e );
            return false;
        } catch ( XmlPullParserException e) {
            Log.e( TAG, "Error in XML parsing : " + e );
            return false;
        } catch ( IOException e) {
            Log.e( TAG, "Error in reading the xml file : " + e );
            return false;
        } catch ( IndexOutOfBoundsException e ) {
            Log.e( TAG, "Error. Out of bound : " + e );
            return false;
        }           
        
        return true;
    }

    
    /**
     * The test flag only selects this overload; the parser below does not read its value.
     */
    public boolean loadListIndex(HashMap<String, Integer> map,boolean test) {
        boolean isSuccess = false;
        FileInputStream fis = null;
        final AtomicFile aFile = getListFile();
        try{
            fis = aFile.openRead();
            if( fis != null ) {
                final boolean parsed = getListIndexFromFile(fis, map, test);
                try {
                    fis.close ();
                    isSuccess = parsed;
                } catch ( IOException e ) {
                    Log.w( TAG, "Failed to close input stream : " + e );
                    return isSuccess;
                }
            }
            
        } catch( FileNotFoundException e ) {
            Log.e(TAG, "File not Found : " + e );
        }        
        return isSuccess;
    }
    /**
     * Builds the reverse of the previous parser: name to slot. If a name repeats, its last value
     * wins.
     */
    boolean getListIndexFromFile(FileInputStream fis, HashMap<String, Integer> map, boolean test) {
        if( map == null ) {
            Log.e( TAG, "hash map is null !!!" );
            return false;
        }
        
       
        try {
            XmlPullParser pp = Xml.newPullParser();
            pp.setInput( fis, null );
            while ( true ) {
                int type = pp.next();
                if( type == XmlPullParser.START_TAG )  {
                    final String tagname = pp.getName();
                    if( "int".equals( tagname )) {
                        String str = pp.getAttributeValue( null , "name" );

                        int value = Integer.valueOf( pp.getAttributeValue( null, "value" ));
                        
                        if( value < 0 || str == null ) {  
                            Log.e( TAG , "getListIndexFromFile : illegal order number" + 
                                    ", value:" + value + ",str:" + str );
                            return false;
                        }
                        map.put(str, value);

                        if( DEBUG ) {
                            Log.i( TAG, "getList : str = " + str + ", value = " + value );
                        }
                    }
                }
                
                if( type == XmlPullParser.END_DOCUMENT ) {
                    break;
                }
            }  
            
        } catch ( NullPointerException e ) {
            Log.e( TAG, "Error. Null pointer exception : " + e );
            return false;
        } catch ( NumberFormatException e) {
            Log.e( TAG, "Error. Number format exception : " + e );
            return false;
        } catch ( XmlPullParserException e) {
            Log.e( TAG, "Error in XML parsing : " + e );
            return false;
        } catch ( IOException e) {
            Log.e( TAG, "Error in reading the xml file : " + e );
            return false;
        } catch ( IndexOutOfBoundsException e ) {
            Log.e( TAG, "Error. Out of bound : " + e );
            return false;
        }           
        
        return true;
    }    
    
}
