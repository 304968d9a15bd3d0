/*
 * Reads, writes, lists and deletes Windows registry keys under one root by calling private native
 * methods of the Preferences root class through reflection. The constructor picks the user or
 * system root, records its native root handle and looks up all reflected methods once. Every later
 * call uses these shared fields. queryValue, listSubKeys and setValue open a key handle with
 * openKey, make their native calls and then close it. delSubKey and isSubKeyExist instead pass the
 * root handle with a relative path. Strings reach the native side as zero-terminated GBK bytes
 * from toByteArray, and reflection failures surface as RegOPException.
 */
package com.mitavio.installer.portal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.prefs.Preferences;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class RegUtils {


	// Public selectors for the constructor: 1 picks the current-user root and 2 the local-machine
	// root. Any other value is rejected.
	public static final int _HKEY_CURRENT_USER = 1;
	public static final int _HKEY_LOCAL_MACHINE = 2;
	
	// Private root handles passed directly as the parent key to the delete and open-key calls,
	// matching the root the constructor chose.
	private static final int HKEY_CURRENT_USER = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/** Windows error code. */
	private static final int			  ERROR_SUCCESS = 0;

	/** Windows error code. */
	private static final int			  ERROR_FILE_NOT_FOUND = 2;

	/** Windows error code. */
	private static final int			  ERROR_ACCESS_DENIED = 5;

	/** Index of Native-handle of SystemRoot or UserRoot. */
	private static final int			  NATIVE_HANDLE = 0;

	/** Error code index. */
	private static final int             ERROR_CODE = 1;

	/** Index of Number of subkeys. */
	private static final int             SUBKEYS_NUMBER = 0;

	/** Index of Number of values. */
	private static final int             VALUES_NUMBER = 2;

	/** Index of Maximum subkey length. */
	private static final int             MAX_KEY_LENGTH = 3;

	/** Index of Maximum value name length. */
	private static final int             MAX_VALUE_NAME_LENGTH = 4;

	/** Disposition index. */
	private static final int             DISPOSITION = 2;

	/** Disposition value, newly created. */
	private static final int             REG_CREATED_NEW_KEY = 1;

	/** Disposition value, previously existing. */
	private static final int             REG_OPENED_EXISTING_KEY = 2;

	/** Null registry handle. */
	private static final int             NULL_NATIVE_HANDLE = 0;

	/** Windows access constant. */
    private static final int             DELETE = 0x10000;

	/** Windows access constant. */
	private static final int             KEY_QUERY_VALUE = 1;

	/** Windows access constant. */
	private static final int             KEY_SET_VALUE = 2;

	/** Windows access constant. */
	private static final int             KEY_CREATE_SUB_KEY = 4;

	/** Windows access constant. */
    private static final int             KEY_ENUMERATE_SUB_KEYS = 8;

    /** Windows access mask. */
    private static final int             KEY_READ = 131097;

    /** Windows access mask. */
    private static final int             KEY_WRITE = 131078;

    /** Windows access mask. */
    private static final int             KEY_ALL_ACCESS = 983103;
    
    
    /**
     * Native handle of the HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE root.
     */
    private int nativeHandler;
    
    /** windows API SystemRoot or UserRoot*/
    private Preferences prefInstance;
    
    /** Class of the preferences root */
    private Class prefClass;
    
    /** To access java.util.prefs.WindowsPreferences.openKey() */
    private Method mOpenKey;
    
    /** To access java.util.prefs.WindowsPreferences.closeKey()*/
	private Method mCloseKey;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegDeleteKey()*/
	private Method mWindowsRegDeleteKey;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegEnumKeyEx1()*/
	private Method mWindowsRegEnumKeyEx1;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegQueryValueEx()*/
	private Method mWindowsRegQueryValueEx;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegEnumValue1()*/
	private Method mWindowsRegEnumValue1;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegSetValueEx1()*/
	private Method mWindowsRegSetValueEx1;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegOpenKey()*/
	private Method mWindowsRegOpenKey;
	
	/** To access java.util.prefs.WindowsPreferences.WindowsRegQueryInfoKey1()*/
	private Method mWindowsRegQueryInfoKey1;
	

	
	
	// Any value other than the two public selectors throws before reflection is tried. The lookups
	// then succeed only where the runtime Preferences root class declares private methods with
	// exactly these names and parameter types.
	public RegUtils(int rootNodeType) throws RegOPException{
		
		if (rootNodeType == _HKEY_CURRENT_USER){
			
			// nativeHandler is this instance's root, used by delSubKey and isSubKeyExist.
			nativeHandler = HKEY_CURRENT_USER;
			prefInstance = Preferences.userRoot();
		}
		else if (rootNodeType == _HKEY_LOCAL_MACHINE){
			nativeHandler = HKEY_LOCAL_MACHINE;
			prefInstance = Preferences.systemRoot();
		}
		else{
			throw new RegOPException("Unknow rootNodeType");
		}
		// The runtime subclass is needed because getDeclaredMethod finds only methods declared on
		// that exact class, not inherited ones.
		prefClass = prefInstance.getClass();
		
		 /*   For accessing private methods in java.util.prefs.WindowsPreferences class */
        try {
			// setAccessible is required because these methods are private. Any lookup or access
			// failure in this block lands in the catch below.
			mOpenKey = prefClass.getDeclaredMethod ("openKey", byte[].class, int.class, int.class);
			mOpenKey.setAccessible (true);
			mCloseKey = prefClass.getDeclaredMethod ("closeKey", int.class);
			mCloseKey.setAccessible(true);
			mWindowsRegDeleteKey = prefClass.getDeclaredMethod("WindowsRegDeleteKey",int.class, byte[].class);
			mWindowsRegDeleteKey.setAccessible(true);
			mWindowsRegEnumKeyEx1 = prefClass.getDeclaredMethod("WindowsRegEnumKeyEx1",int.class, int.class, int.class);
			mWindowsRegEnumKeyEx1.setAccessible(true);
			
			mWindowsRegQueryValueEx = prefClass.getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
			mWindowsRegQueryValueEx.setAccessible(true);
			
			mWindowsRegEnumValue1 = prefClass.getDeclaredMethod("WindowsRegEnumValue1", int.class, int.class, int.class);
			mWindowsRegEnumValue1.setAccessible(true);
			
			mWindowsRegQueryInfoKey1 = prefClass.getDeclaredMethod("WindowsRegQueryInfoKey1", int.class);
			mWindowsRegQueryInfoKey1.setAccessible(true);
			
			mWindowsRegSetValueEx1 = prefClass.getDeclaredMethod("WindowsRegSetValueEx1", int.class, byte[].class, byte[].class);
			mWindowsRegSetValueEx1.setAccessible(true);
			
			mWindowsRegOpenKey = prefClass.getDeclaredMethod("WindowsRegOpenKey",int.class, byte[].class, int.class);
			mWindowsRegOpenKey.setAccessible(true);
			
        } catch (Exception e) {
			/* In case we can't got access to the methods */
			e.printStackTrace();
			// The stack trace is printed and the cause dropped, so callers see only the message
			// text, which may be null.
			throw new RegOPException(e.getMessage());
		}
	}

	// Opens nodePath for query, reads one value, closes the handle and returns the bytes decoded
	// as GB2312 and trimmed. Returns null when the native read yields no bytes.
	public String queryValue(String nodePath, String valueName) throws RegOPException{
		
		try {
			Integer subnode = (Integer)mOpenKey.invoke(prefInstance, toByteArray(nodePath), KEY_QUERY_VALUE, KEY_QUERY_VALUE);
			// A zero handle means the key could not be opened, so the query is never attempted.
			if (subnode.intValue() == NULL_NATIVE_HANDLE){
				throw new RegOPException("Could not open windowsregistry node " + nodePath + " at root 0x" + Integer.toHexString(subnode.intValue()) + ".");
			}
			
			/* Query */
			byte[] b = (byte[])mWindowsRegQueryValueEx.invoke(prefInstance, subnode.intValue(), toByteArray(valueName) );
			mCloseKey.invoke(prefInstance, subnode);
			String ret= null;
			if(b!= null){
				// String.trim removes every leading and trailing character up to and including the
				// space, which also strips a trailing zero terminator.
				ret = new String(b, Charset.forName("GB2312")).trim();
			}
			return ret;
		} catch (IllegalArgumentException e) {
			throw new RegOPException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RegOPException(e.getMessage());	
		} catch (InvocationTargetException e) {
			throw new RegOPException(e.getMessage());
		} 
	}
	
	// Deletes one key given relative to this instance's root handle. Only the not-found and
	// access-denied codes raise an error. Success and any other returned code both return
	// normally.
	public void delSubKey(String subNodePath) throws RegOPException{
		try {
			/* Delete key */
            Integer errCode = (Integer)mWindowsRegDeleteKey.invoke(prefInstance, nativeHandler, toByteArray(subNodePath) );
            if (errCode.intValue() == ERROR_FILE_NOT_FOUND) {
                throw new RegOPException("key didn't found");
            } else if (errCode.intValue() == ERROR_ACCESS_DENIED) {
                throw new RegOPException("key access denied");
            }
		} catch (IllegalArgumentException e) {
			throw new RegOPException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RegOPException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new RegOPException(e.getMessage());
		}
	}
	// Deletes nodePath and its whole subtree depth first, children before parent, building each
	// child path as parent plus backslash plus name. For "Soft\App" with children "A" and "B", it
	// removes "Soft\App\A" and "Soft\App\B" with their subtrees, then "Soft\App".
	public void delAllSubKeyRecursively(String nodePath) throws RegOPException{
		
		ArrayList<String> subkeys = listSubKeys(nodePath);
		nodePath = nodePath.trim();
		// listSubKeys returns null rather than an empty list for a key without children, so such a
		// key is deleted directly.
		if(subkeys==null){
			delSubKey(nodePath);
			return;
		}
		for(int i = 0; i < subkeys.size(); i++){
			String subnode = subkeys.get(i).trim();
			String disposalNode = nodePath+"\\"+subnode;
			listSubKeys(disposalNode);
			delAllSubKeyRecursively(disposalNode);
		}
		// Reached only after every child subtree has been removed, since a key with children
		// cannot be deleted in one native call here.
		delSubKey(nodePath);
	}
	
	// Tries to open the path with read access under the root handle. Only a not-found code gives
	// false, so any other result, including access denied, reports true.
	public boolean isSubKeyExist(String subNodePath) throws RegOPException{
		
		try {
			
			 /* Open key with read access */
            int[] ret = (int[])mWindowsRegOpenKey.invoke(prefInstance,
            		nativeHandler,
            		toByteArray(subNodePath),
            		KEY_READ );
			
            if (ret[ERROR_CODE] == ERROR_FILE_NOT_FOUND) {
                return false;
			}
            // Only a successful open yields a handle that needs closing.
            if (ret[ERROR_CODE] == ERROR_SUCCESS) {
                mCloseKey.invoke(prefInstance, ret[NATIVE_HANDLE]);
            }
            
		} catch (IllegalArgumentException e) {
			throw new RegOPException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RegOPException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new RegOPException(e.getMessage());
		}
        return true;
	}
	
	// Opens nodePath with enumerate and query rights, reads the key's info array for the subkey
	// count and longest name length, then fetches each name by index. Returns null, not an empty
	// list, when there are no subkeys. Names are decoded with the platform default charset and
	// trimmed.
	public ArrayList<String> listSubKeys(String nodePath) throws RegOPException{
		
		/* The list of sub-nodes names that will be returned */
		ArrayList<String> ret;
		try {
			 /* Open key */
            Integer subnode = (Integer) mOpenKey.invoke(prefInstance,
                                                           toByteArray(nodePath),
                                                           KEY_ENUMERATE_SUB_KEYS | KEY_QUERY_VALUE,
                                                           KEY_ENUMERATE_SUB_KEYS | KEY_QUERY_VALUE);
            if (subnode.intValue() == NULL_NATIVE_HANDLE) {
                // Could not open requested node
                throw new RegOPException(
                    "Could not open windowsregistry node " + nodePath + " at root 0x" +
                    Integer.toHexString(subnode.intValue()) + ".");
            }
           
            // The returned array holds the error code and the counts at the indices named by the
            // constants above.
            int[] info = (int[])mWindowsRegQueryInfoKey1.invoke(prefInstance, 
            		subnode.intValue() );
            if (info[ERROR_CODE] != ERROR_SUCCESS) {
                String msg = "Could not query windowsregistry node " + nodePath + " at root 0x" +
                             Integer.toHexString(subnode.intValue()) +
                             ". Windows RegQueryInfoKeyEx(...) returned error code " +
                             info[ERROR_CODE] + ".";
                mCloseKey.invoke(prefInstance, subnode);
                throw new RegOPException(msg);
            }
            
            // With subkeysNumber 3, the loop below asks for indices 0, 1 and 2.
            int maxKeyLength = info[MAX_KEY_LENGTH];
            int subkeysNumber= info[SUBKEYS_NUMBER];
            
            // The handle is closed on this early return, on the errors and after enumeration.
            if(subkeysNumber == 0){
            	// no subkeys
            	mCloseKey.invoke(prefInstance, subnode);
            	return null;
            }
            ret = new ArrayList<String>();
            for (int i=0; i<subkeysNumber; i++) {
                // The buffer size is the longest subkey name plus one, leaving room for the
                // terminator; with maxKeyLength 8 each call asks for 9. A null name aborts the
                // listing after closing the handle.
                byte[] subNodeName = (byte[])mWindowsRegEnumKeyEx1.invoke( prefInstance, 
                		subnode.intValue(), i, maxKeyLength+1 );
                if (subNodeName == null) {
                    String msg = "Could not enumerate key #" + i + " " +" of windows node " + nodePath +
                                 " at root 0x" + Integer.toHexString(subnode.intValue()) + ". ";
                    mCloseKey.invoke(prefInstance, subnode);
                    throw new RegOPException(msg);
                }
                // Trimming drops the trailing zero terminator that the returned bytes may carry.
                ret.add(new String(subNodeName).trim());
            }
            mCloseKey.invoke(prefInstance, subnode);
		} catch (IllegalArgumentException e) {
			throw new RegOPException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RegOPException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new RegOPException(e.getMessage());
		}
		
		return ret;		
	}

	
	// Opens keyPath with the two access masks and writes valueValue under valueName as string
	// bytes.
	public void setValue(String keyPath, String valueName, String valueValue) throws RegOPException{
		
		try {
			
			/* Open key */
            Integer subnode = (Integer)mOpenKey.invoke(prefInstance, 
            		toByteArray(keyPath), 
            		KEY_ALL_ACCESS, 
            		KEY_WRITE);
            if (subnode.intValue() == NULL_NATIVE_HANDLE) {
                
                throw new RegOPException(
                        "Could not open windowsregistry node " + keyPath + " at root 0x" +
                        Integer.toHexString(subnode.intValue()) + ".");
			}
            Object ret = mWindowsRegSetValueEx1.invoke( prefInstance, subnode, toByteArray(valueName), toByteArray(valueValue) );
            // The handle is closed before the result is checked, so it is released whether or not
            // the write succeeded.
            mCloseKey.invoke(prefInstance, subnode);
            // The reflected result is unboxed, and any nonzero code counts as failure.
            if ((Integer)ret != ERROR_SUCCESS) {
                throw new RegOPException(
                        "set value to node " + keyPath + "at root 0x" +
                        Integer.toHexString(subnode.intValue()) + " failed");
			}
		} catch (IllegalArgumentException e) {
			throw new RegOPException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RegOPException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new RegOPException(e.getMessage());
		}
	}
	
	// Encodes s as GBK, decodes and re-encodes it, then appends one zero byte. For "ab" this gives
	// 3 bytes, the last being 0. A null s throws NullPointerException from getBytes.
	public byte[] toByteArray(String s){
		/*to avoid messy code and add blank char of 0x00 at the end of byte[]*/
		byte[] tmpByte = new String(s.getBytes(Charset.forName("GBK")), Charset.forName("GBK")).getBytes(Charset.forName("GBK"));
		// One extra slot holds the zero terminator written after the copy.
		byte[] newByte = new byte[tmpByte.length + 1];
		for(int i = 0; i < tmpByte.length; i++){
			newByte[i] = tmpByte[i];
		}
		newByte[tmpByte.length] = 0x00;
		return newByte;
	}
	

}
