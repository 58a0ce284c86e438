package com.ixrelin.retune.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a generic response object.
 * It allows for the flat or deep retrieval of values based on key values.
 */
public class LibraryResponse {

    private final static String TAG = LibraryResponse.class.getSimpleName();

    // This is a list of all date types retrievable from the query
    // The above list of types all translate to integers, so they are stored as ints
    private static final String dateItems =
            "mstc,asda,asdm,asdr,asdp,aspl,askd";
    /**
     * These maps are static and shared by every response. They are filled once by the static block
     * below, and duplicate names in a list just overwrite the same key.
     */
    private static Map<String, Boolean> dateItemsMap = new HashMap<String, Boolean>();

    // This is a list of all string types retrievable from the query
    private static final String stringItems =
            "minm,msts,mcna,asal,asar,ascm,ascp,aseq,asgn,asdt,asfm,minm,asul,agrp,asct,ascn,aslc,asky," +
                    "aeSN,aeNN,aeEN,asaa,assn,assa,assl,assu,assc,asss,aspu,aeCR,aeXD,aeMX,cann,cana,canl,cang," +
                    "ceQn,ceQr,ceQa,ceQg,ceQl,ceQh,ceQk,mshc,ceNR";
    private static Map<String, Boolean> stringItemsMap = new HashMap<String, Boolean>();

    // This is a list of all base byte array strings returned by the query
    private static final String byteBufferItems =
            "canp,ceQs";
    private static Map<String, Boolean> byteBufferItemsMap = new HashMap<String, Boolean>();

    // This is a list of container item types retrievable from the query
    // These are places within the datastream where multiple different values are retrieved
    // which are all wrapped into a single object
    private static final String containerItems =
            "mcon,mlcl,mlit,mbcl,mdcl,msrv,mlog,mupd,mudl,mccr,avdb,abro,adbs,aply,apso,arsv,arif,abal," +
                    "abar,abcp,abgn,aeAD,cmst,agar,agal,cmgt,casp,ceQR,ceQS,cacr,mshl";
    private static Map<String, Boolean> containerItemsMap = new HashMap<String, Boolean>();

    // This is a list of 'long' types retrievable from the query
    // These values translate to 64-bit integers, these items are stored as longs
    private static final String longItems =
            "msma,mper,aeGU,asai,asls,aeSE,aeDR,aeND,aeK1,aeK2,mrpr,aeCd,aeCU";
    private static Map<String, Boolean> longItemsMap = new HashMap<String, Boolean>();

    // This is a list of short object retrievable from the tag value
    // These values translate to 16-bit integers, these items are stored as ints
    private static final String shortItems =
            "mcty,ated,asgr,asbr,asdc,asdn,astc,astn,asyr,asbt,ased,ceJS,asac,casc,caks";
    private static Map<String, Boolean> shortItemsMap = new HashMap<String, Boolean>();

    // This is a list of byte object retrievable from the tag value
    // These values translate to 8-bit integers, these items are stored as ints
    private static final String byteItems =
            "casu,mikd,1720542056,msau,mslr,msal,msup,mspi,msex,msbr,msqy,msix,msrs,muty,aePP,asco,asrv," +
                    "asur,asdb,aeSP,asdk,abpl,apsm,aprm,aePC,ascr,aeHV,aeMK,0,asgp,aePS," +
                    "ashp,asbk,aeSG,aeHD,ceJC,mdst,ases,aeCM,asrs,aslr,asas,caps,cash,carp,ceGS,cavd,caia,aeGs,ceGS," +
                    "apsm,aprm,aeRf,aeGs";
    private static Map<String, Boolean> byteItemsMap = new HashMap<String, Boolean>();

    // This is a static constructor which pre-loads all the maps above
    static {
        // Load all date items from list
        {
            String[] split = dateItems.split(",");
            for (String value : split) {
                dateItemsMap.put(value, true);
            }
        }

        // Load all string items from list
        {
            String[] split = stringItems.split(",");
            for (String value : split) {
                stringItemsMap.put(value, true);
            }
        }

        // Load all byte buffer items from list
        {
            String[] split = byteBufferItems.split(",");
            for (String value : split) {
                byteBufferItemsMap.put(value, true);
            }
        }

        // Load all container items from list
        {
            String[] split = containerItems.split(",");
            for (String value : split) {
                containerItemsMap.put(value, true);
            }
        }

        // Load all long items from list
        {
            String[] split = longItems.split(",");
            for (String value : split) {
                longItemsMap.put(value, true);
            }
        }

        // Load all byte items from list
        {
            String[] split = byteItems.split(",");
            for (String value : split) {
                byteItemsMap.put(value, true);
            }
        }

        // Load all short items from list
        {
            String[] split = shortItems.split(",");
            for (String value : split) {
                shortItemsMap.put(value, true);
            }
        }
    }

    // This is the top-level response object
    private LibraryResponseObject response = null;
    // This is a marker for the posibility of the mlit element needing to be treated as
    // a simple string item value as opposed to a container
    private boolean treatMlitAsItem = false;
    // This is the raw byte buffer of the response
    private byte[] buffer = null;
    // This is a byte buffer which will allow retrieval of integer and long values by
    // specifying new offsets into the byte array
    private ByteBuffer byteBuffer = null;
    // This is the url which returned this value from the library server
    private String url = null;

    /**
     * The whole byte array is decoded as the top level. Malformed input only stops decoding early,
     * so the response may hold just part of the data.
     */
    public LibraryResponse(String url, byte[] bytes, boolean treatMlitAsItem) {
        this.url = url;
        this.treatMlitAsItem = treatMlitAsItem;
        buffer = bytes;
        byteBuffer = ByteBuffer.wrap(bytes);
        response = new LibraryResponseObject();

        try {
            decodeData(0, buffer.length, response, "");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this should not happen
            Log.e(TAG, "Unsupported string encoding!");
        }

    }

    // This function decodes data as is returned by the query
    // The first four bytes of every chunk are the 4 character tag name
    // The second four bytes of every chunk are the length of the following object
    // Containers are decoded by handleType, which calls back into this function
    // with the container's offset and size
    private void decodeData(int initialOffset, int initialSize, LibraryResponseObject currentData, String parentName)
            throws UnsupportedEncodingException {
        int offset = initialOffset;
        int size = initialSize;
        String name;

        // Each chunk starts with an 8-byte header (4-byte tag, 4-byte length), so a remainder of
        // fewer than 8 bytes is never decoded. For example, with size 20 and a chunk length of 12:
        // after the header size is 12, after the payload it is 0, and the loop ends.
        while (size >= 8) {
            name = new String(buffer, offset, 4, "UTF-8");
            offset += 4;
            size -= 4;
            // ByteBuffer reads big-endian by default, which is how lengths and numbers are read
            // throughout.
            int newLength = byteBuffer.getInt(offset);
            offset += 4;
            size -= 4;
            // A negative length, or one that runs past this level's remaining bytes, stops
            // decoding this level only. Entries already stored are kept, and the caller carries on
            // with its own next chunk.
            if (newLength < 0 || newLength > size) {
                Log.e(TAG, "Invalid length for tag " + name);
                break;
            }
            size -= newLength;

            handleType(offset, name, newLength, currentData, parentName);
            offset += newLength;
        }

    }

    private void handleType(int offset, String name, int length, LibraryResponseObject currentData, String parentName)
            throws UnsupportedEncodingException {

        Object value;

        // If the name matches one of our values in our store maps,
        // store the data to an appropriate value
        if (name.equals("mlit") && this.treatMlitAsItem && !parentName.equals("mshl")) {
            value = new String(buffer, offset, length, "UTF-8");
        } else if (containerItemsMap.containsKey(name)) {
            LibraryResponseObject newData = new LibraryResponseObject();

            // The first occurrence of a container is stored as a single object. The second turns
            // the entry into an ArrayList holding both, and later ones are appended to that list.
            if (!currentData.containsKey(name))
                currentData.put(name, newData);
            else if (currentData.get(name) instanceof ArrayList) {
                List<LibraryResponseObject> list = currentData.getList(name);
                decodeData(offset, length, newData, name);
                list.add(newData);
                return;
            } else {
                LibraryResponseObject oldData = currentData.getLibraryObject(name);
                decodeData(offset, length, newData, name);
                ArrayList<LibraryResponseObject> list = new ArrayList<LibraryResponseObject>();
                list.add(oldData);
                list.add(newData);
                currentData.put(name, list);
                return;
            }

            decodeData(offset, length, newData, name);

            return;
        } else if (stringItemsMap.containsKey(name))
            value = new String(buffer, offset, length, "UTF-8");
        else if (byteBufferItemsMap.containsKey(name)) {
            value = new byte[length];
            System.arraycopy(buffer, offset, value, 0, length);
        } else if (dateItemsMap.containsKey(name)) {
            if (!fitsInBuffer(offset, 4))
                return;
            value = byteBuffer.getInt(offset);
        } else if (longItemsMap.containsKey(name) || length == 8) {
            if (!fitsInBuffer(offset, 8))
                return;
            value = byteBuffer.getLong(offset);
        } else if (byteItemsMap.containsKey(name) || length == 1) {
            if (!fitsInBuffer(offset, 1))
                return;
            ((Buffer) byteBuffer).position(offset);
            // The byte is signed, so 0xFF comes back as -1. Shorts behave the same way: 0xFFFF is
            // -1.
            value = (int) byteBuffer.get(offset);
        } else if (shortItemsMap.containsKey(name) || length == 2) {
            if (!fitsInBuffer(offset, 2))
                return;
            value = (int) byteBuffer.getShort(offset);
        } else {
            if (!fitsInBuffer(offset, 4))
                return;
            value = byteBuffer.getInt(offset);
        }

        // Repeated scalar tags work like containers. The first two values keep their decoded type,
        // but the third and later ones are appended as their toString() form.
        if (!currentData.containsKey(name))
            currentData.put(name, value);
        else if (currentData.get(name) instanceof ArrayList) {
            List<String> list = currentData.getStringList(name);
            list.add(value.toString());
        } else {
            Object oldData = currentData.get(name);
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(oldData);
            list.add(value);
            currentData.put(name, list);
        }
    }

    private boolean fitsInBuffer(int offset, int width) {
        // Written as a subtraction so that offset + width cannot overflow. For example, offset 10,
        // width 4, buffer length 12 gives 4 <= 2, which is false. The bound is the whole buffer,
        // not the current chunk.
        return offset >= 0 && width <= buffer.length - offset;
    }

    private Object getItem(String name, LibraryResponseObject currentResponse) {
        // 99 acts as an effectively unlimited depth, while still capping recursion.
        return getItem(name, 99, currentResponse);
    }

    // This is a multilayer traversal function to find objects within the LibraryResponse
    // Search will prefer first found result
    // This search will traverse down every library object held in nested List objects
    private Object getItem(String name, int depth, LibraryResponseObject currentResponse) {
        // depth 1 matches only the keys of currentResponse, and each nested map or list of maps is
        // searched with one less depth. Keys are visited in HashMap order, so "first found" is not
        // the order of the data. A direct key match wins over anything nested under other keys.
        Object data = null;

        if (depth == 0)
            return null;

        Set<Map.Entry<String, Object>> libraryResponseSet = currentResponse.entrySet();

        for (Map.Entry<String, Object> entry : libraryResponseSet) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (name.equals(key)) {
                data = value;
                return value;
            } else if (value instanceof List) {
                List array = (List) value;
                LibraryResponseObject libraryResponse;
                Object returnedData;
                // List elements that are not LibraryResponseObject, such as repeated scalars, are
                // not searched.
                for (Object arrayObject : array) {
                    if (arrayObject instanceof LibraryResponseObject) {
                        libraryResponse = ((LibraryResponseObject) arrayObject);
                        returnedData = getItem(name, depth - 1, libraryResponse);
                        if (returnedData != null)
                            return returnedData;
                    }
                }
            } else if (value instanceof LibraryResponseObject) {
                LibraryResponseObject libraryResponse = ((LibraryResponseObject) value);
                Object returnedData = getItem(name, depth - 1, libraryResponse);
                if (returnedData != null)
                    return returnedData;
            }
        }
        return data;
    }

    /**
     * Each name is matched only among the keys of the previous step's object, starting from the
     * top-level response. An intermediate list does not move the search down, so the next name is
     * looked up in the same object that held the list. Any other non-map intermediate ends the
     * search with null.
     */
    private Object getItem(String nameArray[], LibraryResponseObject currentResponse) {
        Object data = null;
        LibraryResponseObject nextObject = null;

        int x = 0;
        String name;

        for (; x < nameArray.length; x++) {
            name = nameArray[x];

            if (nextObject == null)
                data = getItem(name, 1);
            else
                data = getItem(name, 1, nextObject);

            if (data == null)
                return null;

            if (x < nameArray.length - 1 && data instanceof LibraryResponseObject) {
                nextObject = (LibraryResponseObject) data;
            } else if (x < nameArray.length - 1 && !(data instanceof List))
                return null;
        }

        return data;
    }

    /**
     * This will retrieve a list of library items.
     * If only one item was found, it will be put in a list;
     * if no items were found, an empty list will be returned
     *
     * @param name              name of the tag to be searched for
     * @param currentLibrary    library object currently being searched
     * @return List         the list of objects that were returned
     */
    private List<?> getList(String name, LibraryResponseObject currentLibrary) {
        Object object = getItem(name, currentLibrary);
        List<?> objectList;

        // A stored ArrayList is returned as is, so changing it changes the response. A single
        // value is wrapped in a fixed-size list, and a missing tag gives a new empty list.
        if (object instanceof ArrayList) {
            objectList = (ArrayList<?>) object;
        } else if (object == null)
            objectList = new ArrayList<Object>();
        else
            objectList = Arrays.asList(object);

        return objectList;
    }

    private List<?> getList(String name[], LibraryResponseObject currentLibrary) {
        Object object = getItem(name, currentLibrary);
        List<?> objectList;

        if (object instanceof ArrayList) {
            objectList = (ArrayList<?>) object;
        } else if (object == null)
            objectList = new ArrayList<Object>();
        else
            objectList = Arrays.asList(object);

        return objectList;
    }

    public Object getItem(String name) {
        return getItem(name, response);
    }

    public Object getItem(String name, int depth) {
        return getItem(name, depth, response);
    }

    // All values of the response are initially internally stored as Objects,
    // the following are various handies to translate them out into their relevant types

    public String getString(String name) {
        // A missing tag makes this throw NullPointerException. A repeated tag gives the list's
        // string form.
        return getItem(name).toString();
    }

    public int getInt(String name) {
        Object number = getItem(name);
        // A missing tag gives 0. A value that is not an Integer, including a list from a repeated
        // tag, throws ClassCastException.
        return number == null ? 0 : (Integer) getItem(name);
    }

    public long getLong(String name) {
        Object number = getItem(name);
        // A missing tag gives 0. Only tags stored as Long, meaning long-listed or unlisted 8-byte
        // tags, can be read here without a ClassCastException.
        return number == null ? 0 : (Long) getItem(name);
    }

    public List<LibraryResponseObject> getList(String name) {
        return (List<LibraryResponseObject>) getList(name, response);
    }

    public List<LibraryResponseObject> getList(String name[]) {
        return (List<LibraryResponseObject>) getList(name, response);
    }

    public List<String> getStringList(String name) {
        return (List<String>) getList(name, response);
    }

    public List<String> getStringList(String name[]) {
        return (List<String>) getList(name, response);
    }

    public String getUrl() {
        return url;
    }

    public static class LibraryResponseObject extends HashMap<String, Object> {

        /**
         * A missing key gives 0. A value of another type throws ClassCastException.
         */
        public int getInt(String key) {
            Integer value = (Integer) get(key);
            return Integer.valueOf(value == null ? 0 : value);
        }

        public long getLong(String key) {
            Long value = (Long) get(key);
            return Long.valueOf(value == null ? 0 : value);
        }

        public String getString(String key) {
            return (String) get(key);
        }

        public byte[] getByteArray(String key) {
            return (byte[]) get(key);
        }

        public List<LibraryResponseObject> getList(String key) {
            return (List<LibraryResponseObject>) get(key);
        }

        public List<String> getStringList(String key) {
            return (List<String>) get(key);
        }

        public LibraryResponseObject getLibraryObject(String key) {
            return (LibraryResponseObject) get(key);
        }
    }

}
